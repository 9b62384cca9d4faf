/*
 * Stand-in for the Fabric SDK (crash reports), which no registry serves: only the members this
 * app calls. A Kit is one service that Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
