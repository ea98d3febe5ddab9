/*
 * Shows either the terms of use or the privacy policy as scrollable text, choosing by contentType.
 * A value of 1 selects the terms resource and title, and any other value selects the privacy ones.
 * When arguments exist, their "content" value overrides the field, so the choice survives
 * recreation even though the field set by TermsActivity does not. The text is loaded in
 * onActivityCreated because it finds the TextView through the activity, which works only after
 * onCreateView has inflated the layout.
 */
package com.quavovik.pocketvideo.setting;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavovik.pocketvideo.R;

import java.io.InputStream;

public class TermsFragment extends Fragment {
    public int contentType = 1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("TermsFragment", "onActivityCreated");
        if (getArguments() != null) {
            contentType = getArguments().getInt("content");
        }

        TextView termText = (TextView) getActivity().findViewById(R.id.terms_text);

        try {

            Resources res = getResources();
            InputStream in_s;

            if (contentType == 1) {
                in_s = res.openRawResource(R.raw.terms);
                getActivity().setTitle(R.string.term_of_use);
            } else {
                in_s = res.openRawResource(R.raw.privacy);
                getActivity().setTitle(R.string.privacy_policy);
            }

            // Treats available() as the whole resource length and reads it in a single call. The
            // bytes are decoded with the platform default charset.
            byte[] b = new byte[in_s.available()];
            in_s.read(b);
            termText.setText(new String(b));

        } catch (Exception e) {
            termText.setText("Error: can't show Terms of Use.");
        }

        termText.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("TermsFragment", "onCreateView");
        return inflater.inflate(R.layout.terms, container, false);
    }

    @Override
    public void onStart() {

        super.onStart();
    }
}
