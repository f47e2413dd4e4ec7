package com.lanroza.link.communication.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.util.Log;

/**
 * Receives the USB detach broadcast.
 */
public class UsbDetachedReceiver extends BroadcastReceiver {
    private static final String TAG = "UsbDetachedReceiver";

    private final UsbDetachedListener mUsbDetachedListener;

    /**
     * USB device detached listener
     */
    public interface UsbDetachedListener {
        void usbDetached();
    }

    public UsbDetachedReceiver(UsbDetachedListener listener) {
        this.mUsbDetachedListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            Log.d(TAG, "USB device detached");
            mUsbDetachedListener.usbDetached();
        }
    }
}
