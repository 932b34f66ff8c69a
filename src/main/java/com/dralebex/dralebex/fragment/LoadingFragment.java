/*
 * Shows the fragment_loading layout, passed through the Fragment layout constructor, with no other
 * behaviour.
 */
package com.dralebex.dralebex.fragment;

import androidx.fragment.app.Fragment;

import com.dralebex.dralebex.R;

public class LoadingFragment extends Fragment {
    public LoadingFragment() {
        super(R.layout.fragment_loading);
    }
}
