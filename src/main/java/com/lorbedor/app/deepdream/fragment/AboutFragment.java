/*
 * Fragment that only inflates the static about layout and returns it as its view.
 */
package com.lorbedor.app.deepdream.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorbedor.app.deepdream.R;

public class AboutFragment extends Fragment {

    // Debugging
    private static final String TAG = AboutFragment.class.getSimpleName();

    /**
     * The system recreates fragments through a public no-argument constructor.
     */
    public AboutFragment() {
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        return rootView;
    }
}
