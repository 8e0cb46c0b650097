/*
 * Holds static ad settings; FlashlightMaster's interstitial reads adUnitId.
 */
package com.jallavik.whistle;

@SuppressWarnings({"all"})
public class AdConfig {

    public static String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    public static int adFrequency = 5;
    public static int adCounter = 0;
}
