package com.github.telbevio.aamirror_plus;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app here: Robolectric, the Android host on this machine, launches the manifest's
 * launcher activity and this prints what its screen shows. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void launch()
    {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launcher activity: " + launcher.getComponent().getClassName());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, launcher).setup().get();
        ActionBar bar = activity.getSupportActionBar();
        boolean up = (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
        System.out.println("Action bar: " + (up ? "<- " : "") + bar.getTitle());
        for (int i = 0; i < activity.getListView().getAdapter().getCount(); i++)
            System.out.println("  " + Screens.header(activity, i).getTitle(activity.getResources()));
    }
}
