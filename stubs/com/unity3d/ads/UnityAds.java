// Stand-in for the Unity Ads 3 SDK, which is not served here: plain ads that are ready once loaded.
package com.unity3d.ads;

import android.app.Activity;

public class UnityAds {
    public enum FinishState { COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED }

    private static IUnityAdsListener listener;
    private static String readyPlacement;

    public static void initialize(Activity activity, String gameId, boolean testMode) {
    }

    public static void setListener(IUnityAdsListener unityAdsListener) {
        listener = unityAdsListener;
    }

    public static void load(String placementId) {
        readyPlacement = placementId;
        if (listener != null) listener.onUnityAdsReady(placementId);
    }

    public static boolean isReady(String placementId) {
        return placementId.equals(readyPlacement);
    }

    // Shows nothing: reports the ad started, then finished
    public static void show(Activity activity) {
        String placementId = readyPlacement;
        readyPlacement = null;
        if (listener != null) {
            listener.onUnityAdsStart(placementId);
            listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        }
    }
}
