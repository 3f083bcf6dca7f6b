/*
 * Shows a dialog for an extended search in which the user toggles feature codes in a list and
 * picks one language, then hands the choices to a Listener on saving. newInstance seeds the
 * checked set and the language. onCreateDialog builds the code list, adding an "otv" reservation
 * row when the preference is on, decodes one bitmap per row, and wires up the list, the language
 * picker and the buttons. The checked set, the code array and the bitmap array are shared by the
 * click listeners and IconAdapter, which index them by row position, and onSaveInstanceState keeps
 * the choices across recreation.
 */
package at.ralnelio.aerzteguide.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.ralnelio.aerzteguide.App;
import at.ralnelio.aerzteguide.MainActivity;
import at.ralnelio.aerzteguide.R;
import at.ralnelio.aerzteguide.support.Prefs;
import at.ralnelio.aerzteguide.support.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExtendedSearchFragment extends DialogFragment {
	
	public static interface Listener {
		/**
		 * Receives the checked codes without the "otv" pseudo-code, the language or null when the
		 * first picker entry was chosen, and whether "otv" was checked.
		 */
		public void onSaveClicked(String[] icons, String language, boolean onlineReservation);
	}

    public static final String[] ICONS = new String[]{"AP", "BG", "BI", "EG", "FU", "GZ", "HA", "HB", "HP", "IL", "KO", "KE", "KH", "KM", "KI", "CO", "GR", "LI", "MM", "MK", "PP", "PA", "ST", "SM", "TC", "VI", "WA", "ZE", "ZZ"};
	
	private IconAdapter mIconAdapter;
	/**
	 * Codes offered as rows, read from Prefs when the fragment is constructed; onCreateDialog may
	 * replace this with a longer copy that contains "otv".
	 */
	private String[] mItems = new Prefs().getAvailableIcons();
    private String mSelectedLanguage;
	/**
	 * Checked codes, including "otv" for online reservation; as a set, duplicate codes from
	 * newInstance or restored state collapse to one.
	 */
	private Set<String> mCheckedOptions = new HashSet<String>();
	private TextView mLanguageView;
	private Listener mListener;
	private MainActivity mMain;
	private ArrayAdapter<String> mLanguageAdapter;
	
	/**
	 * For example, icons {"AP","BG"} with onlineReservation true give the checked set
	 * {"AP","BG","otv"}, so the reservation row shows as checked.
	 */
	public static ExtendedSearchFragment newInstance(String[] icons, String selectedLanguage, boolean onlineReservation, Listener listener) {
		ExtendedSearchFragment f = new ExtendedSearchFragment();
		f.mListener = listener;
		// The target fragment outlives a recreation of this dialog, the listener field does not.
		if (listener instanceof Fragment) f.setTargetFragment((Fragment) listener, 0);

		if (icons != null && icons.length > 0) {
			f.mCheckedOptions.addAll(Arrays.asList(icons));
		}

		f.mSelectedLanguage = selectedLanguage;

		if (onlineReservation) {
			f.mCheckedOptions.add("otv");
		}
		
		return f;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mMain = (MainActivity)activity;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int resId;
		
		// A recreated dialog gets its choices back from the saved state and its listener from the
		// target fragment.
		if (savedInstanceState != null) {
			mCheckedOptions.addAll(savedInstanceState.getStringArrayList("checked"));
			mSelectedLanguage = savedInstanceState.getString("language");
		}
		if (mListener == null) mListener = (Listener) getTargetFragment();
		
		Prefs prefs = new Prefs();
		
		// The "otv" row is offered only while this preference is on, so a checked "otv" from
		// newInstance has no row to show it when the preference is off.
		if (prefs.getOnlineReservation()) {
			String label = getString(R.string.label_icon_otv);
			List<String> items = new ArrayList<String>(Arrays.asList(mItems));
			boolean added = false;
			
			// Inserts "otv" before the first labelled entry whose label sorts after the
			// reservation label (String.compareTo, case-sensitive). For example, labels "A", "C"
			// and own label "B" give index 1. Entries without a string resource are skipped, and
			// if no label sorts later, "otv" is added at the end.
			for (int i = 0; i < items.size() && !added; i++) {
				// Reading mItems[i] matches items.get(i) here because the loop stops at the first
				// insertion, before any index shifts.
				resId = Util.getStringResourceId(mMain, "label_icon_" + mItems[i].toLowerCase());
				if (resId != 0) {
					String anotherLabel = getString(resId);
					if (anotherLabel.compareTo(label) > 0) {
						added = true;
						items.add(i, "otv");
					}
				}
			}
			if (!added) {
				items.add("otv");
			}
			
			mItems = items.toArray(new String[1]);
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes each bitmap at half width and half height, a quarter of the pixels.
		options.inSampleSize = 2;
		
		// Parallel to mItems: mIcons[i] is the bitmap for the code at row i, so both arrays must
		// be rebuilt together.
		mIcons = new Bitmap[mItems.length];
		for (int i = 0; i < mItems.length; i++) {
			resId = Util.getDrawableResourceId(mMain, "ic_icon_" + mItems[i].toLowerCase());
			mIcons[i] = BitmapFactory.decodeResource(mMain.getResources(), resId, options);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_extended_search, null);
		ListView listView = (ListView)v.findViewById(R.id.listview);
		mIconAdapter = new IconAdapter();
		listView.setAdapter(mIconAdapter);
		listView.setOnItemClickListener(mIconClickListener);
		
		List<String> languages = mMain.DB.getLanguages(null);
        // The extra entry at index 0 stands for no language and is turned into null by
        // mLanguageSelectedListener.
        languages.add(0, "Egal");
		mLanguageAdapter = new ArrayAdapter<String>(mMain, R.layout.item_list_select, languages);

		mLanguageView = (TextView)v.findViewById(R.id.language);
		mLanguageView.setOnClickListener(mLanguageClickListener);
        mLanguageView.setText(mSelectedLanguage);
		

		Util.applyCustomFont(App.sSourceSansProRegular, v, R.id.language);
		
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(v).setTitle("Detailsuche")
		// Add action buttons
        .setPositiveButton("Speichern", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	boolean onlineReservation = false;
            	
            	// "otv" is taken out of the set before the array is built, so the listener gets
            	// only real codes plus a separate boolean.
            	if (mCheckedOptions.contains("otv")) {
            		onlineReservation = true;
            		mCheckedOptions.remove("otv");
            	}
            	
            	mListener.onSaveClicked(mCheckedOptions.toArray(new String[0]), mSelectedLanguage, onlineReservation);
            }
        }).setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });      
		
		return builder.create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Bundle has no Set type, so the codes travel as an ArrayList and are added back into the
		// set in onCreateDialog.
		outState.putStringArrayList("checked", new ArrayList<String>(mCheckedOptions));
		outState.putString("language", mSelectedLanguage);
	}
	
	private AdapterView.OnItemClickListener mIconClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Row positions match mItems indices one to one because IconAdapter serves mItems
			// directly.
			String item = mItems[position];
			
			if (mCheckedOptions.contains(item)) {
				mCheckedOptions.remove(item);
			} else {
				mCheckedOptions.add(item);
			}
			
			// Redraws the rows so each checkbox image reflects the new set contents.
			mIconAdapter.notifyDataSetChanged();
		}
		
	};
    private View.OnClickListener mLanguageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens a second, separate dialog listing mLanguageAdapter entries; picking one calls
            // mLanguageSelectedListener.
            new AlertDialog.Builder(mMain)
                    .setTitle("Sprache").setAdapter(mLanguageAdapter, mLanguageSelectedListener)
                    .create().show();
        }

    };
	private DialogInterface.OnClickListener mLanguageSelectedListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String selectedLanguage = mLanguageAdapter.getItem(which);

            // Index 0 is the entry added before the database languages, so it clears the choice
            // and leaves the label empty.
            if (which == 0) {
                selectedLanguage = null;
            }
			
			mSelectedLanguage = selectedLanguage;
			mLanguageView.setText(selectedLanguage);
			
			dialog.dismiss();
		}
		
	};
	
	/**
	 * Filled in onCreateDialog before the adapter is set, so getView can always index it.
	 */
	private Bitmap[] mIcons;
	
	/**
	 * Serves mItems as rows with the code's bitmap, its label and a checkbox drawn from
	 * mCheckedOptions.
	 */
	public class IconAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItems.length;
		}

		@Override
		public Object getItem(int position) {
			return mItems[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			
			// A recycled row already has the custom font, so it is applied only right after
			// inflation.
			if (convertView != null) {
				v = convertView;
			} else {
				v = mMain.getLayoutInflater().inflate(R.layout.item_extended_search, parent, false);
				Util.applyCustomFont(App.sSourceSansProRegular, v, R.id.label);
			}
			
			ImageView imageView = (ImageView)v.findViewById(R.id.icon);
			TextView textView = (TextView)v.findViewById(R.id.label);
			ImageView checkbox = (ImageView)v.findViewById(R.id.checkbox);
			
			// The label resource is looked up by name from the lower-cased code, for example
			// "label_icon_ap" for "AP"; id 0 means none exists and the raw code is shown.
			int resId = Util.getStringResourceId(mMain, "label_icon_" + mItems[position].toLowerCase());
			
			imageView.setImageBitmap(mIcons[position]);

			if (resId == 0) {
                textView.setText(mItems[position]);
			} else {
                textView.setText(resId);
			}
			
			checkbox.setImageResource(mCheckedOptions.contains(mItems[position]) ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);
			
			return v;
		}
		
	}

}
