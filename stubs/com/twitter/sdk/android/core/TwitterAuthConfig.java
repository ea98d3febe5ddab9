// Stand-in for Twitter Kit's app credentials (sign-in is not rebuilt here).
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    /**
     * The keys are dropped here; Twitter Kit keeps them and returns them from its getters.
     */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
