/*
 * Shows the newlayout screen and nothing more; it keeps no state and handles no input.
 */
package com.evsania;

import android.os.Bundle;

import base.BaseActivity;

public class Main2Activity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newlayout);
    }
}
