/*
 * Stand-in for the ad SDK's MobileAds, which no reachable registry serves; an ad service is not
 * rebuilt here. Only the member that the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	public static void initialize(Context context, String applicationId) {
	}
}
