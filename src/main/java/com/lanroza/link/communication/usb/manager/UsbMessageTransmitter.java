/*
 * Sends and receives SPV packets over an Android USB connection with bulk transfers. Every
 * transfer runs on one daemon worker thread, so transfers on the connection never overlap.
 * setUsbConnection must supply the connection, interface and endpoints before sendSpvMsg or
 * recvSpvMsg can do anything; each of those submits a transfer task, waits on it with a bounded
 * timeout and retries after a fixed pause. recvSpvMsg writes a request, then reads the candidate
 * IN endpoints in order and keeps the first response that is framed correctly and carries the
 * request's command code, remembering that endpoint for the next call. Failures come back as false
 * or as byte arrays filled with a marker value instead of exceptions.
 */
package com.lanroza.link.communication.usb.manager;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * USB消息传输器
 * 负责SPV消息的发送和接收
 */
public class UsbMessageTransmitter {
    private static final String TAG = "UsbMessageTransmitter";

    // Comture
    private static final int REQUEST_TYPE_GET = 0xC3;
    private static final int REQUEST_TYPE_SET = 0x43;
    private static final int REQUEST_GET = 0xA1;
    private static final int REQUEST_SET = 0xA0;
    private static final int INDEX = 0x9A0;
    private static final int LENGTH = 7;
    private static final int TIME_OUT = 100;
    private static final int BULK_TRANSFER_TIMEOUT = 300;

    // SPV
    private static final int SPV_HEADER_LENGTH = 4;
    /**
     * Compared with byte 2 of a response to let one kind of packet through whose byte 3 does not
     * give its length; see isUnframedFirmwareVersionPacket.
     */
    private static final int SPV_CODE_GET_CHIP_FIRMWARE_CODE = 0x0C;
    /**
     * Timeout passed to bulkTransfer for each sendSpvMsg write.
     */
    private static final int SPV_TRANSFER_TIMEOUT = 1000;
    /**
     * Default read timeout for the short recvSpvMsg overload; that method also uses it for writing
     * the request.
     */
    private static final int SPV_RECEIVE_TIMEOUT = 500;
    /**
     * Pause on the worker between writing a request and the first read.
     */
    private static final int SPV_POST_SEND_READ_DELAY_MS = 25;
    /**
     * Pause between attempts in both send and receive; it is skipped after the last attempt.
     */
    private static final int SPV_RETRY_DELAY_MS = 80;
    /**
     * How long sendSpvMsg waits for each submitted attempt before it cancels that attempt.
     */
    private static final int SPV_FUTURE_TIMEOUT = 2000;
    
    // USB连接状态
    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbInterface mUsbInterface;
    private UsbEndpoint mUsbEndpointOut;
    private UsbEndpoint mUsbEndpointIn;
    /**
     * Written by the worker thread when a response matches and read by callers that build the
     * endpoint list, hence volatile; it is reset on every setUsbConnection and cleared on
     * shutdown.
     */
    private volatile UsbEndpoint mPreferredSpvEndpointIn;
    
    // 线程池管理
    private static final int EXEC_QUEUE_CAP = 256;
    /**
     * Guards creation and replacement of workQueue, so racing callers cannot each build a separate
     * executor.
     */
    private final Object execLock = new Object();
    private ThreadPoolExecutor workQueue = null;
    /**
     * Holds true only when all four parts were non-null at the last setUsbConnection;
     * shutdownExecutor clears it.
     */
    private final AtomicBoolean isConnected = new AtomicBoolean(false);

    // 缓冲区复用
    private final ThreadLocal<byte[]> receiveBuffer7 = ThreadLocal.withInitial(() -> new byte[7]);
    private final ThreadLocal<byte[]> receiveBuffer11 = ThreadLocal.withInitial(() -> new byte[11]);
    
    /**
     * 构造函数
     */
    public UsbMessageTransmitter() {
        // 初始化时创建线程池
        ensureExecutor();
    }
    
    /**
     * 设置USB连接
     * 
     * @param connection USB设备连接
     * @param usbInterface USB接口
     * @param endpointOut 输出端点
     * @param endpointIn 输入端点
     */
    public void setUsbConnection(UsbDeviceConnection connection, UsbInterface usbInterface, 
                                UsbEndpoint endpointOut, UsbEndpoint endpointIn) {
        synchronized (this) {
            this.mUsbDeviceConnection = connection;
            this.mUsbInterface = usbInterface;
            this.mUsbEndpointOut = endpointOut;
            this.mUsbEndpointIn = endpointIn;
            this.mPreferredSpvEndpointIn = endpointIn;
            // The preferred endpoint was reset to endpointIn just above, so a match learned on an
            // earlier connection is never tried first on a new one.
            this.isConnected.set(connection != null && usbInterface != null && endpointOut != null && endpointIn != null);
        }
    }
    
    /**
     * 检查USB连接是否断开
     * 
     * @return true表示已断开，false表示已连接
     */
    private boolean isDisconnected() {
        // The IN endpoint is not part of this check; recvSpvMsg requires a non-empty receive
        // endpoint list instead.
        boolean connected = isConnected.get() && 
                          mUsbDeviceConnection != null && 
                          mUsbInterface != null && 
                          mUsbEndpointOut != null;
        if (!connected) {
            Log.w(TAG, "[Comture] connection check failed - isConnected: " + isConnected.get() + 
                  ", mUsbDeviceConnection: " + (mUsbDeviceConnection != null) + 
                  ", mUsbInterface: " + (mUsbInterface != null) + 
                  ", mUsbEndpointOut: " + (mUsbEndpointOut != null));
        }
        return !connected;
    }
    
    /**
     * 确保线程池可用
     */
    private ThreadPoolExecutor ensureExecutor() {
        synchronized (execLock) {
            // An executor is rebuilt lazily after shutdownExecutor, so a later call works again
            // without constructing a new transmitter.
            if (workQueue == null || workQueue.isShutdown() || workQueue.isTerminated()) {
                // One thread and a queue of 256 tasks; with CallerRunsPolicy, a task that does not
                // fit in the full queue runs on the submitting thread rather than being rejected.
                workQueue = new ThreadPoolExecutor(
                    1, 1, 0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>(EXEC_QUEUE_CAP),
                    r -> { 
                        Thread t = new Thread(r, "UsbComm-Worker"); 
                        // A daemon worker does not keep the process alive while waiting for work.
                        t.setDaemon(true); 
                        return t; 
                    },
                    new ThreadPoolExecutor.CallerRunsPolicy()
                );
            }
            return workQueue;
        }
    }
    
    /**
     * 关闭线程池
     */
    public void shutdownExecutor() {
        synchronized (execLock) {
            if (workQueue != null) {
                // shutdownNow interrupts the running transfer and drops queued tasks; callers
                // waiting on dropped tasks leave through their future timeout path.
                workQueue.shutdownNow();
                workQueue = null;
            }
        }
        // With isConnected false, send and receive report disconnected until setUsbConnection runs
        // again.
        mPreferredSpvEndpointIn = null;
        isConnected.set(false);
    }
    
    /**
     * 安全提交任务到线程池
     */
    private void submitSafely(Runnable task) {
        ThreadPoolExecutor executor = ensureExecutor();
        try {
            executor.submit(task);
        } catch (RejectedExecutionException e) {
            // Retries the submission once under the lock on an executor that ensureExecutor has
            // checked again.
            synchronized (execLock) {
                ensureExecutor();
                workQueue.submit(task);
            }
        }
    }
    
    /**
     * 安全提交任务到线程池（带返回值）
     */
    private <T> Future<T> submitSafely(Callable<T> task) {
        ThreadPoolExecutor executor = ensureExecutor();
        try {
            return executor.submit(task);
        } catch (RejectedExecutionException e) {
            synchronized (execLock) {
                ensureExecutor();
                return workQueue.submit(task);
            }
        }
    }
    
    /**
     * 发送SPV消息（使用bulkTransfer）
     * 
     * @param data SPV消息数据
     * @return true表示成功，false表示失败
     */
    public boolean sendSpvMsg(byte[] data) {
        // A null packet or a disconnected state returns false without any transfer attempt.
        if (data == null || isDisconnected()) {
            Log.w(TAG, "sendSpvMsg: Invalid parameters or USB not connected");
            return false;
        }

        logSpvPacket("TX", data);
        
        final int length = data.length;
        // Three attempts at most; when every attempt times out, the caller waits about 3 × 2000 +
        // 2 × 80 = 6160 ms.
        final int maxRetries = 3;
        
        for (int retry = 0; retry < maxRetries; retry++) {
            Future<Boolean> future = null;
            try {
                final int currentRetry = retry;
                future = submitSafely(() -> {
                    try {
                        // claimInterface is called with force set to true before each transfer,
                        // and its result is not checked.
                        mUsbDeviceConnection.claimInterface(mUsbInterface, true);
                        int result = mUsbDeviceConnection.bulkTransfer(
                            mUsbEndpointOut, data, data.length, SPV_TRANSFER_TIMEOUT);
                        
                        // Success needs the whole packet written; a partial count or a negative
                        // error code makes this attempt fail and lets the loop retry.
                        if (result == length) {
                            return true;
                        } else if (result >= 0) {
                            Log.w(TAG, "Partial SPV send: expected " + length + " bytes, sent " + result + " (retry " + (currentRetry + 1) + "/" + maxRetries + ")");
                            return false;
                        } else {
                            Log.w(TAG, "SPV send failed: result " + result + " (retry " + (currentRetry + 1) + "/" + maxRetries + ")");
                            return false;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error in sendSpvMsg", e);
                        return false;
                    }
                });
                
                // The 2000 ms wait covers the 1000 ms bulk timeout plus any time the task spends
                // queued behind others.
                Boolean sent = future.get(SPV_FUTURE_TIMEOUT, TimeUnit.MILLISECONDS);
                if (sent) {
                    Log.i(TAG, "[SPV][TX] sent successfully");
                    return true;
                } else if (retry < maxRetries - 1) {
                    Thread.sleep(SPV_RETRY_DELAY_MS);
                }
            } catch (TimeoutException e) {
                if (future != null) {
                    // cancel(true) interrupts the worker if it is still running this attempt
                    // before the next attempt is queued.
                    future.cancel(true);
                }
                Log.w(TAG, "Timeout sending SPV message, retry " + (retry + 1) + "/" + maxRetries);
                if (retry < maxRetries - 1) {
                    try {
                        Thread.sleep(SPV_RETRY_DELAY_MS);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            } catch (InterruptedException e) {
                // An interrupted caller keeps its flag and no further attempt is made.
                Thread.currentThread().interrupt();
                return false;
            } catch (Exception e) {
                Log.e(TAG, "Error sending SPV message, retry " + (retry + 1) + "/" + maxRetries, e);
                if (retry < maxRetries - 1) {
                    try {
                        Thread.sleep(SPV_RETRY_DELAY_MS);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * 接收SPV消息（使用bulkTransfer）
     * 
     * @param sendData 发送数据（用于触发接收）
     * @param dataLen 期望接收的数据长度
     * @return 接收到的数据，如果失败返回全0xFF数组，未连接时返回全0xFE数组
     */
    public byte[] recvSpvMsg(byte[] sendData, int dataLen) {
        // Uses a 500 ms read timeout and three attempts.
        return recvSpvMsg(sendData, dataLen, SPV_RECEIVE_TIMEOUT, 3);
    }
    
    /**
     * 接收SPV消息（使用bulkTransfer）
     * 
     * @param sendData 发送数据（用于触发接收）
     * @param dataLen 期望接收的数据长度
     * @param readTimeout 接收超时
     * @param retryTimes 重试次数
     * @return 接收到的数据，如果失败返回全0xFF数组，未连接时返回全0xFE数组
     */
    public byte[] recvSpvMsg(byte[] sendData, int dataLen, int readTimeout, int retryTimes) {
        // The endpoint list is built once, so every attempt of this call uses the same order even
        // if the preferred endpoint changes meanwhile.
        List<UsbEndpoint> receiveEndpoints = getSpvReceiveEndpoints();
        if (isDisconnected() || receiveEndpoints.isEmpty()) {
            // dataLen sizes every returned array, so it must not be negative; 0xFE marks a
            // disconnected state, unlike 0xFF for a failed exchange.
            byte[] errorResult = new byte[dataLen];
            Arrays.fill(errorResult, (byte) 0xFE); // 0xFE表示断开连接
            return errorResult;
        }

        // A null sendData is still logged here, but each attempt then fails inside the task when
        // it reads sendData.length, and the call returns the 0xFF array.
        logSpvPacket("TX-REQ", sendData);

        // 准备错误返回值（全0xFF）
        final byte[] errorResult = new byte[dataLen];
        Arrays.fill(errorResult, (byte) 0xFF);
        // One buffer of dataLen bytes serves every endpoint and attempt and caps each read;
        // buildSpvResponse copies the bytes out, so returned arrays never share it.
        final byte[] receiveBuffer = new byte[dataLen];
        // Byte 2 of the request is the code the response must echo; for a request whose byte 2 is
        // 0x0C only responses with 0x0C in byte 2 are kept, and -1 turns the check off for
        // requests shorter than 3 bytes.
        final int expectedCode = (sendData != null && sendData.length > 2) ? (sendData[2] & 0xFF) : -1;
        
        // 重试机制
        for (int retry = 0; retry < retryTimes; retry++) {
            Future<byte[]> future = null;
            try {
                final int currentRetry = retry;
                future = submitSafely(() -> {
                    try {
                        mUsbDeviceConnection.claimInterface(mUsbInterface, true);

                        // 1. 使用bulkTransfer发送请求数据（Command OUT）
                        int sendResult = mUsbDeviceConnection.bulkTransfer(
                            mUsbEndpointOut, 
                            sendData,
                            sendData.length,
                            readTimeout
                        );
                        
                        // An incomplete request write ends this attempt without reading, since no
                        // response can be expected.
                        if (sendResult != sendData.length) {
                            return errorResult.clone(); // 返回数据重置为0xFF
                        }
                        
                        // 2. 发送后先留出微小窗口，再用bulkTransfer读取响应（Response IN）
                        Thread.sleep(SPV_POST_SEND_READ_DELAY_MS);
                        // The order is the preferred endpoint, then the configured IN endpoint,
                        // then any other interrupt IN endpoints, and the first valid response
                        // wins.
                        for (UsbEndpoint endpoint : receiveEndpoints) {
                            // Clearing the buffer before each read keeps bytes from an earlier
                            // read from mixing into a shorter new one.
                            Arrays.fill(receiveBuffer, (byte) 0);
                            int result = mUsbDeviceConnection.bulkTransfer(
                                endpoint,
                                receiveBuffer,
                                receiveBuffer.length,
                                readTimeout
                            );

                            byte[] validResponse = buildSpvResponse(receiveBuffer, result, expectedCode);
                            if (validResponse != null) {
                                // The next call tries this endpoint first, which avoids waiting
                                // out read timeouts on endpoints that stay silent.
                                mPreferredSpvEndpointIn = endpoint;
                                Log.i(TAG, "[SPV][RX] receive endpoint matched: " + describeUsbEndpoint(endpoint)
                                    + ", actualLength=" + result + ", responseLength=" + validResponse.length);
                                return validResponse;
                            }

                            // Non-empty invalid reads are logged as warnings; empty or failed
                            // reads are logged only when another endpoint is still left to try.
                            if (result > 0) {
                                Log.w(TAG, "Invalid SPV receive: expected packet header/body, actual " + result + " bytes from endpoint 0x" + String.format("%02X", endpoint.getAddress()) + " (retry " + (currentRetry + 1) + "/" + retryTimes + ")");
                            } else if (endpoint != receiveEndpoints.get(receiveEndpoints.size() - 1)) {
                                Log.i(TAG, "[SPV][RX] no response on " + describeUsbEndpoint(endpoint) + ", trying next IN endpoint");
                            }
                        }
                        
                        // A clone is returned because the caller detects failure by comparing
                        // contents with errorResult.
                        return errorResult.clone(); // 返回数据重置为0xFF
                    } catch (Exception e) {
                        Log.e(TAG, "Error in recvSpvMsg transfer", e);
                        return errorResult.clone(); // 返回数据重置为0xFF
                    }
                });
                
                // The wait grows with the number of endpoints because each may use a full read
                // timeout; see calculateReceiveFutureTimeoutMs.
                byte[] result = future.get(
                    calculateReceiveFutureTimeoutMs(readTimeout, receiveEndpoints.size()),
                    TimeUnit.MILLISECONDS
                );
                
                // A valid response always starts with 0x4B, so it can never equal the all-0xFF
                // error array; Arrays.equals also compares lengths.
                if (result != null && !Arrays.equals(result, errorResult)) {
                    logSpvPacket("RX", result);
                    return result;
                } else if (retry < retryTimes - 1) {
                    Thread.sleep(SPV_RETRY_DELAY_MS);
                }
            } catch (TimeoutException e) {
                if (future != null) {
                    future.cancel(true);
                }
                Log.w(TAG, "Timeout receiving SPV message, retry " + (retry + 1) + "/" + retryTimes);
                if (retry < retryTimes - 1) {
                    try {
                        Thread.sleep(SPV_RETRY_DELAY_MS);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return errorResult;
                    }
                }
            } catch (InterruptedException e) {
                // An interrupted caller keeps its flag and no further attempt is made.
                Thread.currentThread().interrupt();
                return errorResult;
            } catch (Exception e) {
                Log.e(TAG, "Error receiving SPV message", e);
                if (retry < retryTimes - 1) {
                    try {
                        Thread.sleep(SPV_RETRY_DELAY_MS);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return errorResult;
                    }
                }
            }
        }
        
        // Once all attempts fail, the caller gets the shared errorResult array of dataLen bytes
        // filled with 0xFF.
        return errorResult;
    }

    /**
     * A negative bulkTransfer result fails the length check here; the count must also fit in the
     * buffer, byte 0 must be 0x4B, and the count must cover the header plus the payload length in
     * byte 3.
     */
    private boolean isValidSpvPacket(byte[] data, int actualLength) {
        if (data == null || actualLength < SPV_HEADER_LENGTH || actualLength > data.length) {
            return false;
        }

        if ((data[0] & 0xFF) != 0x4B) {
            return false;
        }

        int payloadLength = data[3] & 0xFF;
        // When byte 3 is 5 the read must be at least 4 + 5 = 9 bytes, unless the packet matches
        // the exception below.
        return actualLength >= SPV_HEADER_LENGTH + payloadLength || isUnframedFirmwareVersionPacket(data, actualLength);
    }

    /**
     * Needs more than 3 bytes, code 0x0C in byte 2 and byte 3 within 0x20–0x7E; such a packet
     * passes whatever length byte 3 implies, so a byte 3 of 0x41, which would otherwise demand 69
     * bytes, is accepted.
     */
    private boolean isUnframedFirmwareVersionPacket(byte[] data, int actualLength) {
        return actualLength > 3
            && (data[2] & 0xFF) == SPV_CODE_GET_CHIP_FIRMWARE_CODE
            && isPrintableAscii(data[3]);
    }

    private boolean isPrintableAscii(byte value) {
        int ch = value & 0xFF;
        return ch >= 0x20 && ch <= 0x7E;
    }

    /**
     * Returns a copy trimmed to the bytes actually read, or null when the framing is invalid or
     * the code does not match, which makes recvSpvMsg move on to the next endpoint.
     */
    private byte[] buildSpvResponse(byte[] data, int actualLength, int expectedCode) {
        if (!isValidSpvPacket(data, actualLength)) {
            return null;
        }

        byte[] validResponse = Arrays.copyOf(data, actualLength);
        // A mismatch here is treated as a response left over from an earlier request rather than
        // an answer to this one.
        if (expectedCode >= 0 && validResponse.length > 2) {
            int receivedCode = validResponse[2] & 0xFF;
            if (receivedCode != expectedCode) {
                Log.w(TAG, "[SPV][RX] stale or mismatched response, expected code=0x"
                    + String.format("%02X", expectedCode)
                    + ", actual code=0x" + String.format("%02X", receivedCode)
                    + ", raw=" + bytesToHex(validResponse));
                return null;
            }
        }
        return validResponse;
    }

    /**
     * Builds the ordered candidate list with no repeated addresses; it is empty only when no
     * preferred endpoint, no IN endpoint and no interrupt IN endpoint on the interface is known.
     */
    private List<UsbEndpoint> getSpvReceiveEndpoints() {
        List<UsbEndpoint> endpoints = new ArrayList<>();
        Set<Integer> seenAddresses = new HashSet<>();

        if (mPreferredSpvEndpointIn != null) {
            endpoints.add(mPreferredSpvEndpointIn);
            seenAddresses.add(mPreferredSpvEndpointIn.getAddress());
        }

        // Set.add returns false for an address already listed, so the configured endpoint is
        // skipped when it is the preferred one.
        if (mUsbEndpointIn != null && seenAddresses.add(mUsbEndpointIn.getAddress())) {
            endpoints.add(mUsbEndpointIn);
        }

        if (mUsbInterface != null) {
            for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = mUsbInterface.getEndpoint(i);
                // From the interface only interrupt-type IN endpoints are added, so other bulk IN
                // endpoints are never tried.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
                    && endpoint.getDirection() == UsbConstants.USB_DIR_IN
                    && seenAddresses.add(endpoint.getAddress())) {
                    endpoints.add(endpoint);
                }
            }
        }

        return endpoints;
    }

    /**
     * Formats bytes as space-separated two-digit hex, so {0x4B, 0x01} becomes "4B 01".
     */
    private String bytesToHex(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (byte value : data) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", value & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Labels bytes 0 to 3 by position for the log and prints packets shorter than the 4-byte
     * header as raw hex only.
     */
    private void logSpvPacket(String direction, byte[] data) {
        if (data == null) {
            Log.i(TAG, "[SPV][" + direction + "] null");
            return;
        }
        if (data.length < SPV_HEADER_LENGTH) {
            Log.i(TAG, "[SPV][" + direction + "] short packet, raw=" + bytesToHex(data));
            return;
        }
        Log.i(TAG, "[SPV][" + direction + "] reportId=0x" + String.format("%02X", data[0] & 0xFF)
            + ", type=0x" + String.format("%02X", data[1] & 0xFF)
            + ", code=0x" + String.format("%02X", data[2] & 0xFF)
            + ", payloadLen=" + (data[3] & 0xFF)
            + ", raw=" + bytesToHex(data));
    }

    /**
     * Values other than the two standard directions are shown as hex.
     */
    private String describeUsbDirection(int direction) {
        if (direction == UsbConstants.USB_DIR_IN) {
            return "IN";
        }
        if (direction == UsbConstants.USB_DIR_OUT) {
            return "OUT";
        }
        return String.format("0x%02X", direction);
    }

    /**
     * Unknown transfer types are shown as hex, such as "0x07".
     */
    private String describeUsbTransferType(int type) {
        switch (type) {
            case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
                return "CONTROL";
            case UsbConstants.USB_ENDPOINT_XFER_ISOC:
                return "ISO";
            case UsbConstants.USB_ENDPOINT_XFER_BULK:
                return "BULK";
            case UsbConstants.USB_ENDPOINT_XFER_INT:
                return "INT";
            default:
                return String.format("0x%02X", type);
        }
    }

    /**
     * Produces a one-line summary of the endpoint for the receive logs.
     */
    private String describeUsbEndpoint(UsbEndpoint endpoint) {
        if (endpoint == null) {
            return "null";
        }
        return "addr=0x" + String.format("%02X", endpoint.getAddress())
            + "/dir=" + describeUsbDirection(endpoint.getDirection())
            + "/type=" + describeUsbTransferType(endpoint.getType())
            + "/maxPacket=" + endpoint.getMaxPacketSize()
            + "/interval=" + endpoint.getInterval();
    }

    /**
     * Gives the caller's wait as readTimeout + 2 × readTimeout × count + 300; with 500 ms and two
     * endpoints that is 500 + 1000 + 1000 + 300 = 2800 ms, and a count of 0 is counted as 1.
     */
    private long calculateReceiveFutureTimeoutMs(int readTimeout, int endpointCount) {
        int effectiveEndpointCount = Math.max(endpointCount, 1);
        long baseTimeout = readTimeout;
        return baseTimeout
            + (baseTimeout * effectiveEndpointCount)
            + (baseTimeout * effectiveEndpointCount)
            + BULK_TRANSFER_TIMEOUT;
    }

}
