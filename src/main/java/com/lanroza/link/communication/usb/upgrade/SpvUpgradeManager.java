/*
 * Drives a firmware upgrade over a USB bulk interface, with one synchronous request and reply per
 * device command. setUsbConnection supplies the connection, interface and both endpoints.
 * startSpvUpgrade then runs on the calling thread: it sends a handshake, parses the image file
 * with SpvAppParser, writes each non-empty section to flash in 256-byte slices and sends
 * end-and-reboot. Each request is serialized by Message, zero-padded to a 512-byte packet and sent
 * on the OUT endpoint. The reply is read from the IN endpoint and accepted only if its cmd equals
 * the request code ORed with the response type. Progress percentages go to the listener on the
 * main thread.
 */
package com.lanroza.link.communication.usb.upgrade;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanroza.link.AppStrings;
import com.lanroza.link.R;
import com.lanroza.link.communication.usb.protocol.Message;
import com.lanroza.link.communication.usb.protocol.MessageProtocol;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SpvUpgradeManager {
    private static final String TAG = "SpvUpgradeManager";

    /**
     * Receives progress percentages from 0 to 100, called on the main thread.
     */
    public interface SpvEventListener
    {
        public void onSpvStatusChanged(int value);
    }

    private SpvEventListener eventListener;
    private final byte msgSeq = 0;

    private UsbDeviceConnection mUsbDeviceConnection;

    private UsbInterface mUsbInterface;

    private UsbEndpoint mUsbEndpointOut;

    private UsbEndpoint mUsbEndpointIn;

    /**
     * Slice length for each write-data command and the block size announced in the set-area
     * command; a full slice makes a 14 + 256 + 4 = 274-byte frame, which fits in one packet.
     */
    private static final int FLASH_SLICE_SIZE  = 256;  // Flash擦写分片
    private static final int FLASH_WRITE_SIZE  = 4096;  // Flash写数据大小

    /**
     * Every outgoing packet is padded to exactly this length, so a frame can carry at most 512 -
     * 18 = 494 content bytes.
     */
    private static final int USB_PACK_SIZE  = 512;  // OTD升级一包的大小
    private static final int EXEC_QUEUE_CAP = 256;

    /**
     * Guards creation and replacement of workQueue.
     */
    private final Object execLock = new Object();
    private ThreadPoolExecutor workQueue = null;

    /**
     * All four values must be non-null before startSpvUpgrade, which otherwise throws; the
     * interface is claimed on each transfer, not here.
     */
    public void setUsbConnection(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint out, UsbEndpoint in) {
        mUsbDeviceConnection = connection;
        mUsbInterface = usbInterface;
        mUsbEndpointOut = out;
        mUsbEndpointIn = in;
    }

    public void setEventListener(SpvEventListener listener) {
        this.eventListener = listener;
    }

    public SpvUpgradeManager() {
        ensureExecutor();
    }

    /**
     * Keeps one live executor with a single daemon worker, so it does not keep the process alive,
     * and a queue of EXEC_QUEUE_CAP tasks. When the queue is full, the submitting thread runs the
     * task itself.
     */
    private void ensureExecutor()
    {
        synchronized (execLock)
        {
            if (workQueue != null && !workQueue.isShutdown() && !workQueue.isTerminated())
            {
                return;
            }

            workQueue = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(EXEC_QUEUE_CAP),
                    runnable -> {
                        Thread thread = new Thread(runnable, "SpvUpgrade-Worker");
                        thread.setDaemon(true);
                        return thread;
                    },
                    new ThreadPoolExecutor.CallerRunsPolicy());
        }
    }

    /**
     * shutdownNow interrupts a running task and drops queued ones; the next ensureExecutor call
     * builds a fresh executor.
     */
    public void shutdownExecutor()
    {
        synchronized (execLock)
        {
            if (workQueue != null)
            {
                workQueue.shutdownNow();
                workQueue = null;
            }
        }
    }

    /**
     * On RejectedExecutionException the executor is rebuilt under the lock and the task is
     * submitted once more; a second rejection propagates to the caller.
     */
    private <T> Future<T> submitSafely(Callable<T> task)
    {
        ensureExecutor();
        try
        {
            return workQueue.submit(task);
        }
        catch (RejectedExecutionException ignored)
        {
            synchronized (execLock)
            {
                ensureExecutor();
                return workQueue.submit(task);
            }
        }
    }

    /**
     * Blocks until the whole upgrade finishes and throws IOException with a localized message at
     * the first failing step. The handshake comes before the file is parsed, so a bad image is
     * only detected after the device has answered the handshake.
     */
    public void startSpvUpgrade(String uri) throws IOException {

        System.out.println("startSpvUpgrade uri = " + uri);

        if (uri == null || uri.trim().isEmpty())
        {
            throw new IOException(AppStrings.get(R.string.firmware_upgrade_error_path_empty));
        }

        if (mUsbDeviceConnection == null || mUsbInterface == null || mUsbEndpointOut == null || mUsbEndpointIn == null)
        {
            throw new IOException(AppStrings.get(R.string.firmware_upgrade_error_connection_unavailable));
        }

        // An empty buffer makes the handshake copy none of the reply body.
        byte[] buffer = new byte[0];
        // Running count of bytes written across sections, passed to and returned by odtWriteFlash
        // for progress.
        int size = 0;
        SpvAppParser.SpvApp spvApp = new SpvAppParser.SpvApp();

        int lastPollStatus = odtCmdHandshake(buffer);
        if(lastPollStatus != 0) {
            throw new IOException(AppStrings.get(R.string.firmware_upgrade_error_enter_upgrade_mode_failed));
        }

        int decodeStatus = spvApp.try_decode(uri);
        if (decodeStatus != 0)
        {
            throw new IOException(AppStrings.get(R.string.firmware_upgrade_error_package_parse_failed));
        }

        // Total of positive section sizes, used as the denominator for progress; sections of 1000
        // and 3000 bytes give 4000, so progress reads 25 when the second section starts.
        int totalWriteSize = 0;
        for(int i = 0; i<spvApp.num_of_bin_files; i++) {
            if(spvApp.bin_files[i].size > 0) {
                totalWriteSize += spvApp.bin_files[i].size;
            }
        }

        if (totalWriteSize <= 0)
        {
            throw new IOException(AppStrings.get(R.string.firmware_upgrade_error_package_empty));
        }

        for (int i = 0; i < spvApp.num_of_bin_files; i++)
        {
            if (spvApp.bin_files[i].size > 0) {
                size = odtWriteFlash(spvApp.bin_files[i].addr, spvApp.bin_files[i].data, size, totalWriteSize);
                if (size < 0)
                {
                    throw new IOException(AppStrings.get(R.string.firmware_upgrade_error_write_failed));
                }
            }
        }

        // A failed end-and-reboot is only logged; progress still reaches 100 and no exception is
        // thrown.
        int endStatus = odtCmdEndAndReboot();
        if (endStatus != 0)
        {
            Log.w(TAG, "odtCmdEndAndReboot failed after payload write");
        }

        notifyProgressChanged(100);

    }

    /**
     * Sends one request and waits up to timeout ms for one reply, which is copied into response.
     * Returns 0 on success, -1 when there is no connection or the send fails, -3 when no valid
     * frame arrives, and -4 on an exception. The labeled block skips straight to the return.
     */
    private int odtTransmit(Message request, Message response, int timeout)
    {
        int status = -1;

        beginTransmit:
        {
            if (mUsbDeviceConnection == null)
            {
                break beginTransmit;
            }

            try{
                boolean sendStatus = sendData(request.msgToArray());
                if (sendStatus == false)
                {
                    break beginTransmit;
                }

                boolean receiveStatus = receiveData(response, timeout);
                if (receiveStatus == false)
                {
                    status = -3;
                    break beginTransmit;
                }
            }
            catch(Exception ex){
                Log.e(TAG, "odtTransmit failed", ex);
                status = -4;
                break beginTransmit;
            }

            status = 0;
        }

        return status;
    }

    /**
     * Announces the area, then sends data in FLASH_SLICE_SIZE pieces and returns size +
     * data.length, or -1 on a failed command. Null or empty data, or a non-positive total, returns
     * size unchanged with nothing sent. addr is passed as read from the table, without the 24-bit
     * mask the parser applies. Example: 600 bytes from size 0 of total 600 go as slices of 256,
     * 256 and 88, reporting 0, 42, 85 and 100.
     */
    private int odtWriteFlash(int addr, byte[] data, int size, int sizeTotal)
    {
        int dataSize = size;

        beginWrite:
        {
            if (data == null || data.length == 0 || sizeTotal <= 0)
            {
                break beginWrite;
            }

            notifyProgressChanged(dataSize * 100 / sizeTotal);
            int setStatus = odtCmdSetFlashWriteArea(addr, data.length, SpvUpgradeManager.FLASH_SLICE_SIZE);
            if (setStatus != 0)
            {
                dataSize = -1;
                break beginWrite;
            }

            int addrOffset = 0;
            while (addrOffset < data.length)
            {
                byte[] dataSlice;
                int newAddrOffset;

                int remainLen = data.length - addrOffset;
                if(remainLen >= SpvUpgradeManager.FLASH_SLICE_SIZE) {
                    dataSlice = Arrays.copyOfRange(data, addrOffset, addrOffset + SpvUpgradeManager.FLASH_SLICE_SIZE);
                    newAddrOffset = addrOffset + SpvUpgradeManager.FLASH_SLICE_SIZE;
                } else {
                    dataSlice = Arrays.copyOfRange(data, addrOffset, addrOffset + remainLen);
                    newAddrOffset = addrOffset + remainLen;
                }

                int writeStatus = odtCmdWriteFirmware(dataSlice);
                if (writeStatus != 0)
                {
                    dataSize = -1;
                    break beginWrite;
                }
                notifyProgressChanged((dataSize + newAddrOffset) * 100 / sizeTotal);
                addrOffset = newAddrOffset;
            }

            dataSize += data.length;
        }

        return dataSize;
    }

    /**
     * Rejects frames over USB_PACK_SIZE, pads the rest with zeros to exactly 512 bytes, and
     * succeeds only when the whole packet is transferred within 1000 ms.
     */
    private boolean sendData(byte[] data)
    {
        if (mUsbDeviceConnection == null || mUsbInterface == null || mUsbEndpointOut == null)
        {
            return false;
        }

        if (data == null || data.length > USB_PACK_SIZE)
        {
            Log.e(TAG, "Upgrade packet exceeds USB frame size: "
                    + (data == null ? 0 : data.length)
                    + " > " + USB_PACK_SIZE);
            return false;
        }

        // 创建一个指定长度的字节数组，并将数据复制到数组中
        byte[] finalData = new byte[USB_PACK_SIZE];

        // 将原始数据末尾补零
        Arrays.fill(finalData, (byte) 0);

        System.arraycopy(data, 0, finalData, 0, data.length);

        // Claims with force set, which lets Android detach a kernel driver, before each transfer.
        mUsbDeviceConnection.claimInterface(mUsbInterface, true);
        int status = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, finalData, USB_PACK_SIZE, 1000);
        return status >= USB_PACK_SIZE;
    }

    private boolean receiveData(Message msg, int timeout)
    {
        if (mUsbDeviceConnection == null || mUsbInterface == null || mUsbEndpointIn == null)
        {
            return false;
        }

        byte[] receiveBuffer = new byte[USB_PACK_SIZE];

        mUsbDeviceConnection.claimInterface(mUsbInterface, true);
        // A single read of up to 512 bytes; only the bytes received are parsed, and any trailing
        // padding is ignored by fromByteArray.
        int status = mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, receiveBuffer, receiveBuffer.length, timeout);
        if(status <= 0 ) {
            return false;
        }

        Message retMsg = Message.fromByteArray(Arrays.copyOf(receiveBuffer, status));
        if (retMsg == null)
        {
            return false;
        }

        // Replaces the caller's header and body objects rather than copying fields, so the
        // response Message reflects the parsed frame.
        msg.msgHead = retMsg.msgHead;
        msg.msgBody = retMsg.msgBody;
        return true;
    }

    /**
     * Sends an empty request with flag 1 and a 300 ms timeout; on a matching reply it copies up to
     * buffer.length body bytes into buffer. Returns 0 or -1.
     */
    public int odtCmdHandshake(byte[] buffer)
    {
        Message request = new Message();
        Message response = new Message();
        request.msgCreate((short) (MessageProtocol.MSG_CMD_TYPE_REQ | MessageProtocol.MSG_CMD_HANDSHAKE),
                (byte) 0,
                (byte) 0x1,
                new byte[0]);

        int transmitStatus = odtTransmit(request, response, 300);
        if (transmitStatus != 0)
        {
            return -1;
        }

        if (response.msgHead.cmd != (MessageProtocol.MSG_CMD_HANDSHAKE | MessageProtocol.MSG_CMD_TYPE_RSP))
        {
            return -1;
        }

        if (response.msgHead.length > 0 && buffer != null && response.msgBody.content != null)
        {
            int copyLen = Math.min(buffer.length, Math.min(response.msgHead.length, response.msgBody.content.length));
            System.arraycopy(response.msgBody.content, 0, buffer, 0, copyLen);
        }

        return 0;
    }

    public int odtCmdSetFlashWriteArea(int addr, int size, int blockSize)
    {
        Message request = new Message();
        Message response = new Message();
        // Twelve-byte body of addr, size and blockSize, each low byte first; addr 0x00012000
        // becomes 00 20 01 00.
        byte[] packet = new byte[]{(byte) (addr & 0xff), (byte) ((addr >> 8) & 0xff),
                (byte) ((addr >> 16) & 0xff), (byte) ((addr >> 24) & 0xff), (byte) (size & 0xff),
                (byte) ((size >> 8) & 0xff), (byte) ((size >> 16) & 0xff),
                (byte) ((size >> 24) & 0xff), (byte) (blockSize & 0xff),
                (byte) ((blockSize >> 8) & 0xff), (byte) ((blockSize >> 16) & 0xff),
                (byte) ((blockSize >> 24) & 0xff)};

        request.msgCreate((short) (MessageProtocol.MSG_CMD_TYPE_REQ | MessageProtocol.MSG_CMD_SET_FLASH_WRITE_AREA),
                (byte) 0,
                (byte) 0,
                packet);

        int transmitStatus = odtTransmit(request, response, 1000);
        if (transmitStatus != 0)
        {
            return -1;
        }

        if (response.msgHead.cmd != (MessageProtocol.MSG_CMD_SET_FLASH_WRITE_AREA | MessageProtocol.MSG_CMD_TYPE_RSP))
        {
            return -1;
        }

        return 0;
    }

    /**
     * Sends one slice as the content of a write-data request; only the reply's cmd is checked, not
     * its content.
     */
    public int odtCmdWriteFirmware(byte[] data)
    {
        Message request = new Message();
        Message response = new Message();

        request.msgCreate((short) (MessageProtocol.MSG_CMD_TYPE_REQ | MessageProtocol.MSG_CMD_WRITE_FLASH_DATA),
                (byte) 0,
                (byte) 0,
                data);

        int transmitStatus = odtTransmit(request, response, 1000);
        if (transmitStatus != 0)
        {
            return -1;
        }

        if (response.msgHead.cmd != (MessageProtocol.MSG_CMD_WRITE_FLASH_DATA | MessageProtocol.MSG_CMD_TYPE_RSP))
        {
            return -1;
        }

        return 0;
    }

    /**
     * Sends an empty end-and-reboot request with a 1000 ms timeout and returns 0 only on a
     * matching reply.
     */
    public int odtCmdEndAndReboot()
    {
        Message request = new Message();

        Message response = new Message();

        request.msgCreate((short) (MessageProtocol.MSG_CMD_TYPE_REQ | MessageProtocol.MSG_CMD_END_AND_REBOOT),
                (byte) 0,
                (byte) 0,
                new byte[0]);

        int transmitStatus = odtTransmit(request, response, 1000);
        if (transmitStatus != 0)
        {
            return -1;
        }

        if (response.msgHead.cmd != (MessageProtocol.MSG_CMD_END_AND_REBOOT | MessageProtocol.MSG_CMD_TYPE_RSP))
        {
            return -1;
        }

        return 0;
    }

    /**
     * Posts to the main looper through a new Handler each time; the listener is read when the post
     * runs, so a listener set after posting still receives the value.
     */
    private void notifyProgressChanged(int value) {
        System.out.println("notifyProgressChanged value = " + value);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            SpvEventListener listener = eventListener;
            if (listener != null) {
                listener.onSpvStatusChanged(value);
            }
        });
    }

}
