package com.quavovik.pocketvideo.setting;

import android.os.Bundle;

import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.ToolbarActivity;

public class TermsActivity extends ToolbarActivity {
    private TermsFragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped on recreation; the restored fragment reads its content from its arguments, but
        // this field stays null then.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // Without extras no fragment is added and the wrapper stays empty.
            if (extras != null) {
                int contentType = extras.getInt("content");

                fragment = new TermsFragment();
                // Also kept in the arguments, which the restored fragment reads after recreation.
                fragment.contentType = contentType;
                fragment.setArguments(extras);

                getFragmentManager().beginTransaction().add(R.id.wrapper, fragment).commit();
            }
        }

    }
}
