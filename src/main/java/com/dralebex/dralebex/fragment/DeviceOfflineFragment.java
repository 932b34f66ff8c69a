/*
 * Shows an offline notice whose text comes from the "info" fragment argument, falling back to the
 * default offline string, through a view binding that is dropped when the view is destroyed.
 */
package com.dralebex.dralebex.fragment;

import com.dralebex.dralebex.R;

import app.ui.binding.DeviceOfflineBinding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class DeviceOfflineFragment extends Fragment {

    private DeviceOfflineBinding mBinding;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState
    ) {

        mBinding = DeviceOfflineBinding.inflate(inflater, container, false);

        // requireArguments throws if the fragment was created without an arguments bundle; only a
        // missing "info" key falls back to the default string.
        String info = requireArguments().getString("info", getString(R.string.device_offline_info));
        mBinding.infoText.setText(info);
        return mBinding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding keeps the fragment from holding the old view tree after its view is
        // gone.
        mBinding = null;
    }
}
