/*
 * Keeps the 4x1 clock widget ticking. onUpdate redraws each id through CommonMethods.onUpdate,
 * while onEnabled registers a repeating AlarmManager alarm for every widget of this provider using
 * the stored refresh time. onDeleted cancels those alarms by rebuilding identical tick intents,
 * which only matches if its arguments equal the ones used when scheduling. Flags shared with the
 * rest of the app live in the default SharedPreferences.
 */
package com.galmevio.banhon;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.galmevio.banhon.commons.CustomValue;
import com.galmevio.banhon.commons.TypeOfClock;

import java.util.Calendar;

public class MagicClock4x1WidgetProvider extends AppWidgetProvider {

    /**
     * Set from the stored clock style before each use in onEnabled and onDeleted; nothing depends
     * on a value from an earlier call.
     */
    int layout;

    /**
     * Each id in the batch is redrawn alike, with a literal 0 passed as the layout rather than
     * this field.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetIds[]) {
        for (int i = 0; i < appWidgetIds.length; ++i) {
            CommonMethods.onUpdate(context, appWidgetManager, appWidgetIds[i], appWidgetIds, 0, R.id.buttonRectangulo4x1, TypeOfClock.CUATROXUNO, R.id.digital_clock_rectangulo_4x1, 0);
        }
    }

    /**
     * Runs when the first widget of this provider appears, yet schedules alarms for every id the
     * provider currently reports.
     */
    @Override
    public void onEnabled(Context context) {
        // Get reference to the alarm manager service
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        //First tick one second from now
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.add(Calendar.SECOND, 1);
        
        //Get all widget ids using the provider id
        ComponentName provider = new ComponentName(context, MagicClock4x1WidgetProvider.class);
        int[] allids = AppWidgetManager.getInstance(context).getAppWidgetIds(provider);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    
        //Set the type of clock selected for this widget
        layout = CommonMethods.returnTypeDigitalAnalog(context, TypeOfClock.CUATROXUNO);
        
        //Sets the refresh time of this widget
        int time = CommonMethods.getTime(context, TypeOfClock.CUATROXUNO);
        
        CommonMethods.loadAd(context, "", CustomValue.market);
               
        // Zero or a negative refresh time skips scheduling entirely and does not record
        // firstInstall4x1.
        if (time>0)
        {
            // Example: with the clock at T ms, time 30000 and synchronizeClock returning 1200, the
            // first tick lands at T+2200 and repeats every 30000 ms.
            long updateTime = c.getTimeInMillis()+CommonMethods.synchronizeClock(time);
            for (int i = 0; i < allids.length; i++) {
            // The interval is in milliseconds; RTC alarms use wall-clock time and wait for the
            // device to wake rather than waking it.
            alarms.setRepeating(AlarmManager.RTC,
                    updateTime,
                    time,
                    CommonMethods.createClockTickIntent(context, appWidgetManager, allids[i], allids, layout, R.id.buttonRectangulo4x1, TypeOfClock.CUATROXUNO, R.id.digital_clock_rectangulo_4x1, TypeOfClock.ACTION_ALARM_MANAGER, 0));
        
           //Registers that this widget size has been installed
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            // Stored once per loop pass, so it is skipped when allids is empty; commit blocks
            // until written.
            editor.putBoolean("firstInstall4x1", true);
            editor.commit();
            }   
        }     
    }

    /**
     * The intents built here must match those from onEnabled for cancel to find them, so keep
     * resource ids, clock type and action identical.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDisabled(context);

        //Set the type of clock selected for this widget
        layout = CommonMethods.returnTypeDigitalAnalog(context, TypeOfClock.CUATROXUNO);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //Cancel the alarms of the deleted widgets
        for (int i = 0; i < appWidgetIds.length; i++) {
            am.cancel(CommonMethods.createClockTickIntent(context, appWidgetManager, appWidgetIds[i], appWidgetIds, layout, R.id.buttonRectangulo4x1, TypeOfClock.CUATROXUNO, R.id.digital_clock_rectangulo_4x1, TypeOfClock.ACTION_ALARM_MANAGER, 0));
    }
    }
    
    /**
     * Records only that preferences need refreshing; the widget id and new options are ignored and
     * nothing is redrawn.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("updatePreferences", true);
        editor.commit();
    }

}
