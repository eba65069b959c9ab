// Stand-in for Fabric's Kit, the base of the SDK's features.
package io.fabric.sdk.android;

public abstract class Kit {
}
