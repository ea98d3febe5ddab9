/*
 * Hosts the settings screen: on first creation it puts a new SettingsFragment into the wrapper
 * container.
 */
package com.quavovik.pocketvideo.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.ToolbarActivity;

public class SettingsActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs only on first creation. After recreation the fragment manager restores the
        // existing fragment, and replacing it here would discard that instance and its state.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            SettingsFragment editNameFragment = new SettingsFragment();
            transaction.replace(R.id.wrapper, editNameFragment);
            transaction.commit();
        }

    }
}
