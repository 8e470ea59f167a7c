/*
 * Runs the 4x2 clock widget. onUpdate redraws every id via CommonMethods.onUpdate, and onEnabled
 * sets up a repeating AlarmManager tick per widget based on the saved refresh interval and clock
 * style. onDeleted cancels the ticks of removed widgets by recreating the same intents, so the
 * arguments in both places must agree. Shared flags go to the default SharedPreferences.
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

public class MagicClock4x2WidgetProvider extends AppWidgetProvider {

    /**
     * Refilled from the saved clock style at the top of onEnabled and onDeleted, so each call
     * works with a fresh value.
     */
    int layout;

    /**
     * Redraws all ids in the batch the same way; the layout argument here is the literal 0, not
     * this field.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetIds[]) {
        for (int i = 0; i < appWidgetIds.length; ++i) {
            CommonMethods.onUpdate(context, appWidgetManager, appWidgetIds[i], appWidgetIds, 0, R.id.buttonRectangulo4x2, TypeOfClock.CUATROXDOS, R.id.digital_clock_rectangulo_4x2, 0);
        }
    }

    /**
     * Triggered when the first widget of this provider is placed, it still schedules an alarm for
     * each id already registered.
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
        ComponentName provider = new ComponentName(context, MagicClock4x2WidgetProvider.class);
        int[] allids = AppWidgetManager.getInstance(context).getAppWidgetIds(provider);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    
        //Set the type of clock selected for this widget
        layout = CommonMethods.returnTypeDigitalAnalog(context, TypeOfClock.CUATROXDOS);
        
        //Sets the refresh time of this widget
        int time = CommonMethods.getTime(context, TypeOfClock.CUATROXDOS);
        
        CommonMethods.loadAd(context, "", CustomValue.market);
               
        // Nothing is scheduled and firstInstall4x2 is not written when the refresh time is zero or
        // below.
        if (time>0)
        {
            // Example: at T ms with time 1000 and a synchronizeClock result of 400, every widget
            // first ticks at T+1400 and then once per second.
            long updateTime = c.getTimeInMillis()+CommonMethods.synchronizeClock(time);
            for (int i = 0; i < allids.length; i++) {
            // RTC uses wall-clock time and does not wake a sleeping device; the third argument is
            // a period in milliseconds.
            alarms.setRepeating(AlarmManager.RTC,
                    updateTime,
                    time,
                    CommonMethods.createClockTickIntent(context, appWidgetManager, allids[i], allids, layout, R.id.buttonRectangulo4x2, TypeOfClock.CUATROXDOS, R.id.digital_clock_rectangulo_4x2, TypeOfClock.ACTION_ALARM_MANAGER, 0));
        
           //Registers that this widget size has been installed
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            // Inside the loop, so it is written per id and not at all when allids is empty; commit
            // saves synchronously.
            editor.putBoolean("firstInstall4x2", true);
            editor.commit();
            }   
        }     
    }

    /**
     * cancel only removes an alarm whose intent matches the scheduled one, so these
     * createClockTickIntent arguments must mirror onEnabled.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDisabled(context);
        
        //Set the type of clock selected for this widget
        layout = CommonMethods.returnTypeDigitalAnalog(context, TypeOfClock.CUATROXDOS);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < appWidgetIds.length; i++) {
            am.cancel(CommonMethods.createClockTickIntent(context, appWidgetManager, appWidgetIds[i], appWidgetIds, layout, R.id.buttonRectangulo4x2, TypeOfClock.CUATROXDOS, R.id.digital_clock_rectangulo_4x2, TypeOfClock.ACTION_ALARM_MANAGER, 0));
    }
    }

    /**
     * Sets the shared updatePreferences flag on any option change and does no redraw; the id and
     * options passed in are unused.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("updatePreferences", true);
        editor.commit();
    }
}
