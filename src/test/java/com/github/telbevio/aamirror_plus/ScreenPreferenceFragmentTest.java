/*
 * Tests the screen behind header 0 while Shell.SU.available() is mocked to answer with or without
 * root. Without root, the four root-only preferences are disabled, and their stored values are
 * rewritten to off. The width preference still shows its stored value as its summary. With root,
 * those four are enabled. Choosing resize mode 3 in the list dialog enables width and height, and
 * any other mode disables them.
 */
package com.github.telbevio.aamirror_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.github.telbevio.aamirror_plus.Screens.prefs;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenPreferenceFragmentTest
{
    /**
     * These are the preferences whose enabled state must match the mocked root answer.
     */
    private static final String[] ROOT_ONLY = {"resize_mode", "set_dpi", "hide_status", "hide_navigation"};

    private static PreferenceFragment openScreen(boolean root)
    {
        // The mocked answer only holds while the supplier runs, so the activity is started and
        // header 0 is opened inside it.
        return Screens.withRoot(root, () -> Screens.open(Screens.start(), 0));
    }

    @Test
    public void withoutRootResizeDpiAndHidingAreOffAndStoredOff()
    {
        // Uses commit() so the values are written before the activity is built and reads them.
        prefs().edit().putString("resize_mode", "3").putString("screen_width", "1024")
                .putBoolean("hide_status", true).putBoolean("hide_navigation", true).commit();
        PreferenceFragment screen = openScreen(false);
        for (String key : ROOT_ONLY)
            assertFalse(key, screen.findPreference(key).isEnabled());
        // The stored mode "3" has been forced back to "0" because root is missing.
        assertEquals("0", prefs().getString("resize_mode", null));
        assertFalse(prefs().getBoolean("hide_status", true));
        assertFalse(prefs().getBoolean("hide_navigation", true));
        assertFalse(screen.findPreference("screen_width").isEnabled());
        // The width preference is disabled, yet its summary still shows the stored "1024".
        assertEquals("1024", screen.findPreference("screen_width").getSummary());
    }

    @Test
    public void withRootResizeDpiAndHidingAreOnAndModeThreeOpensWidthAndHeight()
    {
        prefs().edit().putString("resize_mode", "3").commit();
        PreferenceFragment screen = openScreen(true);
        for (String key : ROOT_ONLY)
            assertTrue(key, screen.findPreference(key).isEnabled());
        assertTrue(screen.findPreference("screen_width").isEnabled());
        assertTrue(screen.findPreference("screen_height").isEnabled());
    }

    @Test
    public void choosingResizeModeThreeEnablesWidthAndHeightWhileShown()
    {
        PreferenceFragment screen = openScreen(true);
        String[] labels = screen.getResources().getStringArray(R.array.resize_mode_entries);
        // Going 3, 2, 0 checks both directions: 3 enables width and height, 2 disables them, and 0
        // keeps them disabled.
        for (int mode : new int[] {3, 2, 0})
        {
            Screens.tap(screen, "resize_mode");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // The clicked list position is the mode, so position 3 must store "3" and show
            // labels[3] as the summary.
            shadowOf(dialog.getListView()).performItemClick(mode);
            // Runs the queued main-looper work so the dialog click and its effects finish before
            // the asserts.
            Screens.idle();
            assertEquals(String.valueOf(mode), prefs().getString("resize_mode", null));
            assertEquals(labels[mode], screen.findPreference("resize_mode").getSummary());
            assertEquals(mode == 3, screen.findPreference("screen_width").isEnabled());
            assertEquals(mode == 3, screen.findPreference("screen_height").isEnabled());
        }
    }
}
