package io.fabric.sdk.android;

/**
 * Stand-in for the Fabric SDK, which no registry serves: a kit that Fabric.with can start.
 */
public abstract class Kit {
}
