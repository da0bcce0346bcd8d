/*
 * Shows one alert's date, time and content, which are passed in as fragment arguments, and falls
 * back to placeholder text when no arguments exist. newInstance formats every string up front, so
 * onCreateView only copies them into views. The back button tells AlertActivity to show page 0.
 */
package com.gallatec.taiwansuperweather;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallatec.taiwansuperweather.app.Alert;
import com.gallatec.taiwansuperweather.app.BaseFragment;

import java.util.Locale;

/**
 * fragment for alert detail
 * {@link AlertActivity}
 */
public class AlertDetailFragment extends BaseFragment {

    public static AlertDetailFragment newInstance(Alert alert) {
        AlertDetailFragment instance = new AlertDetailFragment();
        Bundle bundle = new Bundle();
        // Date and time are stored already formatted with their labels, so no Alert object needs
        // to be kept in the bundle.
        bundle.putString("date", String.format(Locale.TAIWAN, "日期    %s", alert.date));
        bundle.putString("time", String.format(Locale.TAIWAN, "時間    %s", alert.time));
        // The area is appended after a blank line only when the alert has a non-empty area. A null
        // or empty area leaves the content unchanged.
        if (TextUtils.isEmpty(alert.area))
            bundle.putString("content", alert.content);
        else
            bundle.putString("content", String.format(Locale.TAIWAN, "%s\n\n地區:%s", alert.content, alert.area));
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alert, null);

        // A missing or empty arguments bundle, as with a fragment created without newInstance,
        // puts the placeholder text in all three fields.
        if(getArguments() != null && getArguments().size() > 0)
        {
            //show alert
            ((TextView) view.findViewById(R.id.date)).setText(getArguments().getString("date"));
            ((TextView) view.findViewById(R.id.time)).setText(getArguments().getString("time"));
            ((TextView) view.findViewById(R.id.text)).setText(getArguments().getString("content"));
        }else {
            //show blank page
            ((TextView) view.findViewById(R.id.date)).setText("無資料");
            ((TextView) view.findViewById(R.id.time)).setText("無資料");
            ((TextView) view.findViewById(R.id.text)).setText("無資料");
        }

        // Page 0 is the page before the alert pages. AlertListFragment numbers those pages from 1.
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AlertActivity) getActivity()).selectPage(0);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
