// Stand-in for Fabric's Kit (crash reporting is not rebuilt here): a part that Fabric starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
