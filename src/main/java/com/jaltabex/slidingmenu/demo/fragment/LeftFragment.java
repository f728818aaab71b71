/*
 * Builds the side menu's view and turns taps on its two entries into starts of the help and about
 * activities. The fragment is its own click listener, so onCreateView has to register it on both
 * entries before onClick can run.
 */
package com.jaltabex.slidingmenu.demo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltabex.slidingmenu.demo.AboutActivity;
import com.jaltabex.slidingmenu.demo.HelpActivity;
import com.jaltabex.slidingmenu.demo.R;

/**
 * The sliding menu that MainActivity puts behind its content: entries for the help and about pages.
 */
public class LeftFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated without attaching it, because the fragment manager adds the
		// returned view to its container.
		View view = inflater.inflate(R.layout.fragment_left, container, false);
		view.findViewById(R.id.left_help).setOnClickListener(this);
		view.findViewById(R.id.left_about).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_help:
			startActivity(new Intent(getActivity(), HelpActivity.class));
			break;
		case R.id.left_about:
			startActivity(new Intent(getActivity(), AboutActivity.class));
			break;
		default:
			break;
		}
	}
}
