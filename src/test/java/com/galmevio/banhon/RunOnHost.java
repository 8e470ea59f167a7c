/*
 * Places one widget of each size, fires its first tick and prints each size's clock text with the
 * screen that tick opened. It then taps the 2x2 button and prints the screen and key it opened.
 * The output is for reading by eye, so nothing fails if the behaviour changes.
 */
package com.galmevio.banhon;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galmevio.banhon.commons.TypeOfClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/**
 * The run on the host: Robolectric plays the phone. Places one widget of each size, fires its
 * first tick, taps the 2x2 widget's button and prints what shows. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RunOnHost {

    @Test
    public void run() throws Exception {
        Launcher launcher = new Launcher();
        ShadowApplication phone = shadowOf(launcher.app);
        int[] ids = new int[6];
        for (int size = 0; size < 6; size++) {
            ids[size] = launcher.place(size);
            launcher.fire(launcher.alarm(ids[size]));
            // Line breaks from the date are turned into spaces, so each size prints on one line.
            System.out.println(Launcher.KEYS[size] + " clock shows " + launcher.clock(ids[size], size).replace('\n', ' ')
                    + ", screen opened: " + screen(phone.getNextStartedActivity()));
        }
        // The 2x2 widget's first-tick screen was already read above, so whatever opens now comes
        // from the tap alone.
        launcher.tap(ids[0], 0);
        Intent opened = phone.getNextStartedActivity();
        System.out.println("2x2 button tapped, screen opened: " + screen(opened)
                + (opened == null ? "" : " with clock key " + opened.getStringExtra(TypeOfClock.CLAVE)));
    }

    private static String screen(Intent opened) {
        return opened == null ? "none" : opened.getComponent().getClassName();
    }
}
