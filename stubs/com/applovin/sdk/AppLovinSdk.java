// Stand-in for the AppLovin ad SDK (ads are not rebuilt here).
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    /**
     * Does nothing in this stub, unlike AppLovin, which starts its SDK.
     */
    public static void initializeSdk(Context context) {
    }
}
