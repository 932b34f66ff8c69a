/*
 * Shows an about screen: on creation it inflates a view binding, sets the title and a version line
 * built from the app's version name, and sends clicks on two views to onClick. The binding lives
 * from onCreate to onDestroy, so initView must run only after it is assigned.
 */
package com.dralebex.dralebex.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import com.dralebex.dralebex.R;

import app.media.AppUtils;
import app.ui.binding.LinearItemBinding;

import rx.RxViews;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    private LinearItemBinding mBinding;

    @SuppressLint("CheckResult")
    private void initView() {
        this.mBinding.buttonRow.titleView.setText(R.string.about);
        this.mBinding.subtitleView.setText(String.format(getString(R.string.current_version), AppUtils.getVersionName(this)));
        RxViews.clicks(this.mBinding.iconView).subscribe(this::onClick);
        RxViews.clicks(this.mBinding.buttonRow.backView).subscribe(this::onClick);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        // Only a view whose id is R.id.backImageView closes the screen; any other clicked view
        // returns without effect.
        if (v.getId() != R.id.backImageView) {
            return;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearItemBinding inflate = LinearItemBinding.inflate(getLayoutInflater());
        this.mBinding = inflate;
        setContentView(inflate.getRoot());
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the binding after destroy releases its references to the inflated views.
        this.mBinding = null;
    }
}
