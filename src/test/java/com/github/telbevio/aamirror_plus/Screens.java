package com.github.telbevio.aamirror_plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.robolectric.Robolectric;

/** Drives the settings as a user does: starts SettingsActivity, taps headers and preferences. */
final class Screens
{
    static SettingsActivity start()
    {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    static PreferenceActivity.Header header(SettingsActivity activity, int position)
    {
        return (PreferenceActivity.Header) activity.getListView().getAdapter().getItem(position);
    }

    /** Taps the header at position and returns the fragment it shows. */
    static PreferenceFragment open(SettingsActivity activity, int position)
    {
        shadowOf(activity.getListView()).performItemClick(position);
        idle();
        String name = header(activity, position).fragment;
        for (Fragment fragment : activity.getFragmentManager().getFragments())
        {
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
        shadowOf(Looper.getMainLooper()).idle();
    }
}
