/*
 * Shows a static contact page inflated from a layout resource, applies the app's custom fonts to
 * its text views and wires a call button. The button's phone number comes from the button's tag
 * and is handed to the hosting MainActivity. Each resume records a page-tracking hit, and the
 * BaseFragment overrides mark this as a top-level page that goes back to search.
 */
package at.ralnelio.aerzteguide.fineprint;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.ralnelio.aerzteguide.App;
import at.ralnelio.aerzteguide.BaseFragment;
import at.ralnelio.aerzteguide.MainActivity;
import at.ralnelio.aerzteguide.R;
import at.ralnelio.aerzteguide.support.TrackingSupport;
import at.ralnelio.aerzteguide.support.Util;

public class AerztekammerFragment extends BaseFragment {
	@SuppressWarnings("unused")
	private static final String TAG = AerztekammerFragment.class.getSimpleName();

	/**
	 * Set in onAttach; the cast throws ClassCastException if the host is not MainActivity, and the
	 * call listener depends on it.
	 */
	private MainActivity mActivity;

	public AerztekammerFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View v = inflater.inflate(R.layout.fragment_aerztekammer, container, false);
		// Field initializers run in the constructor, before onCreateView, so the listener is
		// already non-null here.
		v.findViewById(R.id.bt_call).setOnClickListener(mCallNumberClickListener);

		Util.applyCustomFont(App.sRobotoSlabLight, v,
				R.id.main_title, R.id.title_aerztekammer);
		Util.applyCustomFont(App.sSourceSansProRegular, v,
				R.id.address_aerztekammer, R.id.phone_label, R.id.phone, R.id.fax_label, R.id.fax,
				R.id.fax, R.id.web_label, R.id.web, R.id.email, R.id.email_label);
		Util.applyCustomFont(App.sSourceSansProSemiBold, v, R.id.lbl_aerztekammer);
		Util.applyCustomFont(App.sSourceSansProBold, v, R.id.bt_call);
		return v;
	}

	@Override
	public void onResume() {
		TrackingSupport.trackPage("aerztekammer");
		super.onResume();
	}

	@Override
	public boolean backToSearch() {
		return true;
	}

	@Override
	public boolean isSubFragment() {
		return false;
	}

	private View.OnClickListener mCallNumberClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag must be a String set on the button; any other type throws
			// ClassCastException.
			final String num = (String) v.getTag();
			mActivity.callPhoneNumber(num);
		}
	};
}
