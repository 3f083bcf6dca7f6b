package at.ralnelio.aerzteguide.emergency;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.ralnelio.aerzteguide.App;
import at.ralnelio.aerzteguide.BaseFragment;
import at.ralnelio.aerzteguide.MainActivity;
import at.ralnelio.aerzteguide.R;
import at.ralnelio.aerzteguide.support.TrackingSupport;
import at.ralnelio.aerzteguide.support.Util;

import java.util.ArrayList;

public class EmergencyFragment extends BaseFragment {

    private static final String TAG = "EmergencyFragment";

    /**
     * Built with double-brace initialisation. Its order sets the list order, and each entry's
     * number holds either a phone number or a URL.
     */
    private static final ArrayList<NumberInfo> NUMBERS = new ArrayList<NumberInfo>() {{
        add(new NumberInfo("Gesundheitstelefon", "1450"));
        add(new NumberInfo("Zahnärztlicher Notdienst", "0316 818 111"));
        add(new NumberInfo("Zahnambulatorium im LKH", "0316 385 132 80"));
        add(new NumberInfo("Apotheken Notruf", "14 55"));
        add(new NumberInfo("Vergiftungszentrale", "01 406 43 43"));
        add(new NumberInfo("Alpinnotruf", "140"));
        add(new NumberInfo("Kinder- und Jugendärztlicher Notdienst", "http://www.kijno.at/"));
    }};

    /**
     * The cast in onAttach throws ClassCastException unless the host is a MainActivity.
     */
    private MainActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emergency, container, false);
        ListView listView = (ListView) view.findViewById(R.id.listview);
        listView.setAdapter(new NumbersAdapter());
        // Row clicks index NUMBERS by position directly. This holds because the list has no header
        // rows and getCount equals the list size.
        listView.setOnItemClickListener(mItemClickListener);

        // The three buttons share one listener, which reads the target from each view's tag. The
        // tag must be a String; a missing tag throws NullPointerException at startsWith.
        view.findViewById(R.id.bt_fire_department).setOnClickListener(mCallNumberClickListener);
        view.findViewById(R.id.bt_police).setOnClickListener(mCallNumberClickListener);
        view.findViewById(R.id.bt_ambulance).setOnClickListener(mCallNumberClickListener);

        // Fonts come from static Typeface fields on App and are applied by view id.
        Util.applyCustomFont(App.sRobotoSlabLight, view, R.id.main_title);
        Util.applyCustomFont(App.sSourceSansProRegular, view, R.id.lbl_fire_department, R.id.lbl_police, R.id.lbl_ambulance);
        Util.applyCustomFont(App.sSourceSansProBold, view, R.id.lbl_fire_department2, R.id.lbl_police2, R.id.lbl_ambulance2);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen is tracked each time.
        TrackingSupport.trackPage("emergency");
    }

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Uses the same URL prefix test as the adapter, so a row labelled "Website" opens a
            // browser rather than the dialler.
            String number = NUMBERS.get(position).number;
            if (number.startsWith("http://") || number.startsWith("https://"))
                mActivity.launchWebsite(number);
            else
                mActivity.callPhoneNumber(number);
        }
    };

    private View.OnClickListener mCallNumberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String number = (String) v.getTag();
            if (number.startsWith("http://") || number.startsWith("https://"))
                mActivity.launchWebsite(number);
            else
                mActivity.callPhoneNumber(number);
        }
    };

    @Override
    public boolean isSubFragment() {
        return false;
    }

    @Override
    public boolean backToSearch() {
        return true;
    }

    /**
     * Plain holder pairing a label with a phone number or URL.
     */
    private static class NumberInfo {
        public String name;
        public String number;

        public NumberInfo(String name, String number) {
            this.name = name;
            this.number = number;
        }
    }

    private class NumbersAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return NUMBERS.size();
        }

        @Override
        public Object getItem(int position) {
            return NUMBERS.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id because the list never changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Fonts are set only when a row is inflated; recycled rows already carry them.
            if (convertView == null) {
                convertView = mActivity.getLayoutInflater().inflate(R.layout.item_list_emergency_number,
                        parent, false);
                Util.applyCustomFont(App.sSourceSansProBold, convertView, R.id.bt_call);
                Util.applyCustomFont(App.sSourceSansProRegular, convertView, R.id.title, R.id.number);
            }
            NumberInfo info = NUMBERS.get(position);
            ((TextView) convertView.findViewById(R.id.title)).setText(info.name);
            // Visibility of the number and the button text are set in both branches, because a
            // recycled convertView may come from a row of the other kind.
            if (info.number.startsWith("http://") || info.number.startsWith("https://")) {
                convertView.findViewById(R.id.number).setVisibility(View.GONE);
                ((TextView) convertView.findViewById(R.id.bt_call)).setText("Website");
                ((TextView) convertView.findViewById(R.id.bt_call)).setCompoundDrawables(null, null, null, null);
            } else {
                convertView.findViewById(R.id.number).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.number)).setText(info.number);
                ((TextView) convertView.findViewById(R.id.bt_call)).setText("anrufen");
            }
            return convertView;
        }
    }

}
