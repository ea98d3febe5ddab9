/*
 * Builds the settings screen from the settings preference resource and wires three entries.
 * Feedback opens a mail chooser. Terms of use and privacy policy both open TermsActivity with a
 * "content" extra of 1 or 2, which TermsFragment uses to pick the document it shows. Click
 * listeners are attached in onActivityCreated, after onCreate has inflated the preferences they
 * look up by key. Shared preference changes are listened for only between onResume and onPause,
 * and the handler is empty.
 */
package com.quavovik.pocketvideo.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;

import com.parse.ParseUser;
import com.quavovik.pocketvideo.R;

public class SettingsFragment extends com.github.machinarius.preferencefragment.PreferenceFragment implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Sends an ACTION_SEND intent to the feedback address through a chooser, so the user picks the
     * sending app. The subject is the feedback subject string followed by a suffix holding the app
     * version, device model and current username.
     */
    private void sendFeedbackEmail() {
        String feedbackEmail = getActivity().getResources()
                .getString(R.string.feedback_mail_address);

        PackageManager manager = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();

        // Holds the bare device model at first, then is overwritten with the whole subject suffix
        // below.
        String model = Build.MODEL;

        // The app's automatic user is the current user until one signs in; it has no username
        // until it is saved.
        String username = ParseUser.getCurrentUser().getUsername();

        try {

            // Flag 0 requests no extra package data, since only versionName and versionCode are
            // read. Example: versionName "1.2", versionCode 5, model "X1" and user "u7" give a
            // suffix ending "1.2(5) model:X1 user:u7".
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            model = "unda " + info.versionName + "(" + info.versionCode + ")" + " model:" + model + " user:" + username;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            // If the package lookup fails, the suffix is built the same way but without the
            // version part.
            model = "unda" + " model:" + model + " user:" + username;
        }

        String subject = getActivity().getResources()
                .getString(R.string.feedback_mail_subject) + " " + model;

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{feedbackEmail});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.setType("text/html");

        startActivity(Intent.createChooser(emailIntent, getActivity().getResources()
                .getString(R.string.send_mail)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the preference hierarchy that onActivityCreated later searches by key.
        addPreferencesFromResource(R.layout.settings);
        getActivity().setTitle(R.string.settings);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("SettingsFragment", "onActivityCreated");

        // These keys must match the preference XML inflated in onCreate; a missing key returns
        // null and the listener call throws.
        Preference feedbackPref = findPreference("pref_key_feedback");
        // Returning true marks the click as handled.
        feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                sendFeedbackEmail();
                return true;
            }
        });

        Preference termsPref = findPreference("pref_key_terms_of_use");
        termsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), TermsActivity.class);
                // TermsFragment shows the terms when this value is 1 and the privacy policy for
                // any other value.
                intent.putExtra("content", 1);
                getActivity().startActivity(intent);
                return true;
            }
        });

        Preference privacyPref = findPreference("pref_key_privacy_policy");
        privacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), TermsActivity.class);
                // A value of 2 makes TermsFragment show the privacy policy.
                intent.putExtra("content", 2);
                getActivity().startActivity(intent);
                return true;
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // getActivity() is null once the fragment is detached. The options menu is rebuilt only
        // when the fragment becomes hidden.
        if (hidden && getActivity() != null) {
            // update menu
            getActivity().invalidateOptionsMenu();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause(), keeping the listener paired with the visible
        // lifetime so it never outlives the fragment.
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    };

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
