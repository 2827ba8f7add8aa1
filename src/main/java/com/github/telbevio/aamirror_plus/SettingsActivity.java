/*
 * Builds the app's settings screens from a header list, with nested fragments for screen,
 * favourites, navigation and screen-restore options. The activity reads the system rotation and
 * brightness settings into static fields before any fragment is created, and
 * ScreenRestorePreferenceFragment later shows them alongside the display metrics. On confirmation,
 * that fragment copies the snapshot into the default SharedPreferences as restore values. Root
 * availability, checked through libsuperuser, turns root-only preferences on or off. One static
 * change listener keeps list and text preference summaries in step with their stored values across
 * all fragments.
 */
package com.github.telbevio.aamirror_plus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import eu.chainfire.libsuperuser.Shell;

import java.util.List;

/**
 * Header-based preference activity. Each header opens one of the nested static fragments, and
 * isValidFragment decides which of them may be instantiated.
 */
public class SettingsActivity extends AppCompatPreferenceActivity
{
    private final static String TAG="SettingsActivity";

    /**
     * Static so the static nested fragments can read them without an activity reference. They are
     * filled only in onCreate. If a read fails, the field keeps its previous value, which is 0 on
     * the first load of the class.
     */
    private static int m_AutoRotation, m_UserRotation, m_Brightness, m_BrightnessMode;
    static SettingsActivity act;
    public static WindowManager wm;
    Button Btn;
    /**
     * Written by ScreenRestorePreferenceFragment.onCreate. Rotation holds one of the
     * Surface.ROTATION_* constants for the default display at that moment.
     */
    static DisplayMetrics metrics;
    static int Rotation;
    static TextView m_TextViewResolution;
    /**
     * Only used to choose the window title.
     */
    private boolean m_HasRoot;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        Log.d(TAG,"onCreate");
        // Kept static because ScreenRestorePreferenceFragment reads the default display through
        // it. Set before super.onCreate, which recreates a restored fragment.
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // These reads also come before super.onCreate, so a restored
        // ScreenRestorePreferenceFragment already sees the current values when it builds its
        // summary.
        ReadRotationSettings();
        ReadBrightnessSettings();
        super.onCreate(savedInstanceState);

        // Probes for a working su shell through libsuperuser. The same probe is repeated by the
        // fragments that enable root-only options.
        m_HasRoot = Shell.SU.available();
        if(m_HasRoot)
            setTitle(getString(R.string.app_name)+" (root)");
        else
            setTitle(getString(R.string.app_name));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // The Up arrow is handled in each fragment's onOptionsItemSelected, which starts a
            // fresh SettingsActivity.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Log.d(TAG ,">>>onCreate: "+m_AutoRotation +" "+m_UserRotation);
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target)
    {
        Log.d(TAG,"onBuildHeaders");
        super.onBuildHeaders(target);
        // The header resource names the fragments. Any fragment it names must also pass
        // isValidFragment, or the platform refuses to create it.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    private boolean CanWriteSettings()
    {
        Log.d(TAG,"CanWriteSettings");
        // Below API 23 the WRITE_SETTINGS permission is granted at install, so writing is allowed.
        // From API 23 on, the user must have granted it, which canWrite reports.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.provider.Settings.System.canWrite(this));
    }

    /**
     * Writes both rotation values only when writing is permitted. Otherwise it returns without any
     * change or error.
     */
    private void WriteRotationSettings(int AutoRotation, int UserRotation)
    {
        Log.d(TAG,"WriteRotationSettings");
        if(CanWriteSettings())
        {
            android.provider.Settings.System.putInt(getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, AutoRotation);
            android.provider.Settings.System.putInt(getContentResolver(),
                    Settings.System.USER_ROTATION, UserRotation);
        }
    }

    private void ReadRotationSettings() {
        Log.d(TAG,"ReadRotationSettings");
        try {
            // getInt without a default throws SettingNotFoundException when a key is absent. If
            // the first read succeeds and the second throws, m_AutoRotation is fresh while
            // m_UserRotation keeps its old value.
            m_AutoRotation = android.provider.Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
            m_UserRotation = android.provider.Settings.System.getInt(getContentResolver(), Settings.System.USER_ROTATION);
        }
        catch(Exception e)
        {
            Log.d(TAG,"ReadRotationSettings exception: "+e.toString());
        }
    }

    private void ReadBrightnessSettings() {
        Log.d(TAG,"ReadBrightnessSettings");
        try {
            // Same pattern as the rotation read. The brightness level is read before the mode, so
            // a missing mode still leaves a fresh level.
            m_Brightness = android.provider.Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            m_BrightnessMode = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
        }
        catch(Exception e)
        {
            Log.d(TAG,"ReadBrightnessSettings exception: "+e.toString());
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        // PreferenceActivity asks this before creating a fragment by class name. Only these five
        // exact class names are accepted, and any other name is refused.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || ScreenPreferenceFragment.class.getName().equals(fragmentName)
                || FavouritesPreferenceFragment.class.getName().equals(fragmentName)
                || NavigationPreferenceFragment.class.getName().equals(fragmentName)
                || ScreenRestorePreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * Shared by every bound preference. For a ListPreference the summary becomes the visible entry
     * at the index of the new value, for example value "3" at index 2 shows entries[2]. A value
     * that is not in the list gives a null summary. An EditTextPreference shows the raw string,
     * and other preference types keep their summary. Returning true lets the new value be saved.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener =
            new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value)
                {
                    String stringValue = value.toString();
                    if (preference instanceof ListPreference)
                    {
                        ListPreference listPreference = (ListPreference) preference;
                        int index = listPreference.findIndexOfValue(stringValue);
                        preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
                        if(preference.getKey() == "resize_mode")
                        {
                            Log.d(TAG,"resize_mode");
                            if(listPreference.getValue() == "3") {
                                ScreenPreferenceFragment.Screen_Width_Pref.setEnabled(true);
                            }
                            else{
                                ScreenPreferenceFragment.Screen_Width_Pref.setEnabled(false);
                            }
                        }
                    }
                    else if (preference instanceof EditTextPreference)
                    {
                        preference.setSummary(stringValue);
                    }
                    return true;
                }
            };

    /**
     * Installs the shared listener, then calls it once with the stored string so the summary is
     * right before the user changes anything. A key with nothing stored is passed as "", which
     * gives a ListPreference a null summary and an EditTextPreference an empty one.
     */
    private static void bindPreferenceSummaryToValue(Preference preference)
    {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()). getString(preference.getKey(), ""));
    }


    /**
     * Screen size, DPI, resize and brightness options. The three preference fields are static so
     * the shared static listener can reach the width preference.
     */
    public static class ScreenPreferenceFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        static EditTextPreference Screen_Width_Pref;
        static EditTextPreference Screen_Height_Pref;
        static ListPreference Resize_Mode;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState)
        {
            Log.d(TAG,"ScreenPreferenceFragment:onCreate");
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_screen_settings);
            Log.d(TAG,"ScreenPreferenceFragment:onCreate end");
            setHasOptionsMenu(true);
            // Summaries are bound before the fields below are captured, so the first listener call
            // for resize_mode runs before Screen_Width_Pref is set by this instance.
            bindPreferenceSummaryToValue(findPreference("overwrite_brightness_value"));
            bindPreferenceSummaryToValue(findPreference("orientation_rotation"));
            bindPreferenceSummaryToValue(findPreference("screen_width"));
            bindPreferenceSummaryToValue(findPreference("screen_height"));
            bindPreferenceSummaryToValue(findPreference("set_dpi"));
            bindPreferenceSummaryToValue(findPreference("resize_mode"));

            Screen_Width_Pref = (EditTextPreference) findPreference("screen_width");
            Screen_Height_Pref = (EditTextPreference) findPreference("screen_height");
            Resize_Mode = (ListPreference) findPreference("resize_mode");
            // Without su, resize mode is forced to "0" (ListPreference.setValue also saves it) and
            // the root-only options are disabled. The stored hide flags are also cleared. commit
            // writes synchronously, before onCreate continues.
            if(!Shell.SU.available()) {
                Resize_Mode.setValue("0");
                Resize_Mode.setEnabled(false);
                SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                findPreference("set_dpi").setEnabled(false);
                findPreference("hide_status").setEnabled(false);
                findPreference("hide_navigation").setEnabled(false);
                editor.putBoolean("hide_status", false);
                editor.putBoolean("hide_navigation", false);
                editor.commit();
            }
            else {
                Resize_Mode.setEnabled(true);
                findPreference("set_dpi").setEnabled(true);
                findPreference("hide_status").setEnabled(true);
                findPreference("hide_navigation").setEnabled(true);
            }
            // Width and height can be edited only in resize mode "3". For example, "0", which is
            // forced when there is no root, disables both. The same rule is applied again in
            // onSharedPreferenceChanged for later changes.
            if(Resize_Mode.getValue().equals("3")) {
                Screen_Width_Pref.setEnabled(true);
                Screen_Height_Pref.setEnabled(true);
                Log.d(TAG,"onSharedPreferenceChanged Enable");
            }
            else {
                Screen_Width_Pref.setEnabled(false);
                Screen_Height_Pref.setEnabled(false);
                Log.d(TAG,"onSharedPreferenceChanged Disable");
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // Runs only while the fragment is resumed, since the listener is registered in
            // onResume and removed in onPause. A missing value is read as "0", which disables
            // width and height.
            if (key.equals("resize_mode"))
            {
                String resize_mode = sharedPreferences.getString("resize_mode", "0");
                Log.d(TAG,"onSharedPreferenceChanged [" + resize_mode + "]");
                if(resize_mode.equals("3"))
                {
                    Screen_Width_Pref.setEnabled(true);
                    Screen_Height_Pref.setEnabled(true);
                    Log.d(TAG,"onSharedPreferenceChanged Enable");
                }
                else
                {
                    Screen_Width_Pref.setEnabled(false);
                    Screen_Height_Pref.setEnabled(false);
                    Log.d(TAG,"onSharedPreferenceChanged Disable");
                }
            }

        }

        @Override
        public void onResume()
        {
            super.onResume();
            // Registration is paired with the unregister call in onPause, so the preferences never
            // keep a listener for a paused fragment.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause()
        {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up starts a new SettingsActivity, which opens on the header list, instead of
                // finishing the current one. The current activity stays on the back stack.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads no preference resource, so its only behaviour is the Up handling.
     */
    public static class FavouritesPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(@Nullable Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    public static class NavigationPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(@Nullable Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_navigation_settings);

            setHasOptionsMenu(true);
            // Both launch bar mode preferences get live summaries through the shared listener.
            bindPreferenceSummaryToValue(findPreference("launch_bar_modes"));
            bindPreferenceSummaryToValue(findPreference("static_launch_bar_modes"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the current screen mode and lets the user save it as the values to restore later.
     */
    public static class ScreenRestorePreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(@Nullable Bundle savedInstanceState)
        {
            Log.d(TAG,"----------------------------------------------ScreenRestorePreferenceFragment:onCreate");
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_screen_restore_settings);

            setHasOptionsMenu(true);

            metrics = new DisplayMetrics();

            // Depends on the static wm set in SettingsActivity.onCreate before this fragment is
            // created.
            Display Disp = wm.getDefaultDisplay();
            // getRealMetrics reports the full physical display size, including areas taken by
            // system bars, in the current orientation.
            Disp.getRealMetrics(metrics);
            Rotation = Disp.getRotation();
            int ScreenWidth, ScreenHeight;
            int ScreenDensity;
            ScreenDensity = metrics.densityDpi;
            // Width and height are swapped at 90 or 270 degrees, so the stored size is always that
            // of rotation 0. For example, a display that reports 2280x1080 at ROTATION_90 is
            // recorded as 1080x2280.
            if ((Rotation == Surface.ROTATION_0) || (Rotation == Surface.ROTATION_180))
            {
                ScreenWidth = metrics.widthPixels;
                ScreenHeight = metrics.heightPixels;
            }
            else
            {
                ScreenWidth = metrics.heightPixels;
                ScreenHeight = metrics.widthPixels;
            }

            String Rot = "";

            // A value of 1 means accelerometer rotation is on, so the auto label is put in front.
            // The switch maps the stored user rotation 0 to 3 to degrees, and any other value adds
            // no number. For example, auto on with user rotation 1 gives the auto label, then "90"
            // and the degree label.
            if (m_AutoRotation == 1)
            {
                Rot = getString(R.string.auto) + " ";
            }
            switch (m_UserRotation)
            {
                case Surface.ROTATION_0:
                    Rot += "0";
                    break;
                case Surface.ROTATION_90:
                    Rot += "90";
                    break;
                case Surface.ROTATION_180:
                    Rot += "180";
                    break;
                case Surface.ROTATION_270:
                    Rot += "270";
                    break;
            }
            Rot += " " + getString(R.string.degree);
            String AutoBrightness = "";
            // Manual mode leaves the label empty, and only the level is shown.
            if (m_BrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                AutoBrightness = getString(R.string.auto);

            Log.d(TAG ,">>onCreate: "+metrics.widthPixels+"x"+metrics.heightPixels+" "+Rotation);
            Preference Pref = findPreference("current_mode_as_restore");
            // The summary combines the natural-orientation size, the density, the stored user
            // rotation and the brightness snapshot. The saved reset_rotation, by contrast, is the
            // live display rotation read above.
            Pref.setSummary(ScreenWidth+"x"+ScreenHeight+" "+ ScreenDensity+" DPI |"+getString(R.string.rotation)+": "+Rot+"\n"+getString(R.string.brightness)+": "+AutoBrightness+" "+m_Brightness);
            bindPreferenceSummaryToValue(Pref);
            bindPreferenceSummaryToValue(findPreference("reset_width"));
            bindPreferenceSummaryToValue(findPreference("reset_height"));
            bindPreferenceSummaryToValue(findPreference("reset_dpi"));
            bindPreferenceSummaryToValue(findPreference("reset_rotation"));

            bindPreferenceSummaryToValue(findPreference("reset_brightness_value"));
            // Only width, height and DPI depend on su. The rotation and brightness restore values
            // stay editable either way.
            if(Shell.SU.available()) {
                findPreference("reset_width").setEnabled(true);
                findPreference("reset_height").setEnabled(true);
                findPreference("reset_dpi").setEnabled(true);
            }
            else{
                findPreference("reset_width").setEnabled(false);
                findPreference("reset_height").setEnabled(false);
                findPreference("reset_dpi").setEnabled(false);
            }

            Pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // The same default preferences file that the preference screen reads, so
                    // values written here appear in the bound preferences.
                    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
                    final SharedPreferences.Editor editor = sharedPref.edit();
                    Log.d(TAG,"onClick");
                    AlertDialog.Builder MsgBox = new AlertDialog.Builder(preference.getContext());
                    boolean car_connected = false;
                    // A null car object counts as not connected. When connected, the dialog only
                    // offers to close and nothing is saved.
                    if(MainCarActivity.m_Car != null)
                        car_connected = MainCarActivity.m_Car.isConnected();

                    if(!car_connected)
                    {
                        // Confirmation dialog. The negative button just cancels, and only the
                        // positive button stores the snapshot.
                        MsgBox.setTitle("Внимание!")
                                .setMessage("Текущие настройки экрана будут использоваться для восстановления!")
                                .setCancelable(false)
                                .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })

                                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Values are stored as strings because the bound
                                        // preferences read them with getString. The two auto flags
                                        // are stored as booleans. Rotation and brightness come
                                        // from the static fields read when the activity was
                                        // created, not from a fresh read.
                                        editor.putString("reset_width", "" + ScreenWidth);
                                        editor.putString("reset_height", "" + ScreenHeight);
                                        editor.putString("reset_dpi", "" + ScreenDensity);
                                        editor.putString("reset_rotation", "" + Rotation);
                                        editor.putBoolean("reset_autorotation", m_AutoRotation == 1);
                                        editor.putString("reset_brightness_value", "" + m_Brightness);
                                        editor.putBoolean("reset_autobrightness", m_BrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                                        // commit is synchronous, so the bind calls below already
                                        // read the new values for their summaries.
                                        editor.commit();

                                        Log.d(TAG,">>Brightness: " + m_Brightness);
                                        Log.d(TAG,">>Brightness mode: " + (m_BrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC));
                                        bindPreferenceSummaryToValue(findPreference("reset_width"));
                                        bindPreferenceSummaryToValue(findPreference("reset_height"));
                                        bindPreferenceSummaryToValue(findPreference("reset_dpi"));
                                        bindPreferenceSummaryToValue(findPreference("reset_rotation"));
                                        bindPreferenceSummaryToValue(findPreference("reset_brightness_value"));

                                        // Rebuild the screen so the summaries show the stored values
                                        getPreferenceScreen().removeAll();
                                        onCreate(null);
                                    }
                                });
                    }
                    else{
                        MsgBox.setTitle("Внимание!")
                                .setMessage("Для применения настроек мобильное устройство должно быть отключено от автомобиля!")
                                .setCancelable(false)
                                .setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                    }

                    // With setCancelable(false), back and outside taps do not close the dialog, so
                    // only a button dismisses it. Returning true marks the click as handled.
                    final AlertDialog alert = MsgBox.create();
                    alert.show();

                    return true;
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            int id = item.getItemId();
            // Same Up handling as the other fragments: a new SettingsActivity is started on top.
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
