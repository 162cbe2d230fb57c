// Stand-in for a Fabric kit (the base of the Crashlytics kit). It does nothing and sends nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
