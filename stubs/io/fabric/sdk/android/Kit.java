// Stand-in for Fabric (not served by any registry): a kit Fabric can start.
package io.fabric.sdk.android;

public abstract class Kit {
}
