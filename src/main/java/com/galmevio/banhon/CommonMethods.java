/*
 * Builds the PendingIntents that carry a widget's whole description (widget id, id list, layout,
 * view ids, size key) to MagicClockWidgetReceiver, and redraws widgets from the settings stored
 * for each size key. Settings are looked up in the default SharedPreferences by name plus key,
 * e.g. "showSeconds6x2", so one size must use the same key in every call. onUpdate formats the
 * time once, then gives each widget its own view description and click intent. getTime and
 * synchronizeClock decide the tick: getTime picks the period from showSeconds, and
 * synchronizeClock aligns the first trigger to a whole period.
 */
package com.galmevio.banhon;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.adnetwork.AdNetwork;
import com.galmevio.banhon.commons.TypeOfClock;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Methods shared by the six providers, the receiver and the settings screen.
 * The settings of each clock size are read under "twentyFour", "showSeconds" and "showDate"
 * followed by its key, with the defaults of res/xml/settings*.xml.
 */
public class CommonMethods {

    /** Extra names of the widgets' intents. LAYOUTID carries the button id, CLOCK_ID the clock view id. */
    public static final String LAYOUTID = "layoutId";
    /**
     * LAYOUT carries the layout resource; when it is absent Preferences reads 0, which onUpdate
     * turns into the key's layout. APPWIDGET_ID holds the one widget, APPWIDGET_IDS_LIST every
     * widget of its size.
     */
    public static final String LAYOUT = "layout";
    public static final String CLOCK_ID = "clockId";
    public static final String APPWIDGET_ID = "appWidgetId";
    public static final String APPWIDGET_IDS_LIST = "appWidgetIdsList";

    /**
     * A broadcast to MagicClockWidgetReceiver for one widget. The widget id is the request code,
     * so each widget has its own PendingIntent for each action.
     */
    public static PendingIntent createClockTickIntent(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int[] appWidgetIds,
                                                      int layout, int layoutId, String clave, int clockId, String action, int flags) {
        Intent intent = new Intent(context, MagicClockWidgetReceiver.class);
        intent.setAction(action);
        intent.putExtra(APPWIDGET_ID, appWidgetId);
        // The whole list travels with each intent, so the settings screen can redraw and
        // reschedule every widget of the size and not only the one that sent it.
        intent.putExtra(APPWIDGET_IDS_LIST, appWidgetIds);
        intent.putExtra(LAYOUT, layout);
        intent.putExtra(LAYOUTID, layoutId);
        intent.putExtra(TypeOfClock.CLAVE, clave);
        intent.putExtra(CLOCK_ID, clockId);
        // PendingIntent identity ignores extras: it is the request code plus the action, component
        // and data. So each widget id gets separate ALARM_MANAGER and CLICK_MENU PendingIntents,
        // and a later call with the same id and action finds the existing one. With flags 0 it
        // keeps the old extras; FLAG_UPDATE_CURRENT overwrites them with these.
        return PendingIntent.getBroadcast(context, appWidgetId, intent, flags);
    }

    /**
     * Redraws every widget in appWidgetIds with the current time, formatted by the settings of
     * this clock size. A layout of 0 means the layout of the key.
     */
    public static void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int[] appWidgetIds,
                                int layout, int layoutId, String clave, int clockId, int flags) {
        // Callers that do not know the layout pass 0, as Preferences.onPause does when its intent
        // lacks the LAYOUT extra.
        if (layout == 0) {
            layout = returnTypeDigitalAnalog(context, clave);
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean twentyFour = settings.getBoolean("twentyFour" + clave, true);
        boolean showSeconds = settings.getBoolean("showSeconds" + clave, false);

        Date now = new Date();
        // Example: twentyFour false and showSeconds true give "h:mm:ss a", e.g. "3:07:09 PM"; the
        // defaults give "HH:mm", e.g. "15:07". Seconds only move on screen with the 1000 ms tick
        // that getTime derives from the same setting.
        String pattern = (twentyFour ? "HH:mm" : "h:mm") + (showSeconds ? ":ss" : "") + (twentyFour ? "" : " a");
        // The formatter is built on every call, so it picks up the current default locale and time
        // zone; a zone change shows on the next redraw.
        String text = new SimpleDateFormat(pattern).format(now);
        if (settings.getBoolean("showDate" + clave, false)) {
            // The date is added on a second line, in the user's system date format.
            text += "\n" + DateFormat.getDateFormat(context).format(now);
        }

        for (int id : appWidgetIds) {
            // A fresh RemoteViews for each widget, because each one needs a click intent whose
            // request code is its own id; the text is the same for all.
            RemoteViews views = new RemoteViews(context.getPackageName(), layout);
            views.setTextViewText(clockId, text);
            // The click intent is set again on every redraw because updateAppWidget replaces the
            // widget's whole view description, which would otherwise leave the button without a
            // handler.
            views.setOnClickPendingIntent(layoutId, createClockTickIntent(context, appWidgetManager, id, appWidgetIds, layout, layoutId, clave, clockId, TypeOfClock.ACTION_CLICK_MENU, flags));
            appWidgetManager.updateAppWidget(id, views);
        }
    }

    /** The widget layout of a clock size; only digital clocks exist. */
    public static int returnTypeDigitalAnalog(Context context, String clave) {
        // The 2x2 key and any unknown key fall to the 2x2 layout; a switch on a String throws
        // NullPointerException for a null key.
        switch (clave) {
            case TypeOfClock.CUATROXUNO:
                return R.layout.widget_rectangulo_4x1_digital;
            case TypeOfClock.CUATROXDOS:
                return R.layout.widget_rectangulo_4x2_digital;
            case TypeOfClock.CUATROXCUATRO:
                return R.layout.widget_cuadrado_4x4_digital;
            case TypeOfClock.SEISXDOS:
                return R.layout.widget_rectangulo_6x2_digital;
            case TypeOfClock.SEISXCINCO:
                return R.layout.widget_cuadrado_6x5_digital;
            default:
                return R.layout.widget_cuadrado_2x2_digital;
        }
    }

    /** The tick period in ms: every second when this clock size shows seconds, else every minute. */
    public static int getTime(Context context, String clave) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // This reads the same setting as onUpdate's seconds pattern, so the tick rate and the
        // shown precision stay in step.
        return settings.getBoolean("showSeconds" + clave, false) ? 1000 : 60000;
    }

    /** The ms from now to the next whole multiple of time, so that minute ticks land on the minute. */
    public static long synchronizeClock(long time) {
        // Example: time 60000 with the clock 45000 ms into its minute gives 15000. Exactly on a
        // boundary the remainder is 0 and the result is the full period, never 0, so it always
        // lies between 1 and time.
        return time - System.currentTimeMillis() % time;
    }

    /** Hands an ad request to the ad network. */
    public static void loadAd(Context context, String unit, String market) {
        // The arguments pass straight through; nothing is checked or defaulted here.
        AdNetwork.requestAd(context, unit, market);
    }
}
