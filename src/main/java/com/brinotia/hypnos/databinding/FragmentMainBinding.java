/*
 * Wraps the root view inflated from fragment_main, so a fragment gets its layout through one
 * static call.
 */
package com.brinotia.hypnos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinotia.hypnos.R;

/**
 * View binding of fragment_main.xml: the pull-to-refresh layout around the template grid.
 */
public class FragmentMainBinding {
    private final View rootView;

    private FragmentMainBinding(View rootView) {
        this.rootView = rootView;
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * When attachToParent is true, LayoutInflater returns the parent, so getRoot gives the parent
     * rather than the new layout.
     */
    public static FragmentMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FragmentMainBinding(inflater.inflate(R.layout.fragment_main, parent, attachToParent));
    }
}
