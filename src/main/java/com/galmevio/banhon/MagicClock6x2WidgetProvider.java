/*
 * Keeps the 6x2 clock widget refreshed. onUpdate passes each id to CommonMethods.onUpdate, and
 * onEnabled schedules a repeating AlarmManager tick for each widget of this provider at the stored
 * interval. onDeleted rebuilds the matching tick intents for removed ids and cancels them, so both
 * must pass the same resource ids, clock type and action. Shared flags are kept in the default
 * SharedPreferences.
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

public class MagicClock6x2WidgetProvider extends AppWidgetProvider {

    /**
     * Assigned from the saved clock style at the top of onEnabled and onDeleted, so no stale value
     * is used.
     */
    int layout;

    /**
     * Redraws all ids alike, passing a literal 0 as the layout rather than this field.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetIds[]) {
        for (int i = 0; i < appWidgetIds.length; ++i) {
            CommonMethods.onUpdate(context, appWidgetManager, appWidgetIds[i], appWidgetIds, 0, R.id.buttonRectangulo6x2, TypeOfClock.SEISXDOS, R.id.digital_clock_rectangulo_6x2, 0);
        }
    }

    /**
     * Called for the first widget of this provider, it schedules alarms for every id the provider
     * holds at that point.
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
        ComponentName provider = new ComponentName(context, MagicClock6x2WidgetProvider.class);
        int[] allids = AppWidgetManager.getInstance(context).getAppWidgetIds(provider);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    
        //Set the type of clock selected for this widget
        layout = CommonMethods.returnTypeDigitalAnalog(context, TypeOfClock.SEISXDOS);
        
        //Sets the refresh time of this widget
        int time = CommonMethods.getTime(context, TypeOfClock.SEISXDOS);
        
        CommonMethods.loadAd(context, "", CustomValue.market);
               
        // When the refresh time is zero or negative, no alarm is set and firstInstall6x2 stays
        // unwritten.
        if (time>0)
        {
            // Example: at T ms, time 5000 and a synchronizeClock result of 3000 give a first tick
            // at T+4000, then one every 5000 ms for each id.
            long updateTime = c.getTimeInMillis()+CommonMethods.synchronizeClock(time);
            for (int i = 0; i < allids.length; i++) {
            // The period is in milliseconds; RTC uses wall-clock time and does not wake a sleeping
            // device.
            alarms.setRepeating(AlarmManager.RTC,
                    updateTime,
                    time,
                    CommonMethods.createClockTickIntent(context, appWidgetManager, allids[i], allids, layout, R.id.buttonRectangulo6x2, TypeOfClock.SEISXDOS, R.id.digital_clock_rectangulo_6x2, TypeOfClock.ACTION_ALARM_MANAGER, 0));
        
           //Registers that this widget size has been installed
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            // Written per loop pass, so it is absent when allids is empty; commit blocks until
            // stored.
            editor.putBoolean("firstInstall6x2", true);
            editor.commit();
            }   
        }     
    }

    /**
     * For cancel to remove the alarms, the intents built here must match those scheduled in
     * onEnabled, so the arguments must stay identical.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDisabled(context);

        //Set the type of clock selected for this widget
        layout = CommonMethods.returnTypeDigitalAnalog(context, TypeOfClock.SEISXDOS);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < appWidgetIds.length; i++) {
            am.cancel(CommonMethods.createClockTickIntent(context, appWidgetManager, appWidgetIds[i], appWidgetIds, layout, R.id.buttonRectangulo6x2, TypeOfClock.SEISXDOS, R.id.digital_clock_rectangulo_6x2, TypeOfClock.ACTION_ALARM_MANAGER, 0));
    }
    }

    /**
     * Raises the shared updatePreferences flag and nothing else; the widget id and new options are
     * ignored.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("updatePreferences", true);
        editor.commit();
    }
    
}
