/*
 * Builds the doctor search form and keeps it in step with the filter object held by the hosting
 * MainActivity, which is the only state the form shares. Each picker field opens a list dialog
 * whose selection listener writes one filter field and updates the field's text. The free-text
 * fields are copied into the filter only when a search runs or the extended search is saved.
 * onResume and onSaveClicked rewrite every field from the filter through applyFilterToUI. The date
 * picker and extended search dialogs report back through the listener callbacks. A layout listener
 * hides the ad banner while the view is shorter than its first measured height.
 */
package at.ralnelio.aerzteguide.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import at.ralnelio.aerzteguide.App;
import at.ralnelio.aerzteguide.BaseFragment;
import at.ralnelio.aerzteguide.MainActivity;
import at.ralnelio.aerzteguide.R;
import at.ralnelio.aerzteguide.SplashActivity;
import at.ralnelio.aerzteguide.model.DBUtil;
import at.ralnelio.aerzteguide.support.Prefs;
import at.ralnelio.aerzteguide.support.TrackingSupport;
import at.ralnelio.aerzteguide.support.Util;

import com.smartadserver.android.library.SASBannerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The fragment passes itself as the listener to both the date picker and the extended search
 * dialog, which call back onDateTimePicked and onSaveClicked.
 */
public class SearchFormFragment extends BaseFragment implements ExtendedSearchFragment.Listener, TimePickerFragment.Listener {
	private static final String TAG = "SearchFormFragment";
	

	/**
	 * Inserted at index 0 of the district, area and insurance lists; choosing index 0 there stores
	 * null in the filter and empties the field.
	 */
	private static final String ANY_VALUE = "Alle";
	/**
	 * applyFilterToUI indexes this array by openAtType for types other than ANY and OTHER, so
	 * OFFICE_HOURS_NOW and OFFICE_HOURS_IN_1_HOUR must equal 1 and 2, the positions of their
	 * labels.
	 */
	private static final String[] OFFICE_HOURS_LABELS = {ANY_VALUE, "Jetzt geöffnet", "In 1 Stunde geöffnet", "Andere..."};
	private static final String[] GENDER_LABELS = {"Egal", "Arzt", "Ärztin"};
	/**
	 * Parallel to GENDER_LABELS, so one index serves both arrays; the null at index 0 means no
	 * gender restriction.
	 */
	private static final String[] GENDER_VALUES = { null, "male", "female" };
	
	/**
	 * Set in onAttach before any view exists; every listener reads and writes mActivity.filter
	 * through it.
	 */
	private MainActivity mActivity;
	private SASBannerView mBannerView;
	private EditText mSearchEditText;
	private TextView mAreaTextView;
	private TextView mDistrictTextView;
	private EditText mZipCityEditText;
	private ArrayAdapter<String> mAreaAdapter;
	private TextView mOfficeHoursTextView;
	private ArrayAdapter<String> mOfficeHoursAdapter;
	private TextView mInsuranceTextView;
	private ArrayAdapter<String> mInsuranceAdapter;
	private TextView mGenderTextView;
	private ArrayAdapter<String> mGendersAdapter;
	private ArrayAdapter<String> mDistrictAdapter;
	private TextView mExtendedSearchButton;

	/**
	 * The four field listeners work the same way: each shows its adapter in a list dialog, and the
	 * matching selection listener below handles the chosen index.
	 */
	private View.OnClickListener mAreaClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog dlg = new AlertDialog.Builder(mActivity)
					.setTitle("Fachrichtung")
					.setAdapter(mAreaAdapter, mAreaSelectedListener)
					.create();
			dlg.show();
		}
	};
	private View.OnClickListener mOfficeHoursClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog dlg = new AlertDialog.Builder(mActivity)
					.setTitle("Öffnungszeiten")
					.setAdapter(mOfficeHoursAdapter, mOfficeHoursSelectedListener)
					.create();
			dlg.show();
		}
	};
	private View.OnClickListener mInsuranceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog dlg = new AlertDialog.Builder(mActivity)
					.setTitle("Kasse")
					.setAdapter(mInsuranceAdapter, mInsuranceSelectedListener)
					.create();
			dlg.show();
		}
	};
	private View.OnClickListener mGenderClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog dlg = new AlertDialog.Builder(mActivity)
					.setTitle("Geschlecht")
					.setAdapter(mGendersAdapter, mGenderSelectedListener)
					.create();
			dlg.show();
		}
	};
	
	private DialogInterface.OnClickListener mAreaSelectedListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String area = mAreaAdapter.getItem(which);
			// Index 0 holds ANY_VALUE, so it maps to null; setText(null) then shows an empty
			// field.
			if(which == 0) area = null;
			mActivity.filter.area = area;
			mAreaTextView.setText(area);
			dialog.dismiss();
		}
	};
	
	private DialogInterface.OnClickListener mDistrictSelectedListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String district = mDistrictAdapter.getItem(which);
			if(which == 0) district = null;
			mActivity.filter.district = district;
			mDistrictTextView.setText(district);
			dialog.dismiss();
		}
	};
	
	private DialogInterface.OnClickListener mOfficeHoursSelectedListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// For index 3 the field keeps its text until the picker reports a date and
			// replaces it. Until then, openAt and openAtType keep their previous values.
			String label = OFFICE_HOURS_LABELS[which];
			// For example, at 14:30 case 1 stores 14:30 and case 2 stores 15:30. At 23:30 the
			// Calendar add rolls over to 00:30 on the next day.
			switch (which) {
				case 0:	// All
					mActivity.filter.openAtType = DBUtil.SearchFilter.OFFICE_HOURS_ANY;
					mActivity.filter.openAt = null;
					label = null;
					break;
				case 1: // open now
					mActivity.filter.openAtType = DBUtil.SearchFilter.OFFICE_HOURS_NOW;
					// The time is fixed when the option is chosen, not when the search runs.
					mActivity.filter.openAt = new Date();
					break;
				case 2: // open in 1h
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.HOUR_OF_DAY, 1);
					mActivity.filter.openAtType = DBUtil.SearchFilter.OFFICE_HOURS_IN_1_HOUR;
					mActivity.filter.openAt = cal.getTime();
					break;
				case 3: // selection
					showDateTimePicker();
					label = mOfficeHoursTextView.getText().toString();
					break;
			}
			mOfficeHoursTextView.setText(label);
			dialog.dismiss();
		}
	};
	
	private DialogInterface.OnClickListener mInsuranceSelectedListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String insurance = mInsuranceAdapter.getItem(which);
			if(which == 0) insurance = null;
			mActivity.filter.insurance = insurance;
			mInsuranceTextView.setText(insurance);
			dialog.dismiss();
		}
	};
	
	private DialogInterface.OnClickListener mGenderSelectedListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mActivity.filter.gender = GENDER_VALUES[which];
			// Index 0 ("Egal") leaves the field empty, in the same way the other pickers show no
			// text for their any value.
			mGenderTextView.setText(which==0 ? null : GENDER_LABELS[which]);
			dialog.dismiss();
		}
	};

	private View.OnClickListener mExtendedSearchButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Util.hideKeyboard(mActivity, mSearchEditText);
			showExtendedSearchDialog();
		}
	};

	private View.OnClickListener mSearchButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Util.hideKeyboard(mActivity, mSearchEditText);
			// The text fields reach the filter here and when the extended search is saved.
			// applyFilterToUI overwrites any text typed but not yet taken over.
			mActivity.filter.search = mSearchEditText.getText().toString().trim();
			mActivity.filter.zipOrCity = mZipCityEditText.getText().toString().trim();
			// The same filter object that the pickers edit is handed over, so every earlier
			// selection is part of this search.
			mActivity.performSearch(mActivity.filter);
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity, or this cast throws a ClassCastException.
		mActivity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_search_form, container, false);
		mAreaTextView = (TextView) v.findViewById(R.id.area);
		mZipCityEditText = (EditText) v.findViewById(R.id.zip_or_city);
		mDistrictTextView = (TextView) v.findViewById(R.id.district);
		List<String> districts = mActivity.DB.getDistricts();
		// The list returned by getDistricts is changed in place, so it must support add. ["A","B"]
		// becomes ["Alle","A","B"], so dialog index 1 yields "A".
		districts.add(0, ANY_VALUE);
		mDistrictAdapter = new ArrayAdapter<String>(mActivity, R.layout.item_list_select, districts);
		mDistrictTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDistrictPicker();
			}
		});
		mSearchEditText = (EditText) v.findViewById(R.id.search);
		mOfficeHoursTextView = (TextView) v.findViewById(R.id.office_hours);
		mInsuranceTextView = (TextView) v.findViewById(R.id.insurance);
		mGenderTextView = (TextView) v.findViewById(R.id.gender);
		mExtendedSearchButton = (TextView) v.findViewById(R.id.bt_extended_search);
		mExtendedSearchButton.setOnClickListener(mExtendedSearchButtonListener);
		v.findViewById(R.id.bt_search).setOnClickListener(mSearchButtonListener);
		
		List<String> areas = mActivity.DB.getAreas(null);
		// This list gets the same index-0 entry as the districts, which is why
		// mAreaSelectedListener treats index 0 as null.
		areas.add(0, ANY_VALUE);
		mAreaAdapter = new ArrayAdapter<String>(mActivity, R.layout.item_list_select, areas);
		mAreaTextView.setOnClickListener(mAreaClickListener);
		
		// The fixed-size list from Arrays.asList is enough because nothing is added to it.
		List<String> officeHours = Arrays.asList(OFFICE_HOURS_LABELS);
		mOfficeHoursAdapter = new ArrayAdapter<String>(mActivity, R.layout.item_list_select, officeHours);
		mOfficeHoursTextView.setOnClickListener(mOfficeHoursClickListener);
		
		List<String> insurances = mActivity.DB.getInsurances(null);
		// This list also gains ANY_VALUE at index 0, so it must be mutable.
		insurances.add(0, ANY_VALUE);
		mInsuranceAdapter = new ArrayAdapter<String>(mActivity, R.layout.item_list_select, insurances);
		mInsuranceTextView.setOnClickListener(mInsuranceClickListener);
		
		List<String> genders = Arrays.asList(GENDER_LABELS);
		mGendersAdapter = new ArrayAdapter<String>(mActivity, R.layout.item_list_select, genders);
		mGenderTextView.setOnClickListener(mGenderClickListener);
		
		mBannerView = (SASBannerView) v.findViewById(R.id.banner);
		Util.initAdBanner(mBannerView, "(home)");
		
		v.findViewById(R.id.bt_retrydataimport).setOnClickListener(mRetryDataImportClickListener);
		
		Util.applyCustomFont(App.sRobotoSlabLight, v, R.id.main_title, R.id.main_title2);
		Util.applyCustomFont(App.sSourceSansProRegular, v, R.id.search, R.id.area, R.id.zip_or_city, R.id.office_hours, R.id.insurance, R.id.gender, R.id.lbl_nodata);
		Util.applyCustomFont(App.sSourceSansProBold, v, R.id.bt_extended_search, R.id.bt_search, R.id.bt_retrydataimport);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		TrackingSupport.trackPage("searchform");
		// The listener is added here and removed in onPause, so it runs only while the fragment is
		// resumed. Its initialHeight stays set across resumes because the same listener object is
		// reused.
		getView().getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
		
		// Every field is rewritten from the filter, including text typed before the fragment was
		// paused.
		applyFilterToUI(mActivity.filter);
		
		// A last-update timestamp of 0 shows the no_data_overlay view, and any other value hides
		// it.
		if(new Prefs().getLastUpdate().timestamp == 0) {
		getView().findViewById(R.id.no_data_overlay).setVisibility(View.VISIBLE);
		}else {
			getView().findViewById(R.id.no_data_overlay).setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		getView().getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
		
		Util.hideKeyboard(getActivity(), mSearchEditText);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The banner created in onCreateView is released together with the fragment.
		mBannerView.onDestroy();
	}

	@Override
	public boolean isSubFragment() {
		return false;
	}
	
	private void showDistrictPicker() {
		AlertDialog dlg = new AlertDialog.Builder(mActivity)
				.setTitle("Bezirk")
				.setAdapter(mDistrictAdapter, mDistrictSelectedListener)
				.create();
		dlg.show();
		
	}
	
	private void showDateTimePicker() {
		// The picker opens at the previously chosen time if one exists, otherwise at the current
		// time.
		DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(
			mActivity.filter.openAt == null ? new Date() : mActivity.filter.openAt,
			this
		);
		datePickerFragment.show(getFragmentManager(), "datepicker");
	}
	
	@Override
	public void onDateTimePicked(Date selectedDate) {
		// Type OTHER makes applyFilterToUI format openAt instead of using a fixed label.
		mActivity.filter.openAtType = DBUtil.SearchFilter.OFFICE_HOURS_OTHER;
		mActivity.filter.openAt = selectedDate;
		mOfficeHoursTextView.setText(Util.formatDateTime(mActivity, selectedDate));
	}
	
	private void showExtendedSearchDialog() {
		Util.hideKeyboard(mActivity, mSearchEditText);
		// The dialog opens with the filter's current icons, language and reservation flag, so
		// saving without changes keeps them.
		ExtendedSearchFragment searchFragment = ExtendedSearchFragment.newInstance(
			mActivity.filter.icons,
			mActivity.filter.language,
			mActivity.filter.onlineReservation,
			this
		);
		searchFragment.show(getFragmentManager(), "extendedsearch");
	}
	
	@Override
	public void onSaveClicked(String[] icons, String language, boolean onlineReservation) {
		mActivity.filter.icons = icons;
		mActivity.filter.language = language;
		mActivity.filter.onlineReservation = onlineReservation;
		// The typed text reaches the filter first, as applyFilterToUI rewrites the search and
		// location fields from it.
		mActivity.filter.search = mSearchEditText.getText().toString().trim();
		mActivity.filter.zipOrCity = mZipCityEditText.getText().toString().trim();
		applyFilterToUI(mActivity.filter);
	}
	
	public void applyFilterToUI(DBUtil.SearchFilter filter) {
		// Null filter values clear the matching text views.
		mAreaTextView.setText(filter.area);
		mZipCityEditText.setText(filter.zipOrCity);
		mDistrictTextView.setText(filter.district);
		mSearchEditText.setText(filter.search);
		// ANY shows nothing, OTHER shows the formatted openAt, and NOW or IN_1_HOUR shows labels 1
		// or 2 of OFFICE_HOURS_LABELS.
		if(filter.openAtType == DBUtil.SearchFilter.OFFICE_HOURS_ANY) {
			mOfficeHoursTextView.setText(null);
		}else if(filter.openAtType == DBUtil.SearchFilter.OFFICE_HOURS_OTHER) {
			mOfficeHoursTextView.setText(Util.formatDateTime(mActivity, filter.openAt));
		}else {
			mOfficeHoursTextView.setText(OFFICE_HOURS_LABELS[filter.openAtType]);
		}
		mInsuranceTextView.setText(filter.insurance);
		if(filter.gender != null) {
			// The loop starts at 1 because index 0 is the null value, which is handled by the else
			// branch.
			for(int i=1; i<GENDER_VALUES.length; ++i) {
				if(filter.gender.equals(GENDER_VALUES[i])) {
					mGenderTextView.setText(GENDER_LABELS[i]);
					break;
				}
			}
		}else {
			mGenderTextView.setText(null);
		}
		
		// Update the label of extended search
		String label = TextUtils.join(", ", getIconLabels(mActivity.filter));
		// With icon labels X and Y, language L and online reservation set, the button reads "X, Y,
		// L, " followed by the label_icon_otv text. With only the reservation flag set, it reads
		// that label alone. With nothing set, the button text is empty.
		if(filter.onlineReservation) {
			if(!label.isEmpty()) {
				label += ", " + getString(R.string.label_icon_otv);
			}else {
				label = getString(R.string.label_icon_otv);
			}
		}	
		mExtendedSearchButton.setText(label);
	}
	
	private List<String> getIconLabels(DBUtil.SearchFilter filter) {
		// The labels follow the order of ExtendedSearchFragment.ICONS, not the order of
		// filter.icons. Icons missing from ICONS add no label.
		List<String> labels = new ArrayList<String>();
		if(filter.icons != null) {
			List<String> icons = Arrays.asList(filter.icons);
			for(String icon : ExtendedSearchFragment.ICONS) {
				if(icons.contains(icon)) {// Get the icon labels via their resource names
					// The resource name is built from the lowercased icon, so an icon "X" looks up
					// label_icon_x. Each matched icon therefore needs such a string resource.
					labels.add( getString(Util.getStringResourceId(getActivity(), "label_icon_" + icon.toLowerCase())) );
				}
			}
		}
		// The language is added after the icon labels and only when it is non-empty.
		if(!TextUtils.isEmpty(filter.language)) {
			labels.add(filter.language);
		}
		return labels;
	}
	
	// Hides the ad banner while the view is shrunk (e.g. by the soft keyboard)
	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		// Zero means no height has been measured yet. The first layout records the full height.
		private int initialHeight = 0;
		@Override
		public void onGlobalLayout() {
			int newHeight = getView().getHeight();
			if(initialHeight==0) {
				initialHeight = newHeight;
			}else if(newHeight < initialHeight) {
				getView().findViewById(R.id.ad_banner).setVisibility(View.GONE);
			}else {
				getView().findViewById(R.id.ad_banner).setVisibility(View.VISIBLE);
			}
		}
	};
	
	private View.OnClickListener mRetryDataImportClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The splash activity is started again and this activity is finished, so the back
			// button does not return to the empty form.
			Intent intent = new Intent(getActivity(), SplashActivity.class);
		    startActivity(intent);
		    getActivity().finish();
		}
	};
	
}
