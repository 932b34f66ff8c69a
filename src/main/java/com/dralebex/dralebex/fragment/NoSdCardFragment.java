package com.dralebex.dralebex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dralebex.dralebex.R;

/**
 * Shown by the storage screens when the device reports no SD card.
 */
public class NoSdCardFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_sd_card, container, false);
    }
}
