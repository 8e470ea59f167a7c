/*
 * Keeps the 2x2 clock widget current. onUpdate hands each widget id to CommonMethods.onUpdate, and
 * onEnabled schedules one repeating AlarmManager tick per placed widget so the face refreshes
 * without user action. onDeleted rebuilds the same tick intents for the removed ids and cancels
 * them, so both methods must pass matching resource ids, clock type and action. Settings are
 * exchanged through the default SharedPreferences.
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

public class MagicClock2x2WidgetProvider extends AppWidgetProvider {

    /**
     * Reassigned from the stored clock style at the start of onEnabled and onDeleted, so neither
     * method relies on a value left by an earlier call.
     */
    int layout;
    boolean firstInstall = false;

    /**
     * Redraws every id in the batch the same way; layout goes in as a literal 0 here, not the
     * field.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetIds[]) {
        for (int i = 0; i < appWidgetIds.length; ++i) {
            CommonMethods.onUpdate(context, appWidgetManager, appWidgetIds[i], appWidgetIds, 0, R.id.buttonCuadrado2x2, TypeOfClock.DOSXDOS, R.id.digital_clock_cuadrado_2x2, 0);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Get reference to the alarm manager service
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        //First tick one second from now
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.add(Calendar.SECOND, 1);
        
        //Get all widget ids using the provider id
        ComponentName provider = new ComponentName(context, MagicClock2x2WidgetProvider.class);
        int[] allids = AppWidgetManager.getInstance(context).getAppWidgetIds(provider);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    
        //Set the type of clock selected for this widget
        layout = CommonMethods.returnTypeDigitalAnalog(context, TypeOfClock.DOSXDOS);
        
        //Sets the refresh time of this widget
        int time = CommonMethods.getTime(context, TypeOfClock.DOSXDOS);
        
        CommonMethods.loadAd(context, "", CustomValue.market);
               
        // A refresh time of zero or less schedules no alarm and leaves firstInstall2x2 unset.
        if (time>0)
        {
            //Synchronize clock retrieving delay time here
            long updateTime = c.getTimeInMillis()+CommonMethods.synchronizeClock(time);
            // Every id shares the start computed above. For example, at T ms with time 60000 and a
            // synchronizeClock result of 2500, each alarm first fires at T+3500 and then every
            // 60000 ms.
            for (int i = 0; i < allids.length; i++) {
            // RTC follows wall-clock time without waking a sleeping device, and the interval
            // argument is in milliseconds.
            alarms.setRepeating(AlarmManager.RTC,
                    updateTime,
                    time,
                    CommonMethods.createClockTickIntent(context, appWidgetManager, allids[i], allids, layout, R.id.buttonCuadrado2x2, TypeOfClock.DOSXDOS, R.id.digital_clock_cuadrado_2x2, TypeOfClock.ACTION_ALARM_MANAGER, 0));
        
           //Registers that this widget size has been installed
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            // Written inside the loop, so it is stored once per id and never when allids is empty;
            // commit writes synchronously.
            editor.putBoolean("firstInstall2x2", true);
            editor.commit();
            }   
        }     
    }

    /**
     * Cancelling only works if createClockTickIntent yields an intent matching the one scheduled
     * in onEnabled, so these arguments must stay in step with that call.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDisabled(context);

        //Set the type of clock selected for this widget
        layout = CommonMethods.returnTypeDigitalAnalog(context, TypeOfClock.DOSXDOS);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < appWidgetIds.length; i++) {
            am.cancel(CommonMethods.createClockTickIntent(context, appWidgetManager, appWidgetIds[i], appWidgetIds, layout, R.id.buttonCuadrado2x2, TypeOfClock.DOSXDOS, R.id.digital_clock_cuadrado_2x2, TypeOfClock.ACTION_ALARM_MANAGER, 0));
    }
    }
    
    /**
     * Only raises the shared updatePreferences flag and redraws nothing; appWidgetId and
     * newOptions are not read.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("updatePreferences", true);
        editor.commit();
    }

}
