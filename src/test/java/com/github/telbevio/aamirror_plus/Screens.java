/*
 * Every helper that clicks runs idle() afterwards, so queued fragment transactions and dialog
 * clicks finish before a test reads state. open() taps a header row and then finds the shown
 * fragment by that header's fragment class name. tap() finds a preference's row by comparing list
 * items with findPreference(key) by identity. Failures surface as an AssertionError that names the
 * fragment or key that was missing.
 */
package com.github.telbevio.aamirror_plus;

import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import eu.chainfire.libsuperuser.Shell;

import java.util.function.Supplier;

import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the settings as a user does: starts SettingsActivity, taps headers and preferences. */
final class Screens
{
    static SettingsActivity start()
    {
        // setup() takes the activity through create, start and resume, so its header list is ready
        // to click.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Runs what with Shell.SU.available() answering root. */
    static <T> T withRoot(boolean root, Supplier<T> what)
    {
        // The static mock closes at the end of the try, so the root answer applies only to code
        // run inside what.
        try (MockedStatic<Shell.SU> su = mockStatic(Shell.SU.class))
        {
            su.when(Shell.SU::available).thenReturn(root);
            return what.get();
        }
    }

    static SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static PreferenceActivity.Header header(SettingsActivity activity, int position)
    {
        // The list adapter's items are Header objects; positions 0 to 3 are the four headers.
        return (PreferenceActivity.Header) activity.getListView().getAdapter().getItem(position);
    }

    /** Taps the header at position and returns the fragment it shows. */
    static PreferenceFragment open(SettingsActivity activity, int position)
    {
        shadowOf(activity.getListView()).performItemClick(position);
        idle();
        // Looks the fragment up by the class name stored in the tapped header.
        return shown(activity, header(activity, position).fragment);
    }

    /** The fragment of the class named that the activity shows. */
    static PreferenceFragment shown(SettingsActivity activity, String name)
    {
        for (Fragment fragment : activity.getFragmentManager().getFragments())
        {
            // The first fragment whose class name matches exactly is returned.
            if (fragment.getClass().getName().equals(name))
                return (PreferenceFragment) fragment;
        }
        throw new AssertionError("not shown: " + name);
    }

    /** Taps the preference with this key in the fragment's list. */
    static void tap(PreferenceFragment fragment, String key)
    {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // Compares by identity with the fragment's own Preference; a key with no row ends in
            // the AssertionError below.
            if (list.getAdapter().getItem(i) == fragment.findPreference(key))
            {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("not listed: " + key);
    }

    static void idle()
    {
        // Runs the tasks that are waiting on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
