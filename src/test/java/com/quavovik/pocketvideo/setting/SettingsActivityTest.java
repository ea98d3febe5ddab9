/*
 * Checks the settings screen and the terms screen it opens, under Robolectric. openSettings builds
 * SettingsActivity and idles its main looper. tap finds a preference's row by its key, clicks it
 * and returns the intent that click started, which openTerms builds into a TermsActivity. The
 * tests cover the feedback mail, the terms of use and privacy policy texts (the latter surviving a
 * recreated activity), and closing the screens with Up and Back.
 */
package com.quavovik.pocketvideo.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.quavovik.pocketvideo.AppTestCase;
import com.quavovik.pocketvideo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class SettingsActivityTest extends AppTestCase {

    private SettingsActivity openSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling the main looper runs work posted during setup before the test reads the screen.
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    /** Taps the row of the preference with the given key, as a user would. */
    private static Intent tap(SettingsActivity activity, String key) {
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.wrapper);
        ListView list = fragment.getListView();
        int position = -1;
        // Rows are matched to the preference object by identity, and the last match wins. If the
        // key has no row, position stays -1.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                position = i;
            }
        }
        // performItemClick needs the row's view, so the adapter builds one for that position; the
        // position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Returns the next activity intent the click started, or null if it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static TermsActivity openTerms(Intent intent) {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, intent).setup().get();
        shadowOf(terms.getMainLooper()).idle();
        return terms;
    }

    @Test
    public void feedbackMailNamesTheAppsUser() throws Exception {
        SettingsActivity activity = openSettings();
        Intent chooser = tap(activity, "pref_key_feedback");
        // The tapped row starts a chooser, and the mail itself is the intent wrapped in the
        // chooser's EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(activity.getString(R.string.feedback_mail_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        assertTrue(subject, subject.startsWith(activity.getString(R.string.feedback_mail_subject) + " unda "));
        // no one signed in: the user is the app's automatic one
        assertTrue(com.parse.ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        // The subject ends with the current Parse user's name, after a user: label.
        assertTrue(subject, subject.endsWith(" user:" + ParseUser.getCurrentUser().getUsername()));
    }

    @Test
    public void termsOfUseAndPrivacyPolicyShowTheirTexts() {
        SettingsActivity activity = openSettings();
        assertEquals(activity.getString(R.string.settings), activity.getTitle().toString());

        Intent termsIntent = tap(activity, "pref_key_terms_of_use");
        // The terms of use row starts TermsActivity with content 1.
        assertEquals(1, termsIntent.getIntExtra("content", 0));
        TermsActivity terms = openTerms(termsIntent);
        assertEquals(terms.getString(R.string.term_of_use), terms.getTitle().toString());
        assertTrue(((TextView) terms.findViewById(R.id.terms_text)).getText().toString().startsWith("Terms of Use"));

        Intent privacyIntent = tap(activity, "pref_key_privacy_policy");
        TermsActivity privacy = openTerms(privacyIntent);
        assertEquals(privacy.getString(R.string.privacy_policy), privacy.getTitle().toString());
        assertTrue(((TextView) privacy.findViewById(R.id.terms_text)).getText().toString().startsWith("Privacy Policy"));

        // turned round, the screen is made again and still shows the privacy policy
        TermsActivity turned = Robolectric.buildActivity(TermsActivity.class, privacyIntent).setup().recreate().get();
        shadowOf(turned.getMainLooper()).idle();
        assertEquals(turned.getString(R.string.privacy_policy), turned.getTitle().toString());
    }

    @Test
    public void upAndBackCloseTheScreen() {
        SettingsActivity settings = openSettings();
        // A RoboMenuItem with android.R.id.home plays the Up button. Handling it must return true
        // and finish the activity.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        assertTrue(settings.onOptionsItemSelected(up));
        assertTrue(settings.isFinishing());

        ActivityController<TermsActivity> terms = Robolectric.buildActivity(TermsActivity.class,
                new Intent().putExtra("content", 2)).setup();
        // Only a key-down Back event is sent, and that alone must finish the terms screen.
        terms.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(terms.get().isFinishing());
    }
}
