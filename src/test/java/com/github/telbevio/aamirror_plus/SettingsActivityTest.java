/*
 * Checks the header activity. Its title gains " (root)" when the mocked root answer is true, and
 * the support action bar shows that title with the up arrow. It lists four headers, each naming a
 * nested fragment class that isValidFragment accepts. On the navigation screen, a list preference
 * shows the label of its stored entry as its summary, or null when no entry matches. On each of
 * the four screens, pressing up brings the header list back.
 */
package com.github.telbevio.aamirror_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
    @Test
    public void opensWithActionBarTitleAndFourHeaders()
    {
        for (boolean root : new boolean[] {false, true})
        {
            SettingsActivity activity = Screens.withRoot(root, Screens::start);
            // For example, with root the expected title is the app name followed by " (root)".
            String title = activity.getString(R.string.app_name) + (root ? " (root)" : "");
            assertEquals(title, activity.getTitle().toString());
            ActionBar bar = activity.getSupportActionBar();
            assertTrue(bar.isShowing());
            assertEquals(title, bar.getTitle().toString());
            // The DISPLAY_HOME_AS_UP bit is set, so the up arrow is shown.
            assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        }
        SettingsActivity activity = Screens.start();
        String[] fragments = {"ScreenPreferenceFragment", "FavouritesPreferenceFragment",
                "NavigationPreferenceFragment", "ScreenRestorePreferenceFragment"};
        assertEquals(4, activity.getListView().getAdapter().getCount());
        for (int i = 0; i < 4; i++)
        {
            // Each header names a nested class by its binary name, joined with "$", for example
            // SettingsActivity$ScreenPreferenceFragment.
            assertEquals(SettingsActivity.class.getName() + "$" + fragments[i], Screens.header(activity, i).fragment);
            assertTrue(activity.isValidFragment(Screens.header(activity, i).fragment));
        }
    }

    @Test
    public void navigationListsShowTheChosenEntry()
    {
        SharedPreferences prefs = Screens.prefs();
        // "1" matches an entry and shows "Включена"; "9" matches none, so that summary stays null.
        prefs.edit().putString("launch_bar_modes", "1").putString("static_launch_bar_modes", "9").commit();
        PreferenceFragment screen = Screens.open(Screens.start(), 2);
        assertEquals("Включена", screen.findPreference("launch_bar_modes").getSummary());
        assertNull(screen.findPreference("static_launch_bar_modes").getSummary());

        Screens.tap(screen, "static_launch_bar_modes");
        // Position 0 stores "0" and shows "Выключена".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        Screens.idle();
        assertEquals("Выключена", screen.findPreference("static_launch_bar_modes").getSummary());
        assertEquals("0", prefs.getString("static_launch_bar_modes", null));
    }

    @Test
    public void upOnEachScreenBringsTheHeaderListBack()
    {
        SettingsActivity activity = Screens.start();
        // The up button is found by appcompat's own content description for it.
        String up = activity.getString(android.support.v7.appcompat.R.string.abc_action_bar_up_description);
        for (int i = 0; i < 4; i++)
        {
            Screens.open(activity, i);
            // While a screen is open the header list is hidden, and it must reappear after up.
            assertFalse(activity.getListView().isShown());
            ArrayList<View> found = new ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(found, up, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            // Clicks the first view that carries that description.
            found.get(0).performClick();
            Screens.idle();
            assertTrue(activity.getListView().isShown());
        }
    }
}
