/*
 * Shows an array of alerts, passed as fragment arguments, in a list whose rows carry time, title
 * and an unread marker. onCreateView recovers a typed Alert array from the bundle before handing
 * it to the inner adapter. If any element is not an Alert, it shows an error toast instead of the
 * list. Tapping a row asks AlertActivity to show the page numbered one past the row's position.
 */
package com.gallatec.taiwansuperweather;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatec.taiwansuperweather.app.Alert;
import com.gallatec.taiwansuperweather.app.BaseFragment;

import java.util.Locale;

/**
 * fragment for alert list
 * used in {@link AlertActivity}
 */
public class AlertListFragment extends BaseFragment {

    /**
     * The array is kept in the arguments, so the system can recreate the fragment with the same
     * alerts.
     */
    public static AlertListFragment newInstance(Alert[] alerts) {
        AlertListFragment instance = new AlertListFragment();
        Bundle args = new Bundle();
        args.putParcelableArray("alerts", alerts);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alert_list, null);

        //show list
        if (getArguments() != null)
        {
            // Once the bundle has been parceled, the returned array is a plain Parcelable[] even
            // though it holds Alert objects, so a direct cast to Alert[] would fail. The
            // element-by-element copy below handles that case.
            Parcelable[] parcelables = getArguments().getParcelableArray("alerts");
            if (parcelables != null){
                // Stays true unless an element of another type is found. A null element also fails
                // instanceof and counts as not an alert.
                boolean isAlert = true;
                Alert[] alerts;

                if (parcelables instanceof Alert[])
                    alerts = (Alert[]) parcelables;
                else {
                    int length = parcelables.length;
                    alerts = new Alert[length];
                    for (int index = 0 ; index < length ; index++){
                        if (parcelables[index] instanceof Alert)
                            alerts[index] = (Alert) parcelables[index];
                        else {
                            isAlert = false;
                            break;
                        }
                    }
                }
                // A single wrong element leaves the list without an adapter, so only the error
                // toast appears.
                if (isAlert){
                    ListView listView = (ListView) view.findViewById(R.id.list);
                    listView.setAdapter(new AlertAdapter(getActivity(), alerts));
                }else
                    Toast.makeText(getActivity(), "噢喔！有東西出錯了...", Toast.LENGTH_SHORT).show();
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Adapter over a fixed array. A null array gives an empty list.
     */
    private class AlertAdapter extends BaseAdapter{
        private Alert[] alerts;
        private LayoutInflater inflater;

        public AlertAdapter(Context context, Alert[] alerts) {
            this.alerts = alerts;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return alerts == null ? 0 : alerts.length;
        }

        @Override
        public Object getItem(int i) {
            return alerts[i];
        }

        /**
         * The alert's serial serves as the row id.
         */
        @Override
        public long getItemId(int i) {
            return alerts[i].serial;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // The click listener is attached once per inflated row. Because rows are recycled, it
            // reads the position from the tag set on every bind below instead of capturing i.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_alert_list, parent, false);
                // Pages are numbered from position plus one, so the first alert, at position 0,
                // opens page 1. Page 0 is the page that the detail fragment's back button returns
                // to.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((AlertActivity) getActivity()).selectPage((int) view.getTag() + 1);
                    }
                });
            }
            // The tag must be refreshed on every bind, so that a recycled row reports its current
            // position and not the one it was first inflated for.
            convertView.setTag(i);
            //set new icon visibility
            convertView.findViewById(R.id.indicator).setVisibility(alerts[i].notified? View.INVISIBLE : View.VISIBLE);
            //set time and title
            ((TextView) convertView.findViewById(R.id.time)).setText(String.format(Locale.TAIWAN,"%s %s", alerts[i].date, alerts[i].time));
            ((TextView) convertView.findViewById(R.id.title)).setText(alerts[i].title);
            // The indicator stays visible until the alert has been notified. INVISIBLE, rather
            // than GONE, keeps the row layout the same either way.
            return convertView;
        }
    }
}
