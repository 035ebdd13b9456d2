// Stand-in for Fabric's io.fabric.sdk.android.Kit (the Fabric SDK is not served from Maven Central).
// Only the type is used by the app: the kits it hands to Fabric.with (Crashlytics, TwitterCore).
package io.fabric.sdk.android;

public abstract class Kit {
}
