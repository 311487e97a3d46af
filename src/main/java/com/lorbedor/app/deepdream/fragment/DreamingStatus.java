/*
 * Fragment for the dreaming status screen: it sets the host's action bar title and inflates its
 * layout.
 */
package com.lorbedor.app.deepdream.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorbedor.app.deepdream.R;

 public class DreamingStatus extends Fragment {

    // Debugging
    private static final String TAG = DreamingStatus.class.getSimpleName();

    public DreamingStatus() {
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // The cast needs the host to be an AppCompatActivity; any other activity throws
        // ClassCastException here.
        AppCompatActivity mActivity = (AppCompatActivity) getActivity();
        mActivity.getSupportActionBar().setTitle("Dreaming Status");

        rootView = inflater.inflate(R.layout.fragment_dreaming_status, container, false);
        return rootView;
    }
 }
