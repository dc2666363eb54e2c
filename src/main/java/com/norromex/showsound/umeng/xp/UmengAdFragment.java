package com.norromex.showsound.umeng.xp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.umeng.newxp.controller.ExchangeDataService;

/**
 * The app-wall tab for channel 1: shows the recommendations of the preloaded service (which may be
 * null); the ad SDK stand-in has none.
 */
public class UmengAdFragment extends Fragment {

	public UmengAdFragment(ExchangeDataService dataService) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(getActivity());
		view.setGravity(Gravity.CENTER);
		view.setText("暂无推荐");
		return view;
	}
}
