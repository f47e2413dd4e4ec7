/*
 * Finds an attached USB device, gets the user's permission for it, opens it and picks a HID
 * interface that has an interrupt IN and an interrupt OUT endpoint. It then keeps that connection,
 * interface and endpoint pair as shared state, which callers read through the getters.
 * openCommunication and reopenCommunication start a scan. A device without permission gets a
 * permission request, and the result comes back as a broadcast to onPermissionGranted, which scans
 * again through initDevice. tryInitUsbDevice asks the ConnectionListener to accept each candidate
 * interface before it replaces the held connection and reports to the CommunicationListener;
 * closeCommunication or a detach callback clears the state and unregisters the permission
 * receiver.
 */
package com.lanroza.link.communication.usb.manager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanroza.link.R;
import com.lanroza.link.communication.listener.CommunicationListener;
import com.lanroza.link.communication.receiver.OpenDevicesReceiver;
import com.lanroza.link.communication.receiver.UsbDetachedReceiver;

import java.util.Collection;
import java.util.HashMap;

/**
 * UsbConnectionManager:
 * → USB 硬件连接：获取和管理 USB 设备（UsbDevice）
 * → 权限申请：请求用户对 USB 设备的访问权限
 * → 连接建立：打开 USB 设备连接（UsbDeviceConnection）
 * → 设备初始化：找到 HID 接口
 * → 端点配置：找到读写端点（Interrupt IN/OUT）
 * → 管理 USB 资源：管理 USB 连接的打开、关闭、重连
 * → 异常处理：处理拔出事件、权限申请失败等异常情况
 */
public class UsbConnectionManager implements UsbDetachedReceiver.UsbDetachedListener, OpenDevicesReceiver.OpenDevicesListener {

    /**
     * Lets the owner probe a claimed interface before it is kept. Returning false makes
     * tryInitUsbDevice release that interface and try the next HID interface; returning true makes
     * it the current connection.
     */
    public interface ConnectionListener {
        boolean onConnectionEstablished(UsbDeviceConnection usbDeviceConnection, UsbInterface usbInterface, UsbEndpoint usbEndpointOut, UsbEndpoint usbEndpointIn);
    }

    private static final String TAG = "UsbConnectionManager";  // 日志标签
    /**
     * The same action string builds the permission PendingIntent and the filter of the permission
     * receiver, so both must match or grant results never reach onPermissionGranted.
     */
    private static final String USB_ACTION = "com.lanroza.link.USB_PERMISSION";  // USB 权限申请的 Action

    // Android 系统 USB 管理器，用于获取 USB 设备列表、申请权限等
    private final UsbManager mUsbManager;

    // 监听 USB 设备拔出事件的广播接收器
    private final UsbDetachedReceiver mUsbDetachedReceiver;

    // 监听 USB 权限申请结果的广播接收器（用户在弹窗中允许/拒绝后回调）
    private OpenDevicesReceiver mOpenDevicesReceiver;
    
    // 标记 OpenDevicesReceiver 是否已注册（防止重复注册报错）
    private boolean mOpenDevicesReceiverRegistered = false;

    // 当前成功连接的 USB 设备
    private UsbDevice mCurrentUsbDevice = null;

    // USB 接口和端点找到后的回调接口，由它决定该接口是否为可用设备
    private ConnectionListener connectionListener;

    // 用于通知上层连接结果（成功/失败）
    private CommunicationListener communicationListener;

    // 活跃的 USB 连接对象，连接成功后保存，后续读写数据都需要用到；连接断开后置 null，用于判断当前是否有活跃连接
    private UsbDeviceConnection mUsbDeviceConnection = null;

    // 当前正在使用的 USB 接口（HID 接口）
    private UsbInterface mUsbInterface = null;

    // 主线程 Handler，用于在主线程执行延迟重试
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    // 输入端点（USB IN）：设备向主机发送数据
    private UsbEndpoint mUsbEndpointIn = null;

    // 输出端点（USB OUT）：主机向设备发送数据
    private UsbEndpoint mUsbEndpointOut = null;

    private final Context mContext;// Application Context，避免内存泄漏（持有 Activity 的话 Activity 关闭了也无法回收）

    public UsbConnectionManager(Context context) {

        // 防止内存泄漏：持有的是 Application Context，生命周期跟整个 App 一致，不会因为 Activity 销毁而被回收
        mContext = context.getApplicationContext();
        // 获取 Android 系统 USB 管理器，用于获取设备列表、申请权限等
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // 注册这个 USB 广播接收器，用于监听 USB 设备拔出事件
        mUsbDetachedReceiver = new UsbDetachedReceiver(this);
        // This receiver stays registered across close and reopen; closeCommunication and
        // usbDetached unregister only the permission receiver.
        IntentFilter detachedFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiverCompat(mUsbDetachedReceiver, detachedFilter);

    }

    /**
     * tryInitUsbDevice reads this field at probe time, so a listener set after a connection is
     * made affects only later attempts.
     */
    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    // 有监听器时由监听器判断；未设置监听器时返回 true（认为连接成功）
    private boolean onConnectionEstablished(UsbDeviceConnection usbDeviceConnection,
                                            UsbInterface usbInterface,
                                            UsbEndpoint usbEndpointOut,
                                            UsbEndpoint usbEndpointIn) {
        // With no listener, every HID interface that has both interrupt endpoints is accepted, so
        // the first such interface on the first permitted device is kept.
        if (connectionListener != null) {
            return connectionListener.onConnectionEstablished(usbDeviceConnection, usbInterface,
                    usbEndpointOut, usbEndpointIn);
        }
        return true;
    }

    /**
     * 启动 USB 通信（首次连接入口）
     *
     * 流程：
     * 1. 注册 OpenDevicesReceiver 广播接收器（监听权限申请结果）
     * 2. 扫描所有 USB 设备
     * 3. 检查是否已有权限，有则直接初始化，无则申请权限
     * 4. 权限申请结果通过 OpenDevicesReceiver 回调到 onPermissionGranted
     *
     * @param communicationListener 连接结果回调，成功→onSuccess()，失败→onFaild()
     */
    public void openCommunication(CommunicationListener communicationListener) {
        // 保存回调引用，后续连接成功/失败时通知上层
        this.communicationListener = communicationListener;

        // 确保 OpenDevicesReceiver 已注册（防重复注册）
        ensureOpenDevicesReceiverRegistered();

        // 获取当前所有已连接的 USB 设备（Key=设备名，Value=设备）
        HashMap<String, UsbDevice> deviceMap = mUsbManager.getDeviceList();

        // 检查是否有 USB 设备连接
        if (deviceMap.isEmpty()) {
            // With a null listener the empty-device case ends silently, and no retry is scheduled.
            if (this.communicationListener != null) {
                // 无设备：通知上层连接失败，提示接入设备
                this.communicationListener.onFaild(mContext.getString(R.string.usb_error_connect_prompt));
            }
        } else {
            final PendingIntent pendingIntent = buildPermissionPendingIntent();// 构建权限申请的 PendingIntent，用户对弹窗操作时，系统通过它把权限结果回传给 App
            boolean hasAlreadyGranted = false;
            boolean hasPendingPermission = false;
            // 遍历所有已连接的 USB 设备
            for (UsbDevice device : deviceMap.values()) {
                // 检查是否已有该 USB 设备的权限
                boolean hasPermission = mUsbManager.hasPermission(device);
                Log.d(TAG, "USB device found: " + formatUsbDevice(device) + ", hasPermission=" + hasPermission);
                if (hasPermission) {
                    // 已有权限：稍后直接进行设备初始化
                    hasAlreadyGranted = true;
                } else {
                    // 没有权限：申请权限（弹窗让用户允许访问 USB 设备）
                    hasPendingPermission = true;
                    // A failed request is logged and skipped. hasPendingPermission is already
                    // true, so the delayed retry below is still posted.
                    try {
                        mUsbManager.requestPermission(device, pendingIntent);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to request USB permission for " + device.getDeviceName(), e);
                    }
                }
            }

            // Example: two devices, one permitted and one not, set both flags. initDevice runs at
            // once and no delayed retry is posted; the other device is handled when its grant
            // broadcast arrives.
            if (hasAlreadyGranted) {
                initDevice();
            } else if (hasPendingPermission) {
                // 权限申请弹窗已弹出，等待用户操作；短延迟后若仍未连接则再重试一次初始化。
                mMainHandler.postDelayed(() -> {
                    // The retry is skipped if a connection was made in the meantime, for example
                    // through onPermissionGranted. The 800 is milliseconds, and the retry's
                    // initDevice asks again for any device that still lacks permission.
                    if (!hasActiveConnection()) {
                        Log.d(TAG, "Retry USB init after permission request");
                        initDevice();
                    }
                }, 800);
            }
        }
    }

    /**
     * 重新打开 USB 通信
     *
     * 与 openCommunication 的区别：这里会先释放旧连接，然后重新扫描初始化设备。
     *
     * @param communicationListener 连接结果回调
     */
    public void reopenCommunication(CommunicationListener communicationListener) {

        // Unlike openCommunication there is no empty-list check here; initDevice reports that case
        // itself.
        this.communicationListener = communicationListener;

        // 同步更新 receiver 内部的监听器引用，后续权限回调才能通知到新的回调对象。
        ensureOpenDevicesReceiverRegistered();

        // 重新初始化前先把旧的连接状态和 USB 资源释放干净。
        releaseCurrentConnectionOnly();

        // 重新初始化 USB 设备（会自动检查权限并完成连接）
        initDevice();
    }

    /**
     * 确保 OpenDevicesReceiver 已注册，并把当前的回调对象同步给它。
     */
    private void ensureOpenDevicesReceiverRegistered() {
        // The receiver is created lazily and set back to null on unregister, so a close followed
        // by an open builds a new one.
        if (mOpenDevicesReceiver == null) {
            mOpenDevicesReceiver = new OpenDevicesReceiver(this);
        }

        // This runs on every call, even when the receiver is already registered, so a reopen with
        // a new listener sends later permission results to that listener.
        mOpenDevicesReceiver.setCommunicationListener(communicationListener);

        // The flag prevents a second registration. Only unregisterOpenDevicesReceiverIfNeeded
        // resets it.
        if (!mOpenDevicesReceiverRegistered) {
            IntentFilter usbFilter = new IntentFilter(USB_ACTION);
            registerReceiverCompat(mOpenDevicesReceiver, usbFilter);
            mOpenDevicesReceiverRegistered = true;
        }
    }

    /**
     * 统一处理动态广播注册。
     *
     * Android 13 以后，动态注册的 BroadcastReceiver 需要显式标记是否导出；
     * 这里使用导出注册。
     */
    private void registerReceiverCompat(BroadcastReceiver receiver, IntentFilter intentFilter) {
        // Android 13 (TIRAMISU) and later require an export flag for dynamic receivers. Both
        // receivers pass through here with RECEIVER_EXPORTED; older versions use the two-argument
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, intentFilter);
        }
    }

    /** 构造 USB 权限申请使用的 PendingIntent。 */
    private PendingIntent buildPermissionPendingIntent() {
        Intent intent = new Intent(USB_ACTION);
        // Limiting the intent to this package means the permission result broadcast is delivered
        // only to this app.
        intent.setPackage(mContext.getPackageName());

        // With request code 0 and FLAG_UPDATE_CURRENT, every call reuses one PendingIntent and
        // replaces its extras instead of creating one per device.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // Android 12 (S) and later require a mutability flag. Mutable lets the system add the
        // device and grant result extras when the intent fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // If the mutable form is rejected with IllegalArgumentException, it retries as immutable.
        // A second failure is thrown on to the caller.
        try {
            return PendingIntent.getBroadcast(mContext, 0, intent, flags);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Create mutable USB permission PendingIntent failed, fallback immutable", e);
            int fallbackFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                fallbackFlags |= PendingIntent.FLAG_IMMUTABLE;
            }
            return PendingIntent.getBroadcast(mContext, 0, intent, fallbackFlags);
        }
    }


    // 扫描并初始化所有 USB 设备（带权限检查）
    private void initDevice() {
        // Null means there is no preferred device, so the whole list is scanned in map order.
        initDevice(null);
    }

    /**
     * 扫描并初始化所有 USB 设备（带权限检查）
     * 
     * @param preferredDevice 优先初始化的设备（如果有权限），如果为 null 则遍历所有设备
     */
    private void initDevice(UsbDevice preferredDevice) {
        //获取所有设备
        Collection<UsbDevice> usbDeviceList = mUsbManager.getDeviceList().values();

        Log.d(TAG, "initDevice start, preferred=" + formatUsbDevice(preferredDevice)
                + ", deviceCount=" + usbDeviceList.size());

        // An empty list reports the init-failed string, which differs from the connect prompt used
        // by openCommunication.
        if (usbDeviceList.isEmpty()) {
            // 没有任何 USB 设备：立即通知上层初始化失败
            if (communicationListener != null) {
                communicationListener.onFaild(mContext.getString(R.string.usb_error_init_failed));
            }
        } else {
            // 如果指定了刚获得权限的设备，优先尝试它
            if (preferredDevice != null && mUsbManager.hasPermission(preferredDevice) && tryInitUsbDevice(preferredDevice)) {
                // Only a success returns early. If the preferred device fails, the loop below
                // tries it again, because it is still in the list and has permission.
                return;
            }
            final PendingIntent pendingIntent = buildPermissionPendingIntent();// 构建权限申请的 PendingIntent，用户对弹窗操作时，系统通过它把权限结果回传给 App

            // Set when any device still lacks permission. It suppresses the final failure report,
            // so a later grant callback can finish the connection.
            boolean hasPendingPermission = false;
            for (UsbDevice device : usbDeviceList) {
                Log.d(TAG, "initDevice checking: " + formatUsbDevice(device)
                        + ", hasPermission=" + mUsbManager.hasPermission(device));
                // A device without permission gets a request and is skipped. The loop continues,
                // so a permitted device later in the list can still connect in the same pass.
                if (!mUsbManager.hasPermission(device)) {
                    // 尚无权限：补发一次权限申请，然后等待回调重试。
                    Log.d(TAG, "No permission yet, requesting: " + formatUsbDevice(device));
                    try {
                        mUsbManager.requestPermission(device, pendingIntent);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to request USB permission in initDevice for " + device.getDeviceName(), e);
                    }
                    hasPendingPermission = true;
                    continue;
                }
                // 已有权限才尝试建立连接（成功后会回调 onSuccess 并保存 USB 资源）
                if (tryInitUsbDevice(device)) {
                    // The first device that connects ends the scan, so devices after it are
                    // neither probed nor asked for permission.
                    return;
                }
            }

            // Failure is reported only when every device had permission and none passed
            // tryInitUsbDevice. Example: one permitted device whose only HID interface lacks an
            // interrupt OUT endpoint produces the no-device message.
            if (!hasPendingPermission) {
                if (communicationListener != null) {
                    // 所有设备都有权限但都没有可用的 HID 接口（能 claim 且带 Interrupt IN/OUT 端点并通过探测），
                    // 说明当前接入的不是目标设备。
                    communicationListener.onFaild(mContext.getString(R.string.usb_error_no_spv_device));
                }
            }
        }
    }

    /**
     * 尝试连接并初始化 SPV 设备。
     *
     * 逐个扫描接口，找出能双向通信的 HID 接口；
     * 找到后就保存 UsbDeviceConnection、UsbInterface、Interrupt IN/OUT 端点，供后续消息收发复用。
     */
    private boolean tryInitUsbDevice(UsbDevice usbDevice) {
        Log.d(TAG, "tryInitUsbDevice start: " + formatUsbDevice(usbDevice));
        // 打印原始设备描述，方便调试时看出失败点是“没接口”还是“端点不对”。
        logDeviceInterfaces(usbDevice);
        // Declared outside the try so the failure paths below can close it. This method owns it
        // until it is stored in mUsbDeviceConnection.
        UsbDeviceConnection usbDeviceConnection = null;
        try {
            // openDevice 需要已获得权限，否则抛 SecurityException
            usbDeviceConnection = mUsbManager.openDevice(usbDevice);
        } catch (SecurityException securityException) {
            // 没有权限时补发一次授权请求，由权限回调后续重新初始化。
            Log.w(TAG, "openDevice without permission for " + usbDevice.getDeviceName(), securityException);
            // requestPermission can also throw, so it has its own catch. Either way, returning
            // false lets initDevice move on to the next device.
            try {
                mUsbManager.requestPermission(usbDevice, buildPermissionPendingIntent());
            } catch (Exception e) {
                Log.e(TAG, "Failed to re-request permission after SecurityException: " + formatUsbDevice(usbDevice), e);
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "openDevice failed for " + usbDevice.getDeviceName(), e);
            return false;
        }

        // openDevice can return null without throwing, and that is treated as a plain failure with
        // nothing to close.
        if (usbDeviceConnection == null) {
            Log.w(TAG, "openDevice returned null: " + formatUsbDevice(usbDevice));
            return false;
        }

        // Interfaces are scanned in index order and the first one that passes the listener is
        // kept. For a device with two qualifying HID interfaces, the lower index wins.
        for (int interfaceIndex = 0; interfaceIndex < usbDevice.getInterfaceCount(); interfaceIndex++) {
            UsbInterface usbInterface = usbDevice.getInterface(interfaceIndex);
            Log.d(TAG, "Inspect interface[" + interfaceIndex + "]: class=" + usbInterface.getInterfaceClass()
                    + ", subclass=" + usbInterface.getInterfaceSubclass()
                    + ", protocol=" + usbInterface.getInterfaceProtocol()
                    + ", endpointCount=" + usbInterface.getEndpointCount());
            // HID 类为 3，这里只处理 HID 接口，不处理其他接口。
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_HID) {
                Log.d(TAG, "Skip non-HID interface[" + interfaceIndex + "]");
                continue;
            }

            // A claim that throws is treated the same as one that returns false: the interface is
            // skipped.
            boolean claimed = false;
            try {
                // force=true：即使被其他驱动占用也强制 claim
                claimed = usbDeviceConnection.claimInterface(usbInterface, true);
            } catch (Exception e) {
                Log.w(TAG, "claimInterface failed for " + usbDevice.getDeviceName(), e);
            }
            if (!claimed) {
                Log.w(TAG, "claimInterface returned false for interface[" + interfaceIndex + "]");
                continue;
            }

            // If an interface lists several interrupt endpoints in one direction, the last one
            // seen is kept. Bulk and control endpoints are ignored.
            UsbEndpoint usbEndpointIn = null;
            UsbEndpoint usbEndpointOut = null;
            // 中断输入：设备→主机；中断输出：主机→设备
            for (int endpointIndex = 0; endpointIndex < usbInterface.getEndpointCount(); endpointIndex++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(endpointIndex);
                Log.d(TAG, "  endpoint[" + endpointIndex + "]: addr=" + endpoint.getAddress()
                        + ", type=" + endpoint.getType()
                        + ", direction=" + endpoint.getDirection()
                        + ", maxPacket=" + endpoint.getMaxPacketSize()
                        + ", interval=" + endpoint.getInterval());
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        usbEndpointIn = endpoint;
                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        usbEndpointOut = endpoint;
                    }
                }
            }

            // Both directions are required. The claim is released before moving on, so a skipped
            // interface is not left claimed.
            if (usbEndpointIn == null || usbEndpointOut == null) {
                Log.w(TAG, "HID interface[" + interfaceIndex + "] missing interrupt IN/OUT endpoint");
                try {
                    usbDeviceConnection.releaseInterface(usbInterface);
                } catch (Exception ignored) {
                }
                continue;
            }

            // The listener receives the claimed interface and may exchange data on it before
            // answering. At this point the fields still hold the previous connection, if there is
            // one.
            boolean isSpv = onConnectionEstablished(usbDeviceConnection, usbInterface, usbEndpointOut, usbEndpointIn);
            if (isSpv) {
                // 新连接确认可用后再释放之前旧的 USB 连接状态。
                releaseCurrentConnectionOnly();

                //保存当前连接和端点，后续发送/接收数据复用
                mUsbDeviceConnection = usbDeviceConnection;
                // The old connection is released just above, only after the new one passed the
                // probe, so a failed attempt in this method never drops a working connection.
                mUsbInterface = usbInterface;
                mUsbEndpointIn = usbEndpointIn;
                mUsbEndpointOut = usbEndpointOut;
                mCurrentUsbDevice = usbDevice;

                Log.d(TAG, "USB init success: " + formatUsbDevice(usbDevice)
                        + ", interfaceIndex=" + interfaceIndex
                        + ", inEndpoint=" + usbEndpointIn.getAddress()
                        + ", outEndpoint=" + usbEndpointOut.getAddress());
                // onSuccess runs on whatever thread called tryInitUsbDevice, which is the main
                // thread for the broadcast and Handler paths.
                if (communicationListener != null) {
                    communicationListener.onSuccess();
                }
                return true;
            }

            Log.w(TAG, "SPV probe failed for " + formatUsbDevice(usbDevice)
                    + ", interfaceIndex=" + interfaceIndex);

            // The rejected interface is released, but the connection stays open so the loop can
            // try the next HID interface on it.
            try {
                usbDeviceConnection.releaseInterface(usbInterface);
            } catch (Exception ignored) {
            }
        }

        Log.w(TAG, "USB init failed after scanning all interfaces: " + formatUsbDevice(usbDevice));
        try {
            // Reaching this point means no interface was kept. The connection opened above was
            // never stored in a field, so it is closed here.
            usbDeviceConnection.close();
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * 只释放 USB 连接状态，不清理 OpenDevicesReceiver。
     * 用于重新初始化连接前清场，避免把当前结果监听器提前解绑。
     */
    private void releaseCurrentConnectionOnly() {
        // The interface is released before the connection is closed. Each step swallows its
        // exception, so a half-dead connection after unplugging still has its fields cleared.
        if (mUsbDeviceConnection != null) {
            if (mUsbInterface != null) {
                try {
                    mUsbDeviceConnection.releaseInterface(mUsbInterface);
                } catch (Exception ignored) {
                }
            }
            try {
                mUsbDeviceConnection.close();
            } catch (Exception ignored) {
            }
        }

        // The fields are cleared even when there was no connection, so hasActiveConnection returns
        // false after any call to this method.
        mUsbDeviceConnection = null;
        mUsbInterface = null;
        mUsbEndpointIn = null;
        mUsbEndpointOut = null;
        mCurrentUsbDevice = null;
    }

    /**
     * 只负责解绑 OpenDevicesReceiver，不处理连接资源释放。
     */
    private void unregisterOpenDevicesReceiverIfNeeded() {
        // Calling this again does nothing because the flag is reset. Setting the receiver to null
        // makes ensureOpenDevicesReceiverRegistered create a new one on the next open.
        if (mOpenDevicesReceiverRegistered && mOpenDevicesReceiver != null) {
            try {
                mContext.unregisterReceiver(mOpenDevicesReceiver);
            } catch (Exception ignored) {
            }
            mOpenDevicesReceiverRegistered = false;
            mOpenDevicesReceiver = null;
        }
    }
    
    // 关闭 USB 通信（释放所有资源）
    public void closeCommunication() {
        // An exception from any of these steps is logged and not passed to the caller.
        try {
            // A delayed init retry still queued from openCommunication or a permission grant is
            // dropped, so it cannot reopen the device for the closed session.
            mMainHandler.removeCallbacksAndMessages(null);
            // 首先释放 USB 连接资源。
            releaseCurrentConnectionOnly();
            // 再解绑接收器，表示这条 USB 通信链路真正结束了。
            unregisterOpenDevicesReceiverIfNeeded();

        } catch (Exception e) {
            Log.e(TAG, "Error closing communication", e);
        }
    }
    
    // 检查 USB 连接是否已建立
    public boolean isConnected() {
        // Gives the same result as isJiuConnected and isSpvConnected; all three delegate to
        // hasActiveConnection.
        return hasActiveConnection();
    }

    // 检查设备是否处于连接状态
    public boolean isJiuConnected() {
        return hasActiveConnection();
    }

    // 同上，语义别名，方便上层表达“SPV 已连接”。
    public boolean isSpvConnected() {
        return hasActiveConnection();
    }

    /**
     * 判断当前 USB 连接是否完全可用。
     *
     * 要求：连接、接口、双向端点、当前设备对象都在，而且设备还有权限。
     */
    private boolean hasActiveConnection() {
        // tryInitUsbDevice sets these five fields together and releaseCurrentConnectionOnly clears
        // them together, so any single null means there is no connection.
        if (mUsbDeviceConnection == null
                || mUsbInterface == null
                || mUsbEndpointIn == null
                || mUsbEndpointOut == null
                || mCurrentUsbDevice == null) {
            return false;
        }
        // Even with every field set, a revoked permission makes this return false. This check does
        // not clear the fields.
        return mUsbManager.hasPermission(mCurrentUsbDevice);
    }
    
    // 获取当前连接的 USB 设备产品名称
    public String getProductName() {
        // 优先使用当前连接的设备（如果存在）
        if (mCurrentUsbDevice != null) {
            // The product name can be null when the device reports none. In that case the code
            // falls through to the system device list.
            String productName = mCurrentUsbDevice.getProductName();
            if (productName != null) {
                return productName;
            }
        }
        // 否则从 UsbManager 获取已连接的设备
        String lastProductName = "";
        // Each pass overwrites lastProductName, so the result is the product name of the last
        // device in map iteration order, which may be null. With no devices attached, it returns
        // the empty string.
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        //遍历所有已连接的设备
        for (UsbDevice device : deviceList.values()) {
            //取出设备的产品名称
            lastProductName = device.getProductName();
        }
        // 返回循环结束后最后一个设备的名字
        return lastProductName;
    }

    /**
     * 构造“当前 USB 设备”的缓存标识。
     *
     * 1. 优先使用当前已经连接好的设备。
     * 2. 没有当前连接时，回退到系统设备列表中第一个已授权的设备，都未授权时取第一个设备。
     * 3. 标识由 vendorId、productId、序列号、厂商名称和产品名称拼接而成，而不是只用 product name。
     */
    public String getCurrentDeviceCacheKey() {
        UsbDevice targetDevice = mCurrentUsbDevice;
        if (targetDevice == null) {
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            // Example: the order [A without permission, B with permission] first sets the target
            // to A, then B replaces it and the loop breaks. With [A, B] both lacking permission, A
            // is kept.
            for (UsbDevice device : deviceList.values()) {
                if (mUsbManager.hasPermission(device)) {
                    targetDevice = device;
                    break;
                }
                if (targetDevice == null) {
                    targetDevice = device;
                }
            }
        }

        // Returns the empty string only when no device is attached and none is connected.
        if (targetDevice == null) {
            return "";
        }
        return buildDeviceCacheKey(targetDevice);
    }

    /**
     * Joins the fields with colons and turns nulls into empty text. For example, vendor 1234,
     * product 5678, no serial, maker X and name Y give 1234:5678::X:Y.
     */
    private String buildDeviceCacheKey(UsbDevice usbDevice) {
        String serialNumber = "";
        // getSerialNumber is wrapped because on newer Android versions it throws a
        // SecurityException when the app lacks permission for the device. The serial then stays
        // empty.
        try {
            serialNumber = usbDevice.getSerialNumber();
            if (serialNumber == null) {
                serialNumber = "";
            }
        } catch (Exception ignored) {
        }
        String manufacturerName = usbDevice.getManufacturerName();
        if (manufacturerName == null) {
            manufacturerName = "";
        }
        String productName = usbDevice.getProductName();
        if (productName == null) {
            productName = "";
        }
        return usbDevice.getVendorId() + ":"
                + usbDevice.getProductId() + ":"
                + serialNumber + ":"
                + manufacturerName + ":"
                + productName;
    }

    /**
     * Used only inside log messages; a null device prints as the text null.
     */
    private String formatUsbDevice(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return "null";
        }
        return "name=" + usbDevice.getDeviceName()
                + ", vid=" + usbDevice.getVendorId()
                + ", pid=" + usbDevice.getProductId()
                + ", product=" + usbDevice.getProductName();
    }

    /**
     * Logs every interface and endpoint before any filtering, so the log shows everything
     * tryInitUsbDevice had to choose from.
     */
    private void logDeviceInterfaces(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return;
        }
        for (int interfaceIndex = 0; interfaceIndex < usbDevice.getInterfaceCount(); interfaceIndex++) {
            UsbInterface usbInterface = usbDevice.getInterface(interfaceIndex);
            Log.d(TAG, "Device interface[" + interfaceIndex + "]: class=" + usbInterface.getInterfaceClass()
                    + ", subclass=" + usbInterface.getInterfaceSubclass()
                    + ", protocol=" + usbInterface.getInterfaceProtocol()
                    + ", endpoints=" + usbInterface.getEndpointCount());
            for (int endpointIndex = 0; endpointIndex < usbInterface.getEndpointCount(); endpointIndex++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(endpointIndex);
                Log.d(TAG, "  raw endpoint[" + endpointIndex + "]: addr=" + endpoint.getAddress()
                        + ", type=" + endpoint.getType()
                        + ", direction=" + endpoint.getDirection()
                        + ", maxPacket=" + endpoint.getMaxPacketSize()
                        + ", interval=" + endpoint.getInterval());
            }
        }
    }

    // 获取 UsbDeviceConnection 对象
    public UsbDeviceConnection getUsbDeviceConnection() {
        // These four getters return the fields stored by tryInitUsbDevice. All four are null
        // before a successful init and after any release.
        return mUsbDeviceConnection;
    }
    
    // 获取 UsbInterface 对象
    public UsbInterface getUsbInterface() {
        return mUsbInterface;
    }
    
    // 获取 UsbEndpointOut 对象（App → 设备的数据端点，用于发送数据）
    public UsbEndpoint getUsbEndpointOut() {
        return mUsbEndpointOut;
    }
    
    // 获取 UsbEndpointIn 对象（设备 → App 的数据端点，用于接收数据）
    public UsbEndpoint getUsbEndpointIn() {
        return mUsbEndpointIn;
    }

    /**
     * OpenDevicesReceiver.OpenDevicesListener 的回调：USB 权限已授予
     *
     * @param grantedDevice 回调传入的目标设备；为 null 时使用全量扫描兜底。
     */
    @Override
    public void onPermissionGranted(UsbDevice grantedDevice) {
        // A grant for a specific device tries that device first. If it fails, initDevice still
        // scans the rest of the list.
        if (grantedDevice != null) {
            Log.d(TAG, "Permission granted callback for: " + formatUsbDevice(grantedDevice));
            initDevice(grantedDevice);
        } else {
            Log.w(TAG, "Permission granted callback with null device, fallback to full scan");
            initDevice();
        }

        // 短延迟后若连接仍未就绪，再重试一次初始化。
        mMainHandler.postDelayed(() -> {
            // This 120 ms retry is posted whether or not the first attempt worked. It is skipped
            // only if the connection is complete by the time it runs.
            if (!hasActiveConnection()) {
                Log.w(TAG, "Permission granted but connection not ready, retry initDevice()");
                initDevice();
            }
        }, 120);
    }

    @Override
    public void openDevicesError() {
        // Only logs. Nothing here changes the connection state or calls the CommunicationListener.
        Log.w(TAG, "openDevicesError called");
    }


    /**
     * UsbDetachedReceiver.UsbDetachedListener 的回调：USB 设备被拔出
     */
    @Override
    public void usbDetached() {
        // USB 线被拔出，立即释放连接资源并解绑权限结果接收器
        releaseCurrentConnectionOnly();
        // usbDetached receives no device, so nothing here compares the removed device with
        // mCurrentUsbDevice. After the permission receiver is unregistered, grants are received
        // again only after another openCommunication or reopenCommunication.
        unregisterOpenDevicesReceiverIfNeeded();
    }
}
