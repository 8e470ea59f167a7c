/*
 * Maintains the 4x4 clock widget. Redraws go through CommonMethods.onUpdate for each id, and
 * onEnabled registers one repeating AlarmManager alarm per widget so the display refreshes at the
 * stored interval. onDeleted recreates those alarm intents for the removed ids and cancels them,
 * relying on the arguments matching what onEnabled used. Cross-component flags sit in the default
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

public class MagicClock4x4WidgetProvider extends AppWidgetProvider {

    /**
     * Overwritten with the saved clock style at the start of onEnabled and onDeleted, so no
     * earlier value is relied on.
     */
    int layout;

    /**
     * Every id in the batch is redrawn identically, with a literal 0 as the layout instead of this
     * field.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetIds[]) {
        for (int i = 0; i < appWidgetIds.length; ++i) {
            CommonMethods.onUpdate(context, appWidgetManager, appWidgetIds[i], appWidgetIds, 0, R.id.buttonCuadrado4x4, TypeOfClock.CUATROXCUATRO, R.id.digital_clock_cuadrado_4x4, 0);
        }
    }

    /**
     * Fires once the first widget of this provider exists, yet covers every id the provider
     * reports at that moment.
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
        ComponentName provider = new ComponentName(context, MagicClock4x4WidgetProvider.class);
        int[] allids = AppWidgetManager.getInstance(context).getAppWidgetIds(provider);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    
        //Set the type of clock selected for this widget
        layout = CommonMethods.returnTypeDigitalAnalog(context, TypeOfClock.CUATROXCUATRO);
        
        //Sets the refresh time of this widget
        int time = CommonMethods.getTime(context, TypeOfClock.CUATROXCUATRO);
        
        CommonMethods.loadAd(context, "", CustomValue.market);
               
        // A refresh time of zero or less leaves all alarms unscheduled and firstInstall4x4
        // unwritten.
        if (time>0)
        {
            //Synchronize clock retrieving delay time here
            long updateTime = c.getTimeInMillis()+CommonMethods.synchronizeClock(time);
            // All ids share the single start time above. For example, at T ms with time 60000 and
            // synchronizeClock giving 500, each first fires at T+1500 and then every minute.
            for (int i = 0; i < allids.length; i++) {
            // RTC alarms follow wall-clock time and are delivered once the device wakes; the
            // interval is in milliseconds.
            alarms.setRepeating(AlarmManager.RTC,
                    updateTime,
                    time,
                    CommonMethods.createClockTickIntent(context, appWidgetManager, allids[i], allids, layout, R.id.buttonCuadrado4x4, TypeOfClock.CUATROXCUATRO, R.id.digital_clock_cuadrado_4x4, TypeOfClock.ACTION_ALARM_MANAGER, 0));
            
           //Registers that this widget size has been installed
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            // Because it is inside the loop, it is stored once per id and skipped when no ids
            // exist; commit is synchronous.
            editor.putBoolean("firstInstall4x4", true);
            editor.commit();
            }   
        }     
    }

    /**
     * Cancelling depends on createClockTickIntent producing an intent equal to the scheduled one,
     * so keep these arguments aligned with onEnabled.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDisabled(context);

        //Set the type of clock selected for this widget
        layout = CommonMethods.returnTypeDigitalAnalog(context, TypeOfClock.CUATROXCUATRO);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < appWidgetIds.length; i++) {
            am.cancel(CommonMethods.createClockTickIntent(context, appWidgetManager, appWidgetIds[i], appWidgetIds, layout, R.id.buttonCuadrado4x4, TypeOfClock.CUATROXCUATRO, R.id.digital_clock_cuadrado_4x4, TypeOfClock.ACTION_ALARM_MANAGER, 0));
    }
    }

    /**
     * Only marks updatePreferences true and redraws nothing; appWidgetId and newOptions go unread.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("updatePreferences", true);
        editor.commit();
    }

}
