// Stand-in for the Fabric SDK (io.fabric.sdk.android), which no registry serves: a kit handed to Fabric.with.
package io.fabric.sdk.android;

/**
 * Unlike Fabric's generic Kit, this declares no abstract methods, so subclasses implement none.
 */
public abstract class Kit {
}
