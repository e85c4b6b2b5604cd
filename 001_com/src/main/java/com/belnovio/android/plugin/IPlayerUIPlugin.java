/*
 * Marker type for player UI plugins; it declares no methods.
 */
package com.belnovio.android.plugin;

public interface IPlayerUIPlugin {
}
