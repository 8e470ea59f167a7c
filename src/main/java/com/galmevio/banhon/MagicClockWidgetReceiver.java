/*
 * Handles every broadcast sent to the clock widgets, along two paths. On a time, date or timezone
 * change, it walks this package's widget providers. From each provider's initial layout it picks
 * the layout, button, clock view and type key, then sets a repeating one-second alarm per widget
 * id using a PendingIntent from CommonMethods.createClockTickIntent. Any other intent carries a
 * type key, layout and ids as extras: the receiver may first open the Preferences activity, then
 * redraws through CommonMethods.onUpdate on an alarm tick or opens Preferences on a menu click.
 * idsDelTipoReloj maps a type key to the widget ids of its provider class.
 */
package com.galmevio.banhon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galmevio.banhon.commons.TypeOfClock;
import com.galmevio.banhon.preferences.Preferences;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The Class MagicClockWidgetReceiver.
 * This is the general BroadcastReceiver for all widgets. 
 */
public class MagicClockWidgetReceiver extends BroadcastReceiver
{
	/** The last context received. */
	public static Context contexto = null;
	
	public static String CALORETE_RECEIVER = "com.calorete.RECEIVER";
			
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		contexto = context;
				
		//Intents that need to update all widgets and create a new alarm to do this
		String action = intent.getAction();
					
		// A clock or timezone change reschedules the one-second tick alarm for every widget id of
		// this application's providers.
		if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_DATE_CHANGED.equals(action)  || Intent.ACTION_TIMEZONE_CHANGED.equals(action) )
		{
			AppWidgetManager appWM = AppWidgetManager.getInstance(context);
			
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			// getInstalledProviders returns the providers of every installed application, so the
			// loop below must filter by package.
			List<AppWidgetProviderInfo> listaProviders = appWM.getInstalledProviders();
				
			for(AppWidgetProviderInfo myWidget : listaProviders)
			{
				// Providers from other packages are skipped, so only this application's widget ids
				// get an alarm.
				if (!myWidget.provider.getPackageName().equals(context.getPackageName())) continue;
				
				int[] listaIdsWidgets = appWM.getAppWidgetIds(myWidget.provider);
				
				for (int idWidget:listaIdsWidgets)
				{
					//Configuration by default for 2x2 widget
					int widgetLayout=R.layout.widget_cuadrado_2x2_digital;
					// The defaults apply to any provider whose initial layout matches none of the
					// six branches below, so an unknown layout is driven as a 2x2 digital clock.
					int buttonId=R.id.buttonCuadrado2x2;
					String clave=TypeOfClock.DOSXDOS;
					int idDigitalClock=R.id.digital_clock_cuadrado_2x2;
					
					if (myWidget.initialLayout==R.layout.widget_cuadrado_2x2_digital)
					{					
						// Each branch sets the four values together. For example, a provider with
						// widget_rectangulo_4x1_digital yields buttonRectangulo4x1, key CUATROXUNO
						// and digital_clock_rectangulo_4x1.
						widgetLayout=myWidget.initialLayout;
						buttonId=R.id.buttonCuadrado2x2;
						clave=TypeOfClock.DOSXDOS;
						idDigitalClock=R.id.digital_clock_cuadrado_2x2;					
						
					}
					else if (myWidget.initialLayout==R.layout.widget_rectangulo_4x1_digital)
					{					
						widgetLayout=myWidget.initialLayout;
						buttonId=R.id.buttonRectangulo4x1;
						clave=TypeOfClock.CUATROXUNO;
						idDigitalClock=R.id.digital_clock_rectangulo_4x1;
					}
					else if (myWidget.initialLayout==R.layout.widget_rectangulo_4x2_digital)
					{					
						widgetLayout=myWidget.initialLayout;
						buttonId=R.id.buttonRectangulo4x2;
						clave=TypeOfClock.CUATROXDOS;
						idDigitalClock=R.id.digital_clock_rectangulo_4x2;
					}
					else if (myWidget.initialLayout==R.layout.widget_cuadrado_4x4_digital)
					{
						widgetLayout=myWidget.initialLayout;
						buttonId=R.id.buttonCuadrado4x4;
						clave=TypeOfClock.CUATROXCUATRO;
						idDigitalClock=R.id.digital_clock_cuadrado_4x4;
					}
					else if (myWidget.initialLayout==R.layout.widget_rectangulo_6x2_digital)
					{
						widgetLayout=myWidget.initialLayout;
						buttonId=R.id.buttonRectangulo6x2;
						clave=TypeOfClock.SEISXDOS;
						idDigitalClock=R.id.digital_clock_rectangulo_6x2;
					}
					else if (myWidget.initialLayout==R.layout.widget_cuadrado_6x5_digital)
					{
						widgetLayout=myWidget.initialLayout;
						buttonId=R.id.buttonCuadrado6x5;
						clave=TypeOfClock.SEISXCINCO;
						idDigitalClock=R.id.digital_clock_cuadrado_6x5;
					}																	
					
					// The widget id is passed both on its own and as a one-element array, so each
					// tick intent targets a single widget.
					PendingIntent tickIntent = CommonMethods.createClockTickIntent(context, appWM, idWidget, new int[] { idWidget },
																			widgetLayout,buttonId,
																			clave,idDigitalClock,
																			TypeOfClock.ACTION_ALARM_MANAGER, PendingIntent.FLAG_UPDATE_CURRENT);
					// A trigger time of 0 lies in the past, so the first tick fires at once and
					// then repeats every 1000 ms. RTC does not wake a sleeping device. If the
					// PendingIntent equals one from an earlier call, the alarm manager replaces
					// that alarm instead of adding another.
					alarmManager.setRepeating(AlarmManager.RTC, 0, 1000, tickIntent);
				}
			}	
		}
		else //Other Intents
		{	
			//Load data of intent
			int layoutId = intent.getIntExtra(CommonMethods.LAYOUTID, 0);					
			// The integer extras fall back to 0 when absent. A null key would fail at the first
			// equals call in idsDelTipoReloj.
			String clave = intent.getStringExtra(TypeOfClock.CLAVE);
			
			int clockId = intent.getIntExtra(CommonMethods.CLOCK_ID, 0);
			
			int [] allids = idsDelTipoReloj(context, clave);
			
			// This layout value, not layoutId, is the one forwarded as CommonMethods.LAYOUT to
			// both the preferences activity and onUpdate.
			int layout = CommonMethods.returnTypeDigitalAnalog(context,clave);
			
			int widgetId = intent.getIntExtra(CommonMethods.APPWIDGET_ID, 0);
							
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
												
			//Load boolean values of SharedPreferences
			boolean firstInstall = Preferences.getFirstInstall(context,clave);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(contexto);
			SharedPreferences.Editor editor = settings.edit();
						
			//uptadePreferencesThisMonth control
			Calendar calendario = new GregorianCalendar(); 
			// Calendar.MONTH runs from 0 to 11 and is compared with the stored month below.
			int mesActual = calendario.get(Calendar.MONTH);
			int mesHastaElQueSonValidas = Preferences.getUpdatePreferencesThisMonth(context);
			boolean actualizarPreferencias = Preferences.getUpdatePreferences(context);
			
			//Check if we need to change preferences.
		     if((firstInstall==true)&&(mesActual!=mesHastaElQueSonValidas)||((firstInstall==true)&&(actualizarPreferencias==true)))
			 {	 
				
				 Intent preferencesActivity = new Intent().setClass(context, Preferences.class);
				 preferencesActivity.putExtra(TypeOfClock.CLAVE, clave);
				 preferencesActivity.putExtra(CommonMethods.LAYOUTID, layoutId);
				 preferencesActivity.putExtra(CommonMethods.LAYOUT, layout);
				 preferencesActivity.putExtra(CommonMethods.APPWIDGET_IDS_LIST, allids);
			     preferencesActivity.putExtra(CommonMethods.CLOCK_ID, clockId);
				 preferencesActivity.putExtra(CommonMethods.APPWIDGET_ID, widgetId);		 		 
				 preferencesActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 
				 //We mark the flag of this type of widget to false, this is done because the widget has been install and this flags are not needed
				 boolean changeValue = false;
				 
				 // Only the six known keys clear a firstInstall flag. Any other key leaves
				 // changeValue false, and no activity is started.
				 if(clave.equals(TypeOfClock.SEISXCINCO))
					{
					 	editor.putBoolean("firstInstall6x5", false); 
					 	editor.commit();
					 	changeValue = true;
					}
				 else if(clave.equals(TypeOfClock.SEISXDOS)) 
					{
					 	editor.putBoolean("firstInstall6x2", false); 
					 	editor.commit();
					 	changeValue = true;
					}
				 else if(clave.equals(TypeOfClock.CUATROXCUATRO)) 
				 	{
					 	editor.putBoolean("firstInstall4x4", false); 
					 	editor.commit();
					 	changeValue = true;
				 	}
				 else if(clave.equals(TypeOfClock.CUATROXDOS)) 
					{
					 	editor.putBoolean("firstInstall4x2", false); 
					 	editor.commit();
					 	changeValue = true;
					}
				 else if(clave.equals(TypeOfClock.CUATROXUNO)) 
					{
					 	editor.putBoolean("firstInstall4x1", false); 
					 	editor.commit();
					 	changeValue = true;
					}
				 else if(clave.equals(TypeOfClock.DOSXDOS)) 
					{
					 	editor.putBoolean("firstInstall2x2", false); 
					 	editor.commit();
					 	changeValue = true;
					}
				 
				 			 
				 if(changeValue==true){
					 //Wait two seconds before checking the installed widgets of this type
					 try { Thread.sleep(2000); } catch (Exception e) {}
					 
					 // The ids are read again after the pause. The activity starts only when at
					 // least one widget of this type is placed.
					 int [] idsDelTipo = idsDelTipoReloj(context, clave);
					 int len = idsDelTipo.length;
					 
					 if(len!=0){					 
						 //13 is not a valid month, so the stored month never matches the current one
						 editor.putInt("updatePreferencesThisMonth",13);
						 editor.commit();		
						 context.startActivity(preferencesActivity);
					 }			 
				}	
			}	
	    
			// The update flag is cleared on every non-time intent, whether or not the prompt path
			// ran.
			editor.putBoolean("updatePreferences", false);
			editor.commit();	    
			
			//OUR WIDGETS CONTROL 			
			if(action.equals(TypeOfClock.ACTION_ALARM_MANAGER))
			 {
				CommonMethods.onUpdate(context, appWidgetManager, widgetId, allids, layout, layoutId, clave, clockId, PendingIntent.FLAG_UPDATE_CURRENT);
			 }	 	 	 
			 else if(action.equals(TypeOfClock.ACTION_CLICK_MENU))
			 {
				 // A menu click opens preferences with the same extras as the first-install
				 // prompt, but without touching any flag.
				 Intent preferencesActivity = new Intent().setClass(context, Preferences.class);	
				 preferencesActivity.putExtra(TypeOfClock.CLAVE, clave);
				 preferencesActivity.putExtra(CommonMethods.LAYOUTID, layoutId);
				 preferencesActivity.putExtra(CommonMethods.LAYOUT, layout);
				 preferencesActivity.putExtra(CommonMethods.APPWIDGET_IDS_LIST, allids);
			     preferencesActivity.putExtra(CommonMethods.CLOCK_ID, clockId);
				 preferencesActivity.putExtra(CommonMethods.APPWIDGET_ID, widgetId);		 
				 preferencesActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
				 context.startActivity(preferencesActivity);	
			 }
		}
	}
	
	/**
	 * Returns the ids placed for the provider class matching the type key, which may be an empty
	 * array. It returns null when the key matches none of the six types.
	 */
	public int[] idsDelTipoReloj (Context ctx, String tipoDeReloj)
	{
		int [] allids = null;
		
		if(tipoDeReloj.equals(TypeOfClock.SEISXCINCO)) 
		{
			 ComponentName cn6x5 = new ComponentName(ctx, MagicClock6x5WidgetProvider.class);     	   
			 AppWidgetManager awm6x5 = AppWidgetManager.getInstance(ctx);
			 allids = awm6x5.getAppWidgetIds(cn6x5);
		}		
		else if(tipoDeReloj.equals(TypeOfClock.SEISXDOS)) 
		{
			 ComponentName cn6x2 = new ComponentName(ctx, MagicClock6x2WidgetProvider.class);     	   
			 AppWidgetManager awm6x2 = AppWidgetManager.getInstance(ctx);
			 allids = awm6x2.getAppWidgetIds(cn6x2);
		}		
		else if(tipoDeReloj.equals(TypeOfClock.CUATROXCUATRO)) 
		{
			 ComponentName cn4x4 = new ComponentName(ctx, MagicClock4x4WidgetProvider.class);     	   
			 AppWidgetManager awm4x4 = AppWidgetManager.getInstance(ctx);
			 allids = awm4x4.getAppWidgetIds(cn4x4);		 
		}
		else if(tipoDeReloj.equals(TypeOfClock.CUATROXDOS)) 
		{
			 ComponentName cn4x2 = new ComponentName(ctx, MagicClock4x2WidgetProvider.class);     	   
			 AppWidgetManager awm4x2 = AppWidgetManager.getInstance(ctx);
			 allids = awm4x2.getAppWidgetIds(cn4x2);
		}
		else if(tipoDeReloj.equals(TypeOfClock.CUATROXUNO)) 
		{
			 ComponentName cn4x1 = new ComponentName(ctx, MagicClock4x1WidgetProvider.class);     	   
			 AppWidgetManager awm4x1 = AppWidgetManager.getInstance(ctx);
			 allids = awm4x1.getAppWidgetIds(cn4x1);		 
		}
		else if(tipoDeReloj.equals(TypeOfClock.DOSXDOS)) 
		{
			 ComponentName cn2x2 = new ComponentName(ctx, MagicClock2x2WidgetProvider.class);     	   
			 AppWidgetManager awm2x2 = AppWidgetManager.getInstance(ctx);
			 allids = awm2x2.getAppWidgetIds(cn2x2);
		}		
		return allids;
	}	
}//end of class
