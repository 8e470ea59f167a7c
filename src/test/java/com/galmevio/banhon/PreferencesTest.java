/*
 * Checks how the settings screen is reached and what it does. The first tick of a new size opens
 * it once, carrying the same extras createClockTickIntent packs, and later ticks open nothing. A
 * tap opens it for the tapped widget with its size's full id list. A resize sets a flag that the
 * next tick clears, and leaving the screen redraws the clock and resets its alarm period. phone
 * records the activities started, which getNextStartedActivity hands out one at a time.
 */
package com.galmevio.banhon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.galmevio.banhon.commons.TypeOfClock;
import com.galmevio.banhon.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Launcher launcher = new Launcher();
    private final ShadowApplication phone = shadowOf(launcher.app);
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(launcher.app);

    @Test
    public void firstTickOpensTheSettingsOnce() throws Exception {
        // Index 3 is the 4x4 size.
        int id = launcher.place(3);
        launcher.fire(launcher.alarm(id));

        // Pops the oldest started activity, or gives null when none was started.
        Intent opened = phone.getNextStartedActivity();
        assertEquals(Preferences.class.getName(), opened.getComponent().getClassName());
        assertEquals(TypeOfClock.CUATROXCUATRO, opened.getStringExtra(TypeOfClock.CLAVE));
        assertEquals(R.id.buttonCuadrado4x4, opened.getIntExtra(CommonMethods.LAYOUTID, 0));
        assertEquals(R.id.digital_clock_cuadrado_4x4, opened.getIntExtra(CommonMethods.CLOCK_ID, 0));
        // The layout is the one for the key, as returnTypeDigitalAnalog gives for 4x4.
        assertEquals(R.layout.widget_cuadrado_4x4_digital, opened.getIntExtra(CommonMethods.LAYOUT, 0));
        assertEquals(id, opened.getIntExtra(CommonMethods.APPWIDGET_ID, 0));
        assertArrayEquals(new int[] {id}, opened.getIntArrayExtra(CommonMethods.APPWIDGET_IDS_LIST));
        // A default of true in the read proves that the flag was written as false, not just left
        // unset.
        assertFalse(settings.getBoolean("firstInstall4x4", true));
        // A default of 0 in the read proves that 13 was written.
        assertEquals(13, settings.getInt("updatePreferencesThisMonth", 0));

        launcher.fire(launcher.alarm(id));
        // The first-install flag is now false, so this tick starts nothing.
        assertNull(phone.getNextStartedActivity());
    }

    @Test
    public void firstTickOpensNothingWhenNoWidgetOfTheSizeIsLeft() throws Exception {
        int id = launcher.place(5);
        // The alarm is fetched before remove, which cancels it, so the tick can still be fired
        // afterwards.
        ScheduledAlarm alarm = launcher.alarm(id);
        launcher.remove(id, 5);

        launcher.fire(alarm);

        assertNull(phone.getNextStartedActivity());
    }

    @Test
    public void tappingTheButtonOpensTheSettingsOfThatWidget() throws Exception {
        int first = launcher.place(2);
        int second = launcher.place(2);
        launcher.fire(launcher.alarm(first));
        // Consumes the screen opened by the first tick, so the next read sees only the tap's.
        phone.getNextStartedActivity();

        launcher.tap(second, 2);

        Intent opened = phone.getNextStartedActivity();
        assertEquals(Preferences.class.getName(), opened.getComponent().getClassName());
        assertEquals(TypeOfClock.CUATROXDOS, opened.getStringExtra(TypeOfClock.CLAVE));
        assertEquals(second, opened.getIntExtra(CommonMethods.APPWIDGET_ID, 0));
        // The list holds both widgets of the size, in the order they were placed.
        assertArrayEquals(new int[] {first, second}, opened.getIntArrayExtra(CommonMethods.APPWIDGET_IDS_LIST));
    }

    @Test
    public void resizingSetsUpdatePreferencesUntilTheNextTick() throws Exception {
        int id = launcher.place(1);
        // A resize reaches the provider as ACTION_APPWIDGET_OPTIONS_CHANGED with the new options
        // bundle; an empty one is enough here.
        launcher.send(new ComponentName(launcher.app, MagicClock4x1WidgetProvider.class),
                new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, new Bundle()));
        assertTrue(Preferences.getUpdatePreferences(launcher.app));

        launcher.fire(launcher.alarm(id));
        assertFalse(Preferences.getUpdatePreferences(launcher.app));
    }

    @Test
    public void leavingTheScreenAppliesTheNewSettings() throws Exception {
        int id = launcher.place(0);
        launcher.fire(launcher.alarm(id));
        // Starts the screen with the very intent the tick sent; setup runs create, start and
        // resume.
        ActivityController<Preferences> screen = Robolectric.buildActivity(Preferences.class, phone.getNextStartedActivity()).setup();

        // Checking a CheckBoxPreference persists its value under its key, which is what onPause
        // then reads.
        check(screen, "twentyFour2x2", false);
        check(screen, "showSeconds2x2", true);
        long before = System.currentTimeMillis();
        screen.pause();
        Launcher.assertShowsTime("h:mm:ss a", before, launcher.clock(id, 0));
        // Seconds turned on make getTime return 1000, and the rescheduled alarm takes that period.
        assertEquals(1000, launcher.alarm(id).interval);

        // The screen is resumed and paused again, because each onPause applies the settings
        // present at that moment.
        screen.resume();
        check(screen, "showSeconds2x2", false);
        screen.pause();
        assertEquals(60000, launcher.alarm(id).interval);
    }

    /**
     * findPreference on PreferenceActivity is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    private static void check(ActivityController<Preferences> screen, String key, boolean checked) {
        ((CheckBoxPreference) screen.get().findPreference(key)).setChecked(checked);
    }
}
