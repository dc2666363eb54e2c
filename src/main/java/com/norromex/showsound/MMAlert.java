/*
 * Lays the title, the items and the cancel text into one row array that both the adapter and the
 * click handler index, so callback numbers are row positions minus one when a title is present.
 */
package com.norromex.showsound;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A menu dialog at the bottom of the screen: the title when it is not empty, the items and a
 * cancel row (exit, or the app's cancel text). Item i calls back onClick(i), the cancel row
 * onClick(items.length); either closes the dialog.
 */
public class MMAlert {

	public interface OnAlertSelectId {
		void onClick(int whichButton);
	}

	public static void showAlert(final Context context, String title,
			final String[] items, String exit, final OnAlertSelectId alertDo) {
		final boolean hasTitle = title != null && title.length() > 0;
		// One row per item, plus the cancel row, plus one for a title. For example, 3 items with a
		// title give 5 rows: the title at 0, the items at 1 to 3 and cancel at 4.
		final String[] rows = new String[items.length + (hasTitle ? 2 : 1)];
		if (hasTitle)
			rows[0] = title;
		System.arraycopy(items, 0, rows, hasTitle ? 1 : 0, items.length);
		rows[rows.length - 1] = (exit != null) ? exit : context.getString(R.string.app_cancel);

		final Dialog dlg = new Dialog(context, R.style.MMTheme_DataSheet);
		final LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.alert_dialog_menu_layout, null);
		ListView list = (ListView) layout.findViewById(R.id.content_list);
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return rows.length;
			}

			@Override
			public Object getItem(int position) {
				return rows[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				int res = R.layout.alert_dialog_menu_list_layout;
				// Uses the title layout for row 0 when there is a title, the cancel layout for the
				// last row and the plain item layout otherwise; with no title and no items, the
				// only row gets the cancel layout.
				if (hasTitle && position == 0)
					res = R.layout.alert_dialog_menu_list_layout_title;
				else if (position == rows.length - 1)
					res = R.layout.alert_dialog_menu_list_layout_cancel;
				View v = inflater.inflate(res, parent, false);
				((TextView) v.findViewById(R.id.popup_text)).setText(rows[position]);
				return v;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps on the title row are ignored and leave the dialog open.
				if (hasTitle && position == 0)
					return;
				dlg.dismiss();
				// Removes the title offset: in the 5-row example, tapping cancel at position 4
				// reports 4 - 1 = 3, which equals items.length.
				if (alertDo != null)
					alertDo.onClick(position - (hasTitle ? 1 : 0));
			}
		});

		dlg.setContentView(layout);
		dlg.getWindow().setGravity(Gravity.BOTTOM);
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
	}
}
