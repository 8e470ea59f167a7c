/*
 * Stand-in for the ad network that the app hands its ad requests to. Ads are not rebuilt here:
 * this class takes the request and serves no ad.
 */
package com.adnetwork;

import android.content.Context;

public class AdNetwork {

    /** Takes an ad request for the given unit and store; no ad is served. */
    public static void requestAd(Context context, String unit, String market) {
    }
}
