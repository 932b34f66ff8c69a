/*
 * Base activity that inherits Rx lifecycle binding and runs AppUtils.setupActivity on every
 * create.
 */
package com.dralebex.dralebex.view;

import android.os.Bundle;

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import app.media.AppUtils;

public class BaseActivity extends RxAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(this);
    }
}
