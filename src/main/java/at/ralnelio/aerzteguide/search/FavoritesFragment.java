/*
 * Lists the favorite doctors from the database in a cursor-backed list with an ad banner. onResume
 * re-queries the favorites sorted by last name, so the list is fresh whenever the screen returns,
 * and onDestroy releases the cursor and the banner. Each row shows state, name, address, the first
 * media preview, one small image per feature code and a distance. Tapping a row opens the
 * favorite, tapping the state or code strip opens info dialogs, and a long press offers a popup
 * that toggles the favorite flag and reloads.
 */
package at.ralnelio.aerzteguide.search;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import at.ralnelio.aerzteguide.App;
import at.ralnelio.aerzteguide.BaseFragment;
import at.ralnelio.aerzteguide.MainActivity;
import at.ralnelio.aerzteguide.R;
import at.ralnelio.aerzteguide.model.Doctor;
import at.ralnelio.aerzteguide.model.MediaElement;
import at.ralnelio.aerzteguide.support.TrackingSupport;
import at.ralnelio.aerzteguide.support.Util;

import com.smartadserver.android.library.SASBannerView;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

public class FavoritesFragment extends BaseFragment {

	private MainActivity mActivity;

	private SASBannerView mBannerView;
	private FavoritesListAdapter mFavoritesAdapter;
	private ListView mListView;
	private int mIconWidth;
	private int mIconHeight;

	public FavoritesFragment() {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_favorites, container, false);

		mIconHeight = (int) getResources().getDimension(R.dimen.search_result_icon_height);
		// Code images are square, so the width reuses the height dimension.
		mIconWidth = mIconHeight;

		mListView = (ListView) v.findViewById(R.id.listview);
		// Starts with no cursor; refreshList supplies one in onResume.
		mFavoritesAdapter = new FavoritesListAdapter(mActivity, null, 0);
		mListView.setAdapter(mFavoritesAdapter);
		mListView.setOnItemClickListener(mItemClickListener);
		mListView.setOnItemLongClickListener(mItemLongClickListener);

		mBannerView = (SASBannerView) v.findViewById(R.id.banner);
		Util.initAdBanner(mBannerView, "(ros)");

		Util.applyCustomFont(App.sRobotoSlabLight, v, R.id.main_title);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		TrackingSupport.trackPage("favorites");
		refreshList();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Swapping in null closes the cursor held by the adapter.
		mFavoritesAdapter.changeCursor(null);
		mBannerView.onDestroy();
	}

	private void refreshList() {
		// changeCursor closes the previous cursor, so each refresh leaves only the newest query
		// open.
		mFavoritesAdapter.changeCursor((mActivity.DB.findFavorites("last_name")));

		// Scrolls back to the top of the list after reloading.
		mListView.setSelectionAfterHeaderView();
	}

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int position,
				long id) {
			// The id comes from the cursor's _id column, which CursorAdapter requires, and is
			// taken as the doctor's id.
			mActivity.showFavorite(id);
		}

	};

	private View.OnClickListener mStateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showStateInfoDialog();
		}

	};

	private View.OnClickListener mIconsClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the Doctor set on the code strip in bindView, so the dialog shows that
			// row's doctor.
			Doctor doctor = (Doctor) v.getTag();
			showIconInfoDialog(doctor);
		}

	};

	private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, final long doctorId) {
			PopupMenu popup = new PopupMenu(mActivity, view);
			popup.inflate(R.menu.popup_favorites);

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Whichever menu item is chosen, the doctor is reloaded and its favorite flag
					// flipped; as the list shows only favorites, the row drops out after
					// refreshList re-queries.
					Doctor doctor = mActivity.DB.getDoctor(doctorId);
					doctor.setFavorite(!doctor.isFavorite());
					mActivity.DB.insertOrUpdateDoctor(doctor);
					refreshList();
					return true;
				}

			});

			popup.show();

			return true;
		}
	};

	class FavoritesListAdapter extends CursorAdapter {

		public FavoritesListAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Click listeners are attached once per inflated row; bindView only changes the
			// content of recycled rows.
			View view = mActivity.getLayoutInflater().inflate(R.layout.item_list_result, parent, false);

			View statusView = view.findViewById(R.id.status);
			statusView.setOnClickListener(mStateClickListener);

			View iconView = view.findViewById(R.id.icon_container);
			iconView.setOnClickListener(mIconsClickListener);

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ImageView statusView = (ImageView) view.findViewById(R.id.status);
			TextView nameView= (TextView) view.findViewById(R.id.name);
			TextView addressView = (TextView) view.findViewById(R.id.address);
			TextView distanceView = (TextView) view.findViewById(R.id.distance);
			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			ImageView imageOverlayView = (ImageView) view.findViewById(R.id.image_overlay);
			ViewGroup iconView = (ViewGroup)view.findViewById(R.id.icon_container);

			Doctor doctor = new Doctor(cursor, 1);
			statusView.setImageResource(Doctor.getStateDrawableId(doctor.getState(new Date())));
			nameView.setText(doctor.getAppellation());
			addressView.setText(doctor.getAddress());
			 
			List<MediaElement> mediaElements = doctor.getMediaElements();

			// Only the first media element is previewed; with none, both image views are hidden
			// and take no space.
			if (!mediaElements.isEmpty()) {
				imageView.setVisibility(View.VISIBLE);
				Uri uri = Uri.parse(mediaElements.get(0).getPreviewUrl());
				Picasso.with(getActivity()).load(uri)
					.resize((int)getResources().getDimension(R.dimen.image_in_search_result_list_width), (int)getResources().getDimension(R.dimen.image_in_search_result_list_height)).centerInside().into(imageView);
				if (mediaElements.get(0).isVideo()) {
					imageOverlayView.setVisibility(View.VISIBLE);
				} else {
					imageOverlayView.setVisibility(View.INVISIBLE);
				}
			} else {
				imageView.setVisibility(View.GONE);
				imageOverlayView.setVisibility(View.GONE);
			}

			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(mIconWidth, mIconHeight);

			// Recycled rows still hold the previous doctor's code images, so the strip is emptied
			// before refilling.
			iconView.removeAllViews();
			iconView.setTag(doctor);

			int drawableId;

			for (String icon : doctor.getIcons()) {
				// getIdentifier returns 0 when no drawable named after the lower-cased code
				// exists, which falls back to the unknown image.
				drawableId = getResources().getIdentifier("ic_icon_" + icon.toLowerCase(), "drawable", mActivity.getApplication().getPackageName());

				if (drawableId == 0) {
					drawableId = R.drawable.ic_icon_unknown;
				}

				ImageView imageIcon = new ImageView(mActivity);
				imageIcon.setImageResource(drawableId);
				imageIcon.setPadding(0, 0, (int)getResources().getDimension(R.dimen.info_window_image_on_map_right_padding), 0);
				iconView.addView(imageIcon, layoutParams);
			}

			// A distance of -1 hides the field, as does a denied fine-location permission.
			if (doctor.getDistance() != -1 && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED) {
				distanceView.setVisibility(View.VISIBLE);
				String distance = Util.getReadableDistance(doctor.getDistance());
				distanceView.setText(distance);
			} else {
				distanceView.setVisibility(View.GONE);
			}

			Util.applyCustomFont(App.sSourceSansProBold, view, R.id.name, R.id.distance);
			Util.applyCustomFont(App.sSourceSansProSemiBold, view, R.id.address);			
		}

	}

	@Override
	public boolean isSubFragment() {
		return false;
	}

	@Override
	public boolean backToSearch() {
		return true;
	}

}
