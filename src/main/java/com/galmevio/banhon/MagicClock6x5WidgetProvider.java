/*
 * Drives the 6x5 clock widget. onUpdate refreshes each id through CommonMethods.onUpdate, and
 * onEnabled sets one repeating AlarmManager alarm per widget using the saved interval and clock
 * style. onDeleted cancels the alarms of removed widgets by recreating the same intents, which
 * only works while its arguments match onEnabled. Flags shared with other parts of the app are
 * kept in the default SharedPreferences.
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

public class MagicClock6x5WidgetProvider extends AppWidgetProvider {

    /**
     * Refreshed from the saved clock style at the start of onEnabled and onDeleted, so neither
     * depends on an earlier value.
     */
    int layout;

    /**
     * Each id is redrawn the same way, with the literal 0 passed as the layout instead of this
     * field.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetIds[]) {
        for (int i = 0; i < appWidgetIds.length; ++i) {
            CommonMethods.onUpdate(context, appWidgetManager, appWidgetIds[i], appWidgetIds, 0, R.id.buttonCuadrado6x5, TypeOfClock.SEISXCINCO, R.id.digital_clock_cuadrado_6x5, 0);
        }
    }

    /**
     * Runs when this provider's first widget is added, yet schedules alarms for every id it
     * currently has.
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
        ComponentName provider = new ComponentName(context, MagicClock6x5WidgetProvider.class);
        int[] allids = AppWidgetManager.getInstance(context).getAppWidgetIds(provider);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    
        //Set the type of clock selected for this widget
        layout = CommonMethods.returnTypeDigitalAnalog(context, TypeOfClock.SEISXCINCO);
        
        //Sets the refresh time of this widget
        int time = CommonMethods.getTime(context, TypeOfClock.SEISXCINCO);
        
        CommonMethods.loadAd(context, "", CustomValue.market);
               
        // Zero or a negative refresh time means no alarms are set and firstInstall6x5 is not
        // recorded.
        if (time>0)
        {
            // Example: at T ms with time 60000 and synchronizeClock returning 59000, every widget
            // first ticks at T+60000, then every 60000 ms.
            long updateTime = c.getTimeInMillis()+CommonMethods.synchronizeClock(time);
            for (int i = 0; i < allids.length; i++) {
            // RTC follows wall-clock time and waits for the device to wake; the interval argument
            // is in milliseconds.
            alarms.setRepeating(AlarmManager.RTC,
                    updateTime,
                    time,
                    CommonMethods.createClockTickIntent(context, appWidgetManager, allids[i], allids, layout, R.id.buttonCuadrado6x5, TypeOfClock.SEISXCINCO, R.id.digital_clock_cuadrado_6x5, TypeOfClock.ACTION_ALARM_MANAGER, 0));
        
           //Registers that this widget size has been installed
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            // Set inside the loop, so once per id and never when allids is empty; commit writes
            // synchronously.
            editor.putBoolean("firstInstall6x5", true);
            editor.commit();
            }   
        }     
    }

    /**
     * The alarms are found only if createClockTickIntent builds intents equal to the ones
     * scheduled, so these arguments must track onEnabled exactly.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDisabled(context);
        
        //Set the type of clock selected for this widget
        layout = CommonMethods.returnTypeDigitalAnalog(context, TypeOfClock.SEISXCINCO);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < appWidgetIds.length; i++) {
            am.cancel(CommonMethods.createClockTickIntent(context, appWidgetManager, appWidgetIds[i], appWidgetIds, layout, R.id.buttonCuadrado6x5, TypeOfClock.SEISXCINCO, R.id.digital_clock_cuadrado_6x5, TypeOfClock.ACTION_ALARM_MANAGER, 0));
        
        }
    }

    /**
     * Only flags updatePreferences as true, with no redraw; appWidgetId and newOptions are not
     * used.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("updatePreferences", true);
        editor.commit();
    }

}
