/*
 * Lets the user choose the temperature and wind-speed units and stores each choice as an integer
 * code in the shared config. Radio button ids map to codes: degree_c and degree_f to 0 and 1;
 * speed_ms, speed_kmh, speed_kn and speed_mph to 0 to 3. onResume maps the stored codes back to
 * buttons.
 */
package com.gallatec.taiwansuperweather;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.gallatec.taiwansuperweather.app.BaseFragment;
import com.gallatec.taiwansuperweather.app.GlobalVariable;

public class UnitFragment extends BaseFragment {

    private RadioGroup temperatureGroup;
    private RadioGroup speedGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_unit, null);

        temperatureGroup = (RadioGroup) root.findViewById(R.id.group1);
        // Writes go straight to the config on every change; the code order must match the reverse
        // mapping in onResume.
        temperatureGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.degree_c:
                        GlobalVariable.getConfigStore().temperatureUnit = 0;
                        break;

                    case R.id.degree_f:
                        GlobalVariable.getConfigStore().temperatureUnit = 1;
                        break;
                }
            }
        });

        speedGroup = (RadioGroup) root.findViewById(R.id.group2);
        speedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.speed_ms:
                        GlobalVariable.getConfigStore().windSpeedUnit = 0;
                        break;

                    case R.id.speed_kmh:
                        GlobalVariable.getConfigStore().windSpeedUnit = 1;
                        break;

                    case R.id.speed_kn:
                        GlobalVariable.getConfigStore().windSpeedUnit = 2;
                        break;

                    case R.id.speed_mph:
                        GlobalVariable.getConfigStore().windSpeedUnit = 3;
                        break;
                }
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listeners are already attached, so each check runs them and writes the same code
        // back. A code outside the cases leaves the group's selection as it was.
        switch(GlobalVariable.getConfigStore().temperatureUnit) {
            case 0:
                temperatureGroup.check(R.id.degree_c);
                break;

            case 1:
                temperatureGroup.check(R.id.degree_f);
                break;
        }

        switch(GlobalVariable.getConfigStore().windSpeedUnit) {
            case 0:
                speedGroup.check(R.id.speed_ms);
                break;

            case 1:
                speedGroup.check(R.id.speed_kmh);
                break;

            case 2:
                speedGroup.check(R.id.speed_kn);
                break;

            case 3:
                speedGroup.check(R.id.speed_mph);
                break;
        }
    }
}
