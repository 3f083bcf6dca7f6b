package at.ralnelio.aerzteguide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;

import at.ralnelio.aerzteguide.model.Doctor;
import at.ralnelio.aerzteguide.search.IconsInfoFragment;

/**
 * Base of every screen fragment: sets the action bar's buttons on resume and shows the shared
 * info dialogs.
 */
public class BaseFragment extends Fragment {

    /**
     * true makes back act like the search button (see MainActivity.onBackPressed).
     */
    public boolean backToSearch() {
        return false;
    }

    /**
     * Sub screens show the back button; top-level screens override this with false.
     */
    public boolean isSubFragment() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateMenu();
    }

    /**
     * Back is visible only on sub screens; the map/list toggle is hidden.
     */
    public void updateMenu() {
        Activity activity = getActivity();
        activity.findViewById(R.id.ab_back).setVisibility(isSubFragment() ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.ab_maplist_toggle).setVisibility(View.GONE);
    }

    /**
     * Explains the open / will open / closed / unknown states.
     */
    protected void showStateInfoDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle("Öffnungsstatus")
                .setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_state_info, null))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    protected void showIconInfoDialog(Doctor doctor) {
        IconsInfoFragment.newInstance(doctor).show(getFragmentManager(), "iconsinfo");
    }
}
