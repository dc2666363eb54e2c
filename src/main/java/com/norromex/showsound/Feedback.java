/*
 * Feedback screen that posts the trimmed message and contact text to the feedback service behind a
 * progress overlay. It closes on success and stays open with the text kept on failure.
 */
package com.norromex.showsound;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norromex.libview.SVProgressHUD;

public class Feedback extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_layout);

		Button back = (Button) findViewById(R.id.btn_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Button send = (Button) findViewById(R.id.btn_send);
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String content = ((EditText) findViewById(R.id.editText1)).getText().toString().trim();
				String contact = ((EditText) findViewById(R.id.editText2)).getText().toString().trim();
				// Only the content is required: whitespace-only text trims to empty and stops here
				// with a toast, while an empty contact is sent as it is.
				if (content.length() == 0) {
					Toast.makeText(Feedback.this, R.string.feedback_leak_content, Toast.LENGTH_SHORT).show();
					return;
				}
				RequestParams params = new RequestParams();
				params.put("content", content);
				params.put("contact", contact);
				// The overlay shown here is dismissed in both callbacks below, on success and on
				// failure.
				SVProgressHUD.showInView(Feedback.this, getString(R.string.network_sending), true);
				Util.CreateAsyncHttpClient().post("https://api.service-host.example/service/feedback/add", params,
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(String response) {
								SVProgressHUD.dismiss(Feedback.this);
								Toast.makeText(Feedback.this, R.string.network_sent, Toast.LENGTH_SHORT).show();
								finish();
							}

							@Override
							public void onFailure(Throwable error) {
								SVProgressHUD.dismiss(Feedback.this);
								Toast.makeText(Feedback.this, R.string.network_send_failed, Toast.LENGTH_SHORT).show();
							}
						});
			}
		});
	}
}
