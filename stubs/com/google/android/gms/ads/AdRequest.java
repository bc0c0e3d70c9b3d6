/*
 * Stand-in for the ad SDK's AdRequest, which no reachable registry serves; an ad service is not
 * rebuilt here. Only the members that the app calls.
 */
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
