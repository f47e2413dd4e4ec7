/*
 * Handles the USB permission result broadcast and routes it to callbacks. A grant goes to the
 * constructor-supplied OpenDevicesListener with the device read from the intent, which may be
 * null. A denial or a missing intent goes to that listener's error callback. A denial also reports
 * a localized message to the optional CommunicationListener, if one was set before the broadcast
 * arrives.
 */
package com.lanroza.link.communication.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import androidx.core.content.IntentCompat;

import com.lanroza.link.R;
import com.lanroza.link.communication.listener.CommunicationListener;

/**
 * Receives the USB permission result broadcast.
 */
public class OpenDevicesReceiver extends BroadcastReceiver {
    private static final String TAG = "OpenDevicesReceiver";

    /**
     * Must be non-null: every branch of onReceive calls it.
     */
    private final OpenDevicesListener mOpenDevicesListener;
    /**
     * Optional. Only the denial branch reads it, and a null value just skips the failure message.
     */
    private CommunicationListener listener;

    /**
     * USB device open listener
     */
    public interface OpenDevicesListener {
        void onPermissionGranted(UsbDevice device);
        void openDevicesError();
    }

    public OpenDevicesReceiver(OpenDevicesListener listener) {
        this.mOpenDevicesListener = listener;
    }

    public void setCommunicationListener(CommunicationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Log.w(TAG, "Permission broadcast intent is null");
            mOpenDevicesListener.openDevicesError();
            return;
        }

        Log.d(TAG, "onReceive action: " + intent.getAction());

        // Read before checking the grant flag so that the grant branch can hand on the same
        // device. It is null when the extra is absent.
        UsbDevice device = IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice.class);
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            if (device != null) {
                Log.d(TAG, "USB permission granted for device: " + device.getDeviceName());
                mOpenDevicesListener.onPermissionGranted(device);
            } else {
                Log.w(TAG, "USB permission granted but device is null, fallback init all devices");
                // Still reported as a grant, with null as the device. What happens with the null
                // is left to the listener.
                mOpenDevicesListener.onPermissionGranted(null);
            }
        } else {
            Log.w(TAG, "USB permission denied");
            if (listener != null) {
                // Sent before openDevicesError, so the caller's listener gets the reason before
                // the receiver's own error callback runs.
                listener.onFaild(context.getString(R.string.usb_error_permission_denied));
            }
            mOpenDevicesListener.openDevicesError();
        }
    }
}
