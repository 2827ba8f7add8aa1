/*
 * Tests the screen behind header 3, which offers the current display and system settings as values
 * to restore. The display is fixed by qualifiers, and rotation and brightness are set in
 * Settings.System before each test. Pressing "Да" stores a snapshot, and the screen is rebuilt to
 * list it. Pressing "Нет" stores nothing. While MainCarActivity runs, storing is refused.
 * Recreating the screen from saved state reads the settings again. Width, height and dpi are
 * editable only with root.
 */
package com.github.telbevio.aamirror_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.github.telbevio.aamirror_plus.Screens.prefs;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * 360x640 dp at xhdpi, twice the baseline density, gives the 720x1280 pixels and 320 DPI that the
 * summary expects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenRestorePreferenceFragmentTest
{
    /**
     * These are the string values that "Да" stores; none of them may exist after "Нет".
     */
    private static final String[] RESET_KEYS = {"reset_width", "reset_height", "reset_dpi", "reset_rotation", "reset_brightness_value"};

    @Before
    public void setDisplayAndSystemSettings()
    {
        // The "+" prefix adds landscape to the @Config qualifiers instead of replacing them.
        RuntimeEnvironment.setQualifiers("+land");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        // A user rotation of 1 shows up as "90 градусов" in the summary and is stored as
        // reset_rotation "1".
        Settings.System.putInt(resolver, Settings.System.USER_ROTATION, 1);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 150);
        // Automatic rotation and brightness produce both "авто" parts of the summary and make both
        // stored booleans true.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    private static PreferenceFragment openRestore()
    {
        return Screens.open(Screens.start(), 3);
    }

    private static AlertDialog tapCurrentMode(PreferenceFragment screen)
    {
        // Taps the preference and then takes the newest alert dialog, asserting that it is open.
        Screens.tap(screen, "current_mode_as_restore");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void press(AlertDialog dialog, int which, String label)
    {
        Button button = dialog.getButton(which);
        // The button label shows which dialog appeared, for example "Да" normally and "Закрыть"
        // while the car is connected.
        assertEquals(label, button.getText().toString());
        button.performClick();
        // Lets the click's queued work run, after which the dialog must be closed whichever button
        // was pressed.
        Screens.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void yesStoresTheSnapshotAndTheRebuiltScreenShowsIt()
    {
        PreferenceFragment screen = openRestore();
        assertEquals("720x1280 320 DPI |Поворот: авто 90 градусов\nЯркость: авто 150",
                screen.findPreference("current_mode_as_restore").getSummary());
        press(tapCurrentMode(screen), AlertDialog.BUTTON_POSITIVE, "Да");

        assertEquals("720", prefs().getString("reset_width", null));
        assertEquals("1280", prefs().getString("reset_height", null));
        assertEquals("320", prefs().getString("reset_dpi", null));
        assertEquals("1", prefs().getString("reset_rotation", null));
        assertEquals("150", prefs().getString("reset_brightness_value", null));
        assertTrue(prefs().getBoolean("reset_autorotation", false));
        assertTrue(prefs().getBoolean("reset_autobrightness", false));

        ListView shown = screen.getView().findViewById(android.R.id.list);
        // The rebuilt list holds the current-mode row plus one row per reset key, which makes 6
        // rows.
        assertEquals(1 + RESET_KEYS.length, shown.getAdapter().getCount());
        assertEquals("720", screen.findPreference("reset_width").getSummary());
        assertEquals("150", screen.findPreference("reset_brightness_value").getSummary());
        // Tapping again after the rebuild must still open the dialog, so the new row keeps its
        // click handling.
        tapCurrentMode(screen);
    }

    @Test
    public void recreatedInANewProcessTheScreenReadsTheSettingsAgain()
    {
        ActivityController<SettingsActivity> before = Robolectric.buildActivity(SettingsActivity.class).setup();
        Screens.open(before.get(), 3);
        Bundle saved = new Bundle();
        // Saves the state and tears the activity down the way it would end before a process dies.
        before.saveInstanceState(saved).pause().stop().destroy();
        // Clears the static wm as a fresh process would start, so nothing carries over through
        // static state.
        SettingsActivity.wm = null;
        // Brightness changes to 200 in between, so the summary ending in ": авто 200" proves it
        // was read again rather than restored.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);

        SettingsActivity after = Robolectric.buildActivity(SettingsActivity.class).setup(saved).get();
        // No header is tapped here; the fragment comes back from the saved Bundle, so it is found
        // by its class name.
        PreferenceFragment screen = Screens.shown(after, SettingsActivity.ScreenRestorePreferenceFragment.class.getName());
        assertTrue(screen.findPreference("current_mode_as_restore").getSummary().toString().endsWith(": авто 200"));
    }

    @Test
    public void noStoresNothing()
    {
        press(tapCurrentMode(openRestore()), AlertDialog.BUTTON_NEGATIVE, "Нет");
        for (String key : RESET_KEYS)
            assertFalse(key, prefs().contains(key));
        assertFalse(prefs().contains("reset_autorotation"));
    }

    @Test
    public void whileTheCarIsConnectedNothingCanBeStored()
    {
        // Setting up MainCarActivity connects its static car, which makes the dialog show the
        // refusal message with only "Закрыть".
        ActivityController<MainCarActivity> car = Robolectric.buildActivity(MainCarActivity.class).setup();
        PreferenceFragment screen = openRestore();
        AlertDialog dialog = tapCurrentMode(screen);
        assertEquals("Для применения настроек мобильное устройство должно быть отключено от автомобиля!",
                shadowOf(dialog).getMessage().toString());
        press(dialog, AlertDialog.BUTTON_NEGATIVE, "Закрыть");
        assertFalse(prefs().contains("reset_width"));

        car.destroy();
        // After destroy disconnects the car, the dialog offers "Да" again.
        assertEquals("Да", tapCurrentMode(screen).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void widthHeightAndDpiAreEditableOnlyWithRoot()
    {
        for (boolean root : new boolean[] {false, true})
        {
            // The method reference runs inside the root mock, so the screen is built with that
            // root answer.
            PreferenceFragment screen = Screens.withRoot(root, ScreenRestorePreferenceFragmentTest::openRestore);
            for (String key : new String[] {"reset_width", "reset_height", "reset_dpi"})
                assertEquals(key, root, screen.findPreference(key).isEnabled());
        }
    }
}
