/*
 * A settings screen for one size, chosen by the key in its start intent, whose XML settings the
 * framework stores under the names CommonMethods reads. onPause reads the same extras that
 * createClockTickIntent packs and redraws the size's widgets. It then sets each widget's repeating
 * alarm again, so a changed showSeconds takes effect at once.
 */
package com.galmevio.banhon.preferences;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.galmevio.banhon.CommonMethods;
import com.galmevio.banhon.R;
import com.galmevio.banhon.commons.TypeOfClock;

/**
 * The settings screen of one clock size, named by the TypeOfClock.CLAVE extra. When the user
 * leaves it, the widgets of that size are redrawn and their ticks set again at the new period.
 */
public class Preferences extends PreferenceActivity {

    /**
     * addPreferencesFromResource on PreferenceActivity is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each key loads its own XML, whose entries carry that key in their names; an unknown key
        // gets the 2x2 settings.
        switch (getIntent().getStringExtra(TypeOfClock.CLAVE)) {
            case TypeOfClock.CUATROXUNO:
                addPreferencesFromResource(R.xml.settings4x1);
                break;
            case TypeOfClock.CUATROXDOS:
                addPreferencesFromResource(R.xml.settings4x2);
                break;
            case TypeOfClock.CUATROXCUATRO:
                addPreferencesFromResource(R.xml.settings4x4);
                break;
            case TypeOfClock.SEISXDOS:
                addPreferencesFromResource(R.xml.settings6x2);
                break;
            case TypeOfClock.SEISXCINCO:
                addPreferencesFromResource(R.xml.settings6x5);
                break;
            default:
                addPreferencesFromResource(R.xml.settings2x2);
        }
    }

    @Override
    protected void onPause() {
        // onPause runs every time the screen leaves the foreground, not only when it finishes, so
        // each pause applies the settings as they stand then.
        super.onPause();
        Intent intent = getIntent();
        String clave = intent.getStringExtra(TypeOfClock.CLAVE);
        // Missing extras read as 0; a layout of 0 makes onUpdate derive the layout from the key.
        int layout = intent.getIntExtra(CommonMethods.LAYOUT, 0);
        int layoutId = intent.getIntExtra(CommonMethods.LAYOUTID, 0);
        int clockId = intent.getIntExtra(CommonMethods.CLOCK_ID, 0);
        int[] allids = intent.getIntArrayExtra(CommonMethods.APPWIDGET_IDS_LIST);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        // FLAG_UPDATE_CURRENT refreshes the click intents' extras, e.g. a newer id list, instead
        // of keeping the old ones.
        CommonMethods.onUpdate(this, appWidgetManager, intent.getIntExtra(CommonMethods.APPWIDGET_ID, 0), allids,
                layout, layoutId, clave, clockId, PendingIntent.FLAG_UPDATE_CURRENT);

        // The same alarm as onEnabled sets, so that onDeleted's cancel still finds it
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        int time = CommonMethods.getTime(this, clave);
        // Worked example: with time 60000 and the clock 59500 ms into a minute, synchronizeClock
        // gives 500, so the trigger is now + 1500, one second past the next whole minute.
        long updateTime = System.currentTimeMillis() + 1000 + CommonMethods.synchronizeClock(time);
        for (int id : allids) {
            // An alarm set with an equal PendingIntent replaces the earlier one, so repeated
            // pauses leave a single alarm per widget with the new period.
            alarms.setRepeating(AlarmManager.RTC, updateTime, time,
                    CommonMethods.createClockTickIntent(this, appWidgetManager, id, allids, layout, layoutId, clave, clockId, TypeOfClock.ACTION_ALARM_MANAGER, 0));
        }
    }

    /** Whether this clock size was installed and its settings not yet shown. */
    public static boolean getFirstInstall(Context context, String clave) {
        // Defaults to false when the flag was never written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("firstInstall" + clave, false);
    }

    /** The month the settings were last shown for, 13 when never. */
    public static int getUpdatePreferencesThisMonth(Context context) {
        // Reads 13 when the value was never stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("updatePreferencesThisMonth", 13);
    }

    /** Whether a widget was resized since the last tick. */
    public static boolean getUpdatePreferences(Context context) {
        // Reads false when never written, so nothing counts as resized before the first resize
        // broadcast.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("updatePreferences", false);
    }
}
