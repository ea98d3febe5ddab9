// Stand-in for Crashlytics' core (crash reporting is not rebuilt here).
package com.crashlytics.android.core;

public class CrashlyticsCore {
    public static class Builder {
        /**
         * Ignored in this stub; in Crashlytics, true turns crash reporting off.
         */
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
