/*
 * Base activity that installs a shared toolbar layout as the action bar with an up arrow, and
 * closes itself on either the up arrow or the back key.
 */
package com.quavovik.pocketvideo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

public class ToolbarActivity extends AppCompatActivity {

    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.titlebar_activity);

        this.toolbar = (Toolbar)findViewById(R.id.toolbar);

        // The layout may lack a toolbar view; then no action bar is set and no up arrow is shown.
        if (this.toolbar != null)
        {
            setSupportActionBar(this.toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow simply finishes this activity instead of navigating to a declared
            // parent.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back finishes the activity directly; every other key returns false without reaching the
     * superclass handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK )
        {
            finish();
            return true;
        }
        return false;
    }



}
