// Stand-in for the MoPub ad SDK (ads are not rebuilt here).
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
