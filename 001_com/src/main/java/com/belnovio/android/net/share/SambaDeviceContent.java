package com.belnovio.android.net.share;

/**
 * A folder or file on a Samba share.
 */
public abstract class SambaDeviceContent extends DeviceContent {
}
