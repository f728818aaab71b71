package com.jaltabex.slidingmenu.demo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltabex.slidingmenu.bluetooth.le.DeviceScanActivity1;
import com.jaltabex.slidingmenu.demo.R;

/**
 * The first-start page, shown while no device is stored: it leads to the scan screen.
 */
public class LoginFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		view.findViewById(R.id.login_scan).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getActivity(),
								DeviceScanActivity1.class));
						// The scan screen starts a new MainActivity with the chosen device, as
						// after the connect button.
						getActivity().finish();
					}
				});
		return view;
	}
}
