/*
 * Shows the page named by the "url" extra in a JavaScript-enabled WebView, with a back button.
 * When the "record" extra is true, it also shows a button that opens RecordView for logged-in
 * users.
 */
package com.norromex.showsound;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.norromex.showsound.mysound.model.UserAccount;

public class WebViewActivity extends Activity {

	public static void switchActivity(Activity activity, Intent intent, String url, int type, Boolean record) {
		intent.putExtra("url", url);
		// A null record flag is stored as false.
		intent.putExtra("record", record != null && record);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps links opening inside this WebView instead of handing them to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));

		Button back = (Button) findViewById(R.id.btn_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Recording needs a logged-in account, as on the home screen.
		Button record = (Button) findViewById(R.id.btn_record);
		// The button stays hidden unless the caller set the record extra to true.
		record.setVisibility(getIntent().getBooleanExtra("record", false) ? View.VISIBLE : View.GONE);
		record.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (UserAccount.currentAccount().isLogin()) {
					startActivity(new Intent(WebViewActivity.this, RecordView.class));
				} else {
					// When the user is not logged in, only a short toast appears and no screen
					// opens.
					Toast.makeText(getApplicationContext(), "请先登陆", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
