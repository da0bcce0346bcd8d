/*
 * Shows and edits the notification schedule: an on/off toggle, a start and end time, and a start
 * and end location, all written straight into the shared config object from
 * GlobalVariable.getConfigStore(). onCreateView finds the views and attaches the time and location
 * pickers. onResume restores the toggle, attaches its listener, and then fills in the labels. Each
 * picker callback stores its value first and then refreshes its label through setTimeText or
 * setLocationText. Without any townships the feature is forced off and a notice is shown instead
 * of the panel.
 */
package com.gallatec.taiwansuperweather;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.transition.TransitionManager;

import com.gallatec.taiwansuperweather.app.BaseFragment;
import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.TownshipWithWeather;
import com.gallatec.taiwansuperweather.app.WidgetSettings;
import com.gallatec.taiwansuperweather.widget.RobotoTextView;

import java.util.Locale;

public class NotifyFragment extends BaseFragment {

    private RadioGroup notifyToggle;
    private ViewGroup bottomPanel;
    private RobotoTextView startTimeView;
    private RobotoTextView endTimeView;
    private RobotoTextView startLocationView;
    private RobotoTextView endLocationView;
    private RobotoTextView noFunctionView;

    /**
     * Config object fetched once in onCreateView and mutated in place by every picker; hour or
     * minute -1 and an empty county or township mark a value as unset.
     */
    private WidgetSettings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_notify, null);

        settings = GlobalVariable.getConfigStore();

        notifyToggle = (RadioGroup) root.findViewById(R.id.group1);

        bottomPanel = (ViewGroup) root.findViewById(R.id.bottom_panel);
        startTimeView = (RobotoTextView) bottomPanel.findViewById(R.id.time1);
        endTimeView = (RobotoTextView) bottomPanel.findViewById(R.id.time2);
        startLocationView = (RobotoTextView) bottomPanel.findViewById(R.id.location1);
        endLocationView = (RobotoTextView) bottomPanel.findViewById(R.id.location2);
        noFunctionView = (RobotoTextView) root.findViewById(R.id.no_function);

        // Anchors the panel's pivot for scaling and rotation at its top edge.
        bottomPanel.setPivotY(0);

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens at 00:00 with is24HourView false unless a stored time replaces it below. A
                // confirmed pick stores hour1/minute1 and refreshes the label from those fields.
                TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        settings.hour1 = hourOfDay;
                        settings.minute1 = minute;
                        setTimeText(startTimeView, settings.hour1, settings.minute1);
                    }
                }, 0, 0, false);

                // Preloads the dialog only when both parts are stored; after a clear both are -1,
                // so the dialog starts at 00:00.
                if(settings.hour1 >= 0 && settings.minute1 >= 0) {
                    dialog.updateTime(settings.hour1, settings.minute1);
                }
                // The neutral button writes -1 to both fields, which is the marker that this check
                // and setTimeText treat as unset.
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "清除時間", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    settings.hour1 = -1;
                    settings.minute1 = -1;
                    setTimeText(startTimeView, settings.hour1, settings.minute1);
                    }
                });

                dialog.show();
            }
        });

        // Same flow as the start time, but it reads and writes hour2/minute2 and updates
        // endTimeView.
        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        settings.hour2 = hourOfDay;
                        settings.minute2 = minute;
                        setTimeText(endTimeView, settings.hour2, settings.minute2);
                    }
                }, 0, 0, false);

                if(settings.hour2 >= 0 && settings.minute2 >= 0) {
                    dialog.updateTime(settings.hour2, settings.minute2);
                }
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "清除時間", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.hour2 = -1;
                        settings.minute2 = -1;
                        setTimeText(endTimeView, settings.hour2, settings.minute2);
                    }
                });

                dialog.show();
            }
        });

        startLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row 0 is the clear entry, so rows are shifted by one against
                // GlobalVariable.townships. The list is rebuilt on every click, so it always
                // matches the current townships.
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice);
                arrayAdapter.add("清除地點");
                for(TownshipWithWeather township : GlobalVariable.townships) {
                    arrayAdapter.add(township.description);
                }

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Row 0 clears with empty strings; any other row maps back one index, e.g.
                        // which 3 selects townships.get(2).
                        if(which == 0) {
                            settings.county1 = "";
                            settings.township1 = "";
                        } else {
                            TownshipWithWeather township = GlobalVariable.townships.get(which - 1);
                            settings.county1 = township.county;
                            settings.township1 = township.township;
                        }

                        setLocationText(startLocationView, settings.county1, settings.township1);
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setAdapter(arrayAdapter, listener);
                builder.show();
            }
        });

        // Mirrors the start location picker, but stores county2/township2 and updates
        // endLocationView.
        endLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice);
                arrayAdapter.add("清除地點");
                for(TownshipWithWeather township : GlobalVariable.townships) {
                    arrayAdapter.add(township.description);
                }

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0) {
                            settings.county2 = "";
                            settings.township2 = "";
                        } else {
                            TownshipWithWeather township = GlobalVariable.townships.get(which - 1);
                            settings.county2 = township.county;
                            settings.township2 = township.township;
                        }

                        setLocationText(endLocationView, settings.county2, settings.township2);
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setAdapter(arrayAdapter, listener);
                builder.show();
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toggle is restored before its listener is attached, so this check does not run the
        // listener or start a transition.
        WidgetSettings config = GlobalVariable.getConfigStore();
        notifyToggle.check(config.enabled ? R.id.on : R.id.off);
        notifyToggle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Animates the visibility change of bottomPanel that follows.
                TransitionManager.beginDelayedTransition(bottomPanel);

                switch (checkedId) {
                    case R.id.on:
                        // notifications need at least one saved location
                        if(GlobalVariable.townships.size() > 0) {
                            settings.enabled = true;
                            bottomPanel.setVisibility(View.VISIBLE);
                        } else {
                            // Reverting to off runs this listener again with R.id.off, which
                            // clears enabled and hides the panel.
                            notifyToggle.check(R.id.off);
                        }
                        break;

                    case R.id.off:
                        settings.enabled = false;
                        // INVISIBLE rather than GONE keeps the panel's layout space, so the views
                        // around it do not shift.
                        bottomPanel.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        });

        // The listener is attached by now, so check(R.id.off) runs it too: it writes enabled false
        // again and hides the panel with a transition.
        if(GlobalVariable.townships.size() == 0) {
            settings.enabled = false;
            notifyToggle.check(R.id.off);

            noFunctionView.setVisibility(View.VISIBLE);
            bottomPanel.setVisibility(View.INVISIBLE);
        } else {
            noFunctionView.setVisibility(View.INVISIBLE);

            setTimeText(startTimeView, settings.hour1, settings.minute1);
            setTimeText(endTimeView, settings.hour2, settings.minute2);
            setLocationText(startLocationView, settings.county1, settings.township1);
            setLocationText(endLocationView, settings.county2, settings.township2);

            // Labels are refreshed from the stored values before the panel is shown, so the panel
            // never appears with stale text.
            bottomPanel.setVisibility(settings.enabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Any negative part shows the unset text. Otherwise both parts are zero-padded, e.g. hour 7
     * and minute 5 give 07:05 after the prefix.
     */
    private void setTimeText(RobotoTextView textView, int hour, int minute) {
        if(hour >= 0 && minute >= 0) {
            textView.setText(String.format(Locale.TAIWAN, "時間 %02d:%02d", hour, minute));
        } else {
            textView.setText("時間 尚未設定");
        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either empty field shows the unset text.
     * Otherwise county and township are joined with no separator.
     */
    private void setLocationText(RobotoTextView textView, String city, String district) {
        if(TextUtils.isEmpty(city) || TextUtils.isEmpty(district)) {
            textView.setText("地點 尚未設定");
        } else {
            textView.setText(String.format(Locale.TAIWAN, "地點 %s%s", city, district));
        }
    }
}
