/*
 * Shows the imprint page: static contact details, a call button, HTML further-info text and
 * link-enabled terms and privacy views. A long press on the main title opens a dialog with the
 * app's version name and the push token cached by FcmSupport, and copies that token to the
 * clipboard. Like the other pages, it logs a page view on resume and reports itself as a top-level
 * page that goes back to search.
 */
package at.ralnelio.aerzteguide.fineprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.ralnelio.aerzteguide.App;
import at.ralnelio.aerzteguide.BaseFragment;
import at.ralnelio.aerzteguide.MainActivity;
import at.ralnelio.aerzteguide.R;
import at.ralnelio.aerzteguide.fcm.FcmSupport;
import at.ralnelio.aerzteguide.support.TrackingSupport;
import at.ralnelio.aerzteguide.support.Util;

public class ImprintFragment extends BaseFragment {
	@SuppressWarnings("unused")
	private static final String TAG = ImprintFragment.class.getSimpleName();

	/**
	 * Host activity from onAttach; used for the call action, the package lookup, the clipboard
	 * service and as FcmSupport's context.
	 */
	private MainActivity mActivity;

	public ImprintFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MainActivity) activity;
	}

	// Inflate the layout for this fragment
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_imprint, container, false);
		v.findViewById(R.id.bt_call).setOnClickListener(mCallNumberClickListener);

		final TextView tvFurtherInfos = (TextView) v.findViewById(R.id.further_infos);
        // Html.fromHtml turns the markup in the string resource into spans, and LinkMovementMethod
        // makes the links in it tappable.
        tvFurtherInfos.setText(Html.fromHtml(getString(R.string.imprint_further_infos)));
	    tvFurtherInfos.setMovementMethod(LinkMovementMethod.getInstance());

        ((TextView)v.findViewById(R.id.terms_conditions)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)v.findViewById(R.id.privacy_policy)).setMovementMethod(LinkMovementMethod.getInstance());
        v.findViewById(R.id.main_title).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showHiddenInfos();
                // Returning true consumes the long press so no normal click follows it.
                return true;
            }
        });
		Util.applyCustomFont(App.sRobotoSlabLight, v,
				R.id.main_title, R.id.title_kleine_zeitung);
		Util.applyCustomFont(App.sSourceSansProRegular, v,
				R.id.address_kleine_zeitung, R.id.phone_label, R.id.phone,
				R.id.fax_label, R.id.fax, R.id.web_label, R.id.web,
                R.id.further_infos, R.id.terms_conditions, R.id.privacy_policy,
				R.id.email_label, R.id.email);
		Util.applyCustomFont(App.sSourceSansProSemiBold, v, R.id.lbl_kleine_zeitung);
		Util.applyCustomFont(App.sSourceSansProBold, v, R.id.bt_call);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		TrackingSupport.trackPage("imprint");
	}

    @Override
    public boolean isSubFragment() {
        return false;
    }

    @Override
	public boolean backToSearch() {
		return true;
	}

	private View.OnClickListener mCallNumberClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String num = (String) v.getTag();
			mActivity.callPhoneNumber(num);
		}
	};

	/**
	 * getRegistrationId returns "" when no token is cached or the version code changed, so the
	 * dialog then shows an empty id and "" is copied.
	 */
	private void showHiddenInfos() {
		final FcmSupport fcmSupport = new FcmSupport(mActivity);
		final String pushId = fcmSupport.getRegistrationId();
		// Stays "?" if the package lookup throws; the exception is swallowed.
		String version = "?";
		try {
			PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (Exception e) {
        }
		final AlertDialog.Builder alertBoxBuilder = new AlertDialog.Builder(getActivity());
		// The string resource is formatted with version name then push token as its two arguments.
		alertBoxBuilder.setMessage(getString(R.string.msg_hidden_infos, version, pushId))
				.setPositiveButton("OK", null)
				.setCancelable(true);
		final Dialog alert = alertBoxBuilder.create();
		alert.show();
		// Looked up after show(), because the dialog's message view exists only once the dialog
		// has been shown.
		final TextView message = (TextView) alert.findViewById(android.R.id.message);
		message.setTextSize(12f);
		final ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copy replaces whatever is on the clipboard with the token, labelled "pushid".
		final ClipData clip = ClipData.newPlainText("pushid", pushId);
		clipboard.setPrimaryClip(clip);
	}
}
