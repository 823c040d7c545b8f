/*
 * Lets the user choose which data value is stored under a given preference key. The constructor
 * takes the key and the current value. onCreate builds the choices as Items, each pairing a stored
 * string with its display title: twenty base entries, four more when the Bluetooth sensor package
 * is enabled and eight more when the laps package is enabled. Tapping a row saves that row's
 * string under the key through Preferences.setValue and cancels the dialog. The adapter highlights
 * the row matching the current value, and onCreate scrolls to that row.
 */
package org.ralverex.sportygo.wear.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.general.Preferences;

public class DataValueSelection extends Dialog {
    private DataValueAdapter mAdapter;
    private ListView mListView = null;
    private final ArrayList<Item> mItems = new ArrayList<>();
    /**
     * Must not be null, because both onCreate and the adapter call equals on it; it is replaced by
     * the tapped item's pref.
     */
    private String mValue = null;
    /**
     * Preference key under which the chosen item's pref string is saved.
     */
    private final String mPref;

    DataValueSelection(Activity activity, String pref, String value) {
        super(activity);
        mPref = pref;
        mValue = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.datavalue_selection);
        setCancelable(true);

        // The order of these additions is the order of the rows, and each Item resolves both of
        // its strings from resources as it is built.
        mItems.add(new Item(R.string.pref_data_activetime, R.string.title_data_activetime));
        mItems.add(new Item(R.string.pref_data_altitude, R.string.title_data_altitude));
        mItems.add(new Item(R.string.pref_data_runcadence, R.string.title_data_runcadence));
        mItems.add(new Item(R.string.pref_data_wheelcadence, R.string.title_data_wheelcadence));
        mItems.add(new Item(R.string.pref_data_crankcadence, R.string.title_data_crankcadence));
        mItems.add(new Item(R.string.pref_data_calories, R.string.title_data_calories));
        mItems.add(new Item(R.string.pref_data_distance, R.string.title_data_distance));
        mItems.add(new Item(R.string.pref_data_elevation, R.string.title_data_elevation));
        mItems.add(new Item(R.string.pref_data_hr, R.string.title_data_hr));
        mItems.add(new Item(R.string.pref_data_max_hr, R.string.title_data_max_hr));
        mItems.add(new Item(R.string.pref_data_hr_ranged, R.string.title_data_hr_ranged));
        mItems.add(new Item(R.string.pref_data_hr_rel, R.string.title_data_hr_rel));
        mItems.add(new Item(R.string.pref_data_avg_hr, R.string.title_data_avg_hr));
        mItems.add(new Item(R.string.pref_data_overalltime, R.string.title_data_overalltime));
        mItems.add(new Item(R.string.pref_data_pace, R.string.title_data_pace));
        mItems.add(new Item(R.string.pref_data_avg_pace, R.string.title_data_avg_pace));
        mItems.add(new Item(R.string.pref_data_power, R.string.title_data_power));
        mItems.add(new Item(R.string.pref_data_avg_power, R.string.title_data_avg_power));
        mItems.add(new Item(R.string.pref_data_speed, R.string.title_data_speed));
        mItems.add(new Item(R.string.pref_data_avg_speed, R.string.title_data_avg_speed));

        // Items from a disabled package are left out, so a stored value from such a package
        // matches no row and nothing is selected.
        if(Preferences.packageEnabled("org.ralverex.sportygo.wear.bluetooth_sensor_package")){
            mItems.add(new Item(R.string.pref_data_form_power, R.string.title_data_form_power));
            mItems.add(new Item(R.string.pref_data_ground_time, R.string.title_data_ground_time));
            mItems.add(new Item(R.string.pref_data_vertical_oscillation, R.string.title_data_vertical_oscillation));
            mItems.add(new Item(R.string.pref_data_spring_stiffness, R.string.title_data_spring_stiffness));
        }

        if(Preferences.packageEnabled("org.ralverex.sportygo.wear.laps_package")){
            mItems.add(new Item(R.string.pref_data_recent_lap, R.string.title_data_recent_lap));
            mItems.add(new Item(R.string.pref_data_recent_lap_pace, R.string.title_data_recent_lap_pace));
            mItems.add(new Item(R.string.pref_data_recent_lap_hr, R.string.title_data_recent_lap_hr));
            mItems.add(new Item(R.string.pref_data_recent_lap_power, R.string.title_data_recent_lap_power));
            mItems.add(new Item(R.string.pref_data_current_lap, R.string.title_data_current_lap));
            mItems.add(new Item(R.string.pref_data_current_lap_pace, R.string.title_data_current_lap_pace));
            mItems.add(new Item(R.string.pref_data_current_lap_hr, R.string.title_data_current_lap_hr));
            mItems.add(new Item(R.string.pref_data_current_lap_power, R.string.title_data_current_lap_power));
        }

        mAdapter = new DataValueAdapter(getContext(), mItems);
        mListView =  findViewById(R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            // Returns the Item at the tapped position from the adapter backed by mItems.
            Item item = (Item) mListView.getItemAtPosition(position);
            mValue = item.pref;
            // The redraw moves the highlight to the new choice before the value is saved and the
            // dialog closes.
            mAdapter.notifyDataSetChanged();
            Preferences.setValue(getContext(),mPref, mValue);

            // The dialog closes by cancel rather than by dismiss.
            cancel();
        });

        // The first item whose pref equals the current value is found, and its index is used to
        // scroll the list to that item.
        for(Item item : mItems) {
            if(mValue.equals(item.pref)) {
                mListView.setSelection(mItems.indexOf(item));
                break;
            }
        }
    }

    /**
     * Declared as an inner class so the constructor can call getContext of the enclosing dialog.
     */
    class Item {
        String title = "";
        String pref = "";

        Item(int prefId, int titleId){
            this.pref = getContext().getString(prefId);
            this.title = getContext().getString(titleId);
        }
    }

    /**
     * Declared as an inner class so getView can read the dialog's current mValue when
     * highlighting.
     */
    class DataValueAdapter extends ArrayAdapter<Item> {
        private final Context mContext;
        private final List<Item> mItems;
        private final int mPadding;

        DataValueAdapter(Context context, ArrayList<Item> list) {
            super(context, 0,list);
            mContext = context;
            mItems = list;
            Resources res = context.getResources();
            mPadding = (res.getConfiguration().isScreenRound() ?
                    (int)(res.getDisplayMetrics().widthPixels*0.1) : 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // All rows share one layout, so a recycled convertView is reused as it is.
            View rowView = (convertView==null ? inflater.inflate(R.layout.datavalue_item, parent, false) : convertView);

            Item item = mItems.get(position);
            TextView text = rowView.findViewById(R.id.text1);
            if(text!=null) { text.setText(item.title); }

            // An explicit 0 is needed for rows that are not selected, because a recycled row would
            // otherwise keep the highlight it had before.
            rowView.setBackgroundColor(mValue.equals(item.pref) ?mContext.getColor(R.color.datavalueSelected) : 0);

            if(mPadding>0) {
                boolean first = (position==0);
                boolean last = (position + 1 == mItems.size());
                // Sides are always padded, the first row gets top padding and the last gets bottom
                // padding; for example, a 360 px round screen gives 36 px.
                rowView.setPadding(mPadding, (first ? mPadding : 0), mPadding, (last ? mPadding : 0));
            }

            return rowView;
        }
    }

}
