/*
 * Stand-in for Google's Mobile Ads SDK entry point (com.google.android.gms.ads): there is no ad
 * service to initialise.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
