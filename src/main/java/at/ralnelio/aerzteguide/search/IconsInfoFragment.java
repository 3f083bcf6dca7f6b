package at.ralnelio.aerzteguide.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.ralnelio.aerzteguide.App;
import at.ralnelio.aerzteguide.MainActivity;
import at.ralnelio.aerzteguide.R;
import at.ralnelio.aerzteguide.model.Doctor;
import at.ralnelio.aerzteguide.support.Util;

/**
 * Shows a dialog that lists one doctor's feature codes, each with a bitmap and a label, plus an
 * "otv" row when the doctor has an online reservation. newInstance fills the code array,
 * onCreateDialog decodes the matching bitmaps into a parallel array, and IconAdapter reads both by
 * position. Only the codes are saved across recreation; the bitmaps are decoded again.
 */
public class IconsInfoFragment extends DialogFragment {
	
	private IconAdapter mIconAdapter;
	private MainActivity mMain;
	private String[] mIcons = new String[]{};
	private Bitmap[] mIconBitmaps = new Bitmap[]{};
	
	public static IconsInfoFragment newInstance(Doctor doctor) {
		IconsInfoFragment f = new IconsInfoFragment();

		// A doctor with no code array gives an empty list, and then no "otv" row is added even
		// with an online reservation.
		if (doctor.getIcons() != null) {
			boolean onlineReservation = doctor.getOnlineReservation() != null;
			// For example, three codes plus an online reservation give arrays of length 4, with
			// "otv" at index 3.
			f.mIcons = new String[doctor.getIcons().length + (onlineReservation ? 1 : 0)];
			f.mIconBitmaps = new Bitmap[doctor.getIcons().length + (onlineReservation ? 1 : 0)];

			System.arraycopy(doctor.getIcons(), 0, f.mIcons, 0, doctor.getIcons().length);
			
			if (onlineReservation) {
				f.mIcons[doctor.getIcons().length] = "otv";
			}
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
		
		// A recreated dialog gets the doctor's codes back from the saved state.
		if (savedInstanceState != null) {
			mIcons = savedInstanceState.getStringArray("icons");
			// The bitmap array is resized to match the restored codes before the decode loop fills
			// it.
			mIconBitmaps = new Bitmap[mIcons.length];
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at half width and half height, a quarter of the pixels.
		options.inSampleSize = 2;
		
		for (int i = 0; i < mIcons.length; i++) {
			resId = Util.getDrawableResourceId(mMain, "ic_icon_" + mIcons[i].toLowerCase());
			
			// A code without a matching drawable gets the unknown image, so every row has a
			// bitmap.
			if (resId != 0) {
				mIconBitmaps[i] = BitmapFactory.decodeResource(mMain.getResources(), resId, options);
			} else {
				mIconBitmaps[i] = BitmapFactory.decodeResource(mMain.getResources(), R.drawable.ic_icon_unknown, options);
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_icons_info, null);
		ListView listView = (ListView)v.findViewById(R.id.listview);
		mIconAdapter = new IconAdapter();
		listView.setAdapter(mIconAdapter);
		
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(v)
		// Add action buttons
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	IconsInfoFragment.this.dismiss();
            }
        });      
		
		return builder.create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray("icons", mIcons);
	}
	
	/**
	 * Serves mIcons as rows, pairing mIconBitmaps[position] with a label looked up by the
	 * lower-cased code, or the raw code when no string resource exists.
	 */
	public class IconAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mIcons.length;
		}

		@Override
		public Object getItem(int position) {
			return mIcons[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			
			if (convertView != null) {
				v = convertView;
			} else {
				v = mMain.getLayoutInflater().inflate(R.layout.item_icons_info, parent, false);
				// The font is set only right after inflation, since recycled rows keep it.
				Util.applyCustomFont(App.sSourceSansProRegular, v, R.id.label);
			}
			
			ImageView imageView = (ImageView)v.findViewById(R.id.icon);
			TextView textView = (TextView)v.findViewById(R.id.label);
			
			int resId = Util.getStringResourceId(mMain, "label_icon_" + mIcons[position].toLowerCase());

			imageView.setImageBitmap(mIconBitmaps[position]);

			if (resId == 0) {
				textView.setText(mIcons[position]);
			} else {
				textView.setText(resId);
			}
			
			return v;
		}
		
	}

}
