package com.gallatec.taiwansuperweather.app;

import androidx.fragment.app.Fragment;

/**
 * Base for the app's fragments (settings pages, alert pages, channel and article lists).
 */
public class BaseFragment extends Fragment {
}
