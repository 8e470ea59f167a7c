/*
 * Checks the widgets end to end through Launcher: placing each size, the tick set when a provider
 * is enabled, the per-widget ticks after a time zone change, cancelling one widget's alarm on
 * delete, and the per-size settings in the drawn text. Settings are written straight to the
 * default SharedPreferences before placing or firing, because the redraw reads them each time. The
 * last test checks synchronizeClock's range directly.
 */
package com.galmevio.banhon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.galmevio.banhon.commons.TypeOfClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

/**
 * Robolectric gives each test a fresh application, so settings, bound widgets and alarms start
 * empty.
 */
@RunWith(RobolectricTestRunner.class)
public class MagicClockWidgetsTest {

    private final Launcher launcher = new Launcher();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(launcher.app);

    @Test
    public void placingEachSizeDrawsTheCurrentTime() throws Exception {
        // With no stored settings every size uses the 24-hour pattern without seconds.
        for (int size = 0; size < 6; size++) {
            long before = System.currentTimeMillis();
            int id = launcher.place(size);
            Launcher.assertShowsTime("HH:mm", before, launcher.clock(id, size));
        }
    }

    @Test
    public void onEnabledSetsAMinuteTickThatRedrawsTheWidget() throws Exception {
        long before = System.currentTimeMillis();
        int id = launcher.place(1);
        long after = System.currentTimeMillis();

        ScheduledAlarm alarm = launcher.alarm(id);
        assertEquals(AlarmManager.RTC, alarm.type);
        // A minute period, since showSeconds4x1 is unset and defaults to false.
        assertEquals(60000, alarm.interval);
        // now + 1 s, then on to the next whole minute
        assertTrue(1000 - alarm.triggerAtTime % 60000 <= after - before);
        // The trigger lies more than a second ahead and at most a full minute plus a second past
        // the end of place.
        assertTrue(alarm.triggerAtTime > before + 1000 && alarm.triggerAtTime <= after + 61000);
        assertTrue(settings.getBoolean("firstInstall4x1", false));

        // The setting is changed after the alarm exists; the tick still shows seconds because the
        // redraw reads the settings when it runs.
        settings.edit().putBoolean("showSeconds4x1", true).commit();
        long tick = System.currentTimeMillis();
        launcher.fire(alarm);
        Launcher.assertShowsTime("HH:mm:ss", tick, launcher.clock(id, 1));
    }

    @Test
    public void timeChangeGivesEveryWidgetASecondTick() throws Exception {
        // Two 6x5 widgets check that the second one of a provider, bound without an enabled
        // broadcast, also gets its own tick.
        int[] ids = {launcher.place(0), launcher.place(5), launcher.place(5)};
        int[] sizes = {0, 5, 5};
        // another application's widget, which is not a clock of this one
        AppWidgetProviderInfo other = new AppWidgetProviderInfo();
        other.provider = new ComponentName("com.example.other", "com.example.other.Widget");
        launcher.host.addBoundWidget(99, other);

        // An implicit broadcast, sent to every receiver whose filter takes it, as the system does.
        launcher.app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        ShadowLooper.idleMainLooper();

        for (int i = 0; i < ids.length; i++) {
            ScheduledAlarm alarm = launcher.alarm(ids[i]);
            assertEquals(1000, alarm.interval);
            // A trigger time of 0 lies in the past, so these alarms are due at once.
            assertEquals(0, alarm.triggerAtTime);
            // the size is told from the provider info's initialLayout
            Intent tick = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(Launcher.KEYS[sizes[i]], tick.getStringExtra(TypeOfClock.CLAVE));
            assertEquals(Launcher.BUTTONS[sizes[i]], tick.getIntExtra(CommonMethods.LAYOUTID, 0));
            assertEquals(Launcher.CLOCKS[sizes[i]], tick.getIntExtra(CommonMethods.CLOCK_ID, 0));
        }
        // The foreign widget must get no tick, so the clock's ids come only from this app's
        // providers.
        assertNull(launcher.alarm(99));
    }

    @Test
    public void deletingAWidgetCancelsOnlyItsAlarm() throws Exception {
        int kept = launcher.place(2);
        int deleted = launcher.place(3);

        // Index 3 is 4x4, index 2 is 4x2, so the kept widget belongs to another provider.
        launcher.remove(deleted, 3);

        assertNull(launcher.alarm(deleted));
        assertNotNull(launcher.alarm(kept));
    }

    @Test
    public void clockFollowsTheSettingsOfItsSize() throws Exception {
        // Only 4x4 and 6x2 are changed, so each placed clock shows that its own key's settings are
        // the ones read.
        settings.edit().putBoolean("twentyFour4x4", false)
                .putBoolean("showSeconds6x2", true).putBoolean("showDate6x2", true).commit();
        long before = System.currentTimeMillis();
        int twelveHour = launcher.place(3);
        int withDate = launcher.place(4);

        Launcher.assertShowsTime("h:mm a", before, launcher.clock(twelveHour, 3));
        // With showDate the text has two lines: the time, then the date.
        String[] lines = launcher.clock(withDate, 4).split("\n");
        Launcher.assertShowsTime("HH:mm:ss", before, lines[0]);
        assertEquals(DateFormat.getDateFormat(launcher.app).format(new Date()), lines[1]);
    }

    @Test
    public void synchronizeClockReachesTheNextWholePeriod() {
        for (long period : new long[] {1000, 60000}) {
            long before = System.currentTimeMillis();
            long offset = CommonMethods.synchronizeClock(period);
            long after = System.currentTimeMillis();
            // The offset is never 0; on an exact boundary it is the whole period.
            assertTrue(offset > 0 && offset <= period);
            // After adding the offset the clock sits at a whole period, allowing for the ms that
            // passed during the call.
            assertTrue((after + offset) % period <= after - before);
        }
    }
}
