package com.quavovik.pocketvideo.setting;

import android.os.Bundle;

import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.ToolbarActivity;

public class TermsActivity extends ToolbarActivity {
    private TermsFragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped on recreation; the restored fragment keeps its view but this field stays null
        // then.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // Without extras no fragment is added and the wrapper stays empty.
            if (extras != null) {
                int contentType = extras.getInt("content");

                fragment = new TermsFragment();
                // Set directly rather than through arguments, so after recreation the restored
                // fragment falls back to its default of 1.
                fragment.contentType = contentType;

                getFragmentManager().beginTransaction().add(R.id.wrapper, fragment).commit();
            }
        }

    }
}
