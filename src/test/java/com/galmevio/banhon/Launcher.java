/*
 * Stands in for the home-screen host and the system under Robolectric. It binds widget ids, sends
 * the provider broadcasts a launcher would, and reads back the views the shadow widget manager
 * inflated. place sends an enabled broadcast only for a provider's first widget, then an update;
 * remove unbinds and sends a delete. alarm looks up a widget's scheduled tick by the id in its
 * intent, and fire delivers it. Every send, tap and fire idles the main looper, so receivers have
 * finished before the caller asserts.
 */
package com.galmevio.banhon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.widget.TextView;

import com.galmevio.banhon.commons.TypeOfClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Does the launcher's and the system's part for the tests and the run on the host: places,
 * taps and removes widgets, and fires their alarms. Sizes are indexes into these arrays.
 */
class Launcher {

    /**
     * The five arrays are parallel: index 0 is 2x2, then 4x1, 4x2, 4x4, 6x2 and 6x5. The order
     * must match in all of them, since a size index picks the provider, config, button, clock view
     * and key together.
     */
    static final Class<?>[] PROVIDERS = {MagicClock2x2WidgetProvider.class, MagicClock4x1WidgetProvider.class, MagicClock4x2WidgetProvider.class,
            MagicClock4x4WidgetProvider.class, MagicClock6x2WidgetProvider.class, MagicClock6x5WidgetProvider.class};
    static final int[] CONFS = {R.xml.widget_conf_2x2, R.xml.widget_conf_4x1, R.xml.widget_conf_4x2,
            R.xml.widget_conf_4x4, R.xml.widget_conf_6x2, R.xml.widget_conf_6x5};
    static final int[] BUTTONS = {R.id.buttonCuadrado2x2, R.id.buttonRectangulo4x1, R.id.buttonRectangulo4x2,
            R.id.buttonCuadrado4x4, R.id.buttonRectangulo6x2, R.id.buttonCuadrado6x5};
    static final int[] CLOCKS = {R.id.digital_clock_cuadrado_2x2, R.id.digital_clock_rectangulo_4x1, R.id.digital_clock_rectangulo_4x2,
            R.id.digital_clock_cuadrado_4x4, R.id.digital_clock_rectangulo_6x2, R.id.digital_clock_cuadrado_6x5};
    static final String[] KEYS = {TypeOfClock.DOSXDOS, TypeOfClock.CUATROXUNO, TypeOfClock.CUATROXDOS,
            TypeOfClock.CUATROXCUATRO, TypeOfClock.SEISXDOS, TypeOfClock.SEISXCINCO};

    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    final ShadowAppWidgetManager host = shadowOf(manager);
    final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    /**
     * Ids start at 1 and are never reused within one Launcher, so a widget id never matches the -1
     * that alarm uses for a missing extra.
     */
    private int nextId = 1;

    /** Binds a new widget id of that size; the first of its provider gets the enabled broadcast. */
    int place(int size) throws Exception {
        ComponentName provider = new ComponentName(app, PROVIDERS[size]);
        int id = nextId++;
        // No ids bound for this provider means this is its first widget, the point where the
        // system sends ACTION_APPWIDGET_ENABLED.
        if (manager.getAppWidgetIds(provider).length == 0) {
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = provider;
            XmlResourceParser conf = app.getResources().getXml(CONFS[size]);
            // Advances past the XML prolog to the first start tag, the root element whose
            // attributes hold the widget config.
            while (conf.next() != XmlPullParser.START_TAG) {
            }
            // Reads the resource id of android:initialLayout, which the shadow needs to inflate
            // the widget's views; 0 when absent.
            info.initialLayout = conf.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
            host.addBoundWidget(id, info);
            send(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        } else {
            // Later widgets of the same provider are bound by id alone.
            host.bindAppWidgetId(id, provider);
        }
        // Robolectric also hands an explicit broadcast to every receiver whose filter takes its
        // action; the system does not. A data Uri, which no provider's filter takes, keeps it to one.
        send(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Uri.parse("widget:" + id))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        return id;
    }

    /** The host deletes the widget: it is unbound and its provider told. */
    void remove(int id, int size) {
        // The shadow offers no unbind call, so the widget is taken out of its private map by
        // reflection. It is unbound before the delete broadcast, as the host does, so the provider
        // no longer sees it among its ids.
        Map<Integer, ?> bound = ReflectionHelpers.getField(host, "widgetInfos");
        bound.remove(id);
        send(new ComponentName(app, PROVIDERS[size]), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    void send(ComponentName provider, Intent intent) {
        // Setting the component makes the broadcast explicit, aimed at the one provider as the
        // system would.
        app.sendBroadcast(intent.setComponent(provider));
        // Runs the queued receivers now, so their effects are visible when send returns.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the widget's button, which sends its click PendingIntent. */
    void tap(int id, int size) {
        // Clicking the view inflated by the shadow fires the PendingIntent that
        // setOnClickPendingIntent attached to that button.
        host.getViewFor(id).findViewById(BUTTONS[size]).performClick();
        ShadowLooper.idleMainLooper();
    }

    String clock(int id, int size) {
        return ((TextView) host.getViewFor(id).findViewById(CLOCKS[size])).getText().toString();
    }

    ScheduledAlarm alarm(int id) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The first alarm whose saved intent names this widget id; null when none is left,
            // e.g. after remove.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(CommonMethods.APPWIDGET_ID, -1) == id) {
                return alarm;
            }
        }
        return null;
    }

    void fire(ScheduledAlarm alarm) throws Exception {
        // Sends the saved broadcast once; it does not advance or reschedule the alarm.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
    }

    /** The text is the time in that pattern, at some moment from before until now. */
    static void assertShowsTime(String pattern, long before, String text) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Two formats are accepted because the minute or second may roll over between before and
        // now, e.g. before at 10:59:59.9 and the check at 11:00:00.1.
        assertTrue(text, text.equals(format.format(new Date(before))) || text.equals(format.format(new Date())));
    }
}
