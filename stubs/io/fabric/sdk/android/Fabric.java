// Stand-in for Fabric (crash reporting is not rebuilt here): it logs how many kits it is given and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    /**
     * Only logs in this stub; Fabric itself initialises each kit it is given.
     */
    public static void with(Context context, Kit... kits) {
        Log.i("Fabric", "started " + kits.length + " kit(s); nothing is sent");
    }
}
