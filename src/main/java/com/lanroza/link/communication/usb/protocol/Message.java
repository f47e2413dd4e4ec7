/*
 * Builds, serializes and parses the framed messages sent over USB. Each frame starts with a
 * 14-byte little-endian header: magic, cmd, seq, flag, length, and a header CRC taken over the
 * first 10 bytes. Only when length is non-zero does the content follow, then a 4-byte
 * little-endian CRC of that content. msgCreate fills a Message for sending and msgToArray turns it
 * into bytes. fromByteArray does the reverse and returns null for any frame that fails a length,
 * magic or CRC check.
 */
package com.lanroza.link.communication.usb.protocol;

import com.lanroza.link.communication.usb.util.Crc32UtilNative;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Message
{
    /**
     * Header fields as laid out on the wire; length counts content bytes only and is treated as
     * unsigned 16 bits wherever it is masked with 0xFFFF.
     */
    public static class MsgHeadType
    {
        public int magic = 0;  // 魔数
        public short cmd = 0;  // 命令字
        public byte seq = 0;  // 序号
        public byte flag = 0;  // 标识
        public short length = 0;  // 内容长度
        public int crc = 0;  // 头部CRC
    };

    /**
     * In a freshly constructed Message, content is empty and crc is 0; both are set only when the
     * header length is non-zero.
     */
    public static class MsgBodyType
    {
        public byte[] content = new byte[0];  // crc包含的内容
        public int crc = 0;  // 校验内容crc
    };

    public MsgHeadType msgHead = new MsgHeadType();
    public MsgBodyType msgBody = new MsgBodyType();


    /**
     * Content is copied into a new array, so later changes to the caller's array do not reach the
     * frame.
     */
    public void msgCreate(short cmd, byte seq, byte flag, byte[] content)
    {
        msgHead.magic = MessageProtocol.MSG_MAGIC;
        msgHead.cmd = cmd;
        msgHead.seq = seq;
        msgHead.flag = flag;
        // The length field holds 16 unsigned bits, so a longer content cannot be framed.
        if (content.length > 0xFFFF)
        {
            throw new IllegalArgumentException("Message content longer than 65535 bytes: " + content.length);
        }
        // For content between 32768 and 65535 bytes the cast yields a negative short; readers mask
        // with 0xFFFF to get the real length back, as the body allocation below does.
        msgHead.length = (short) content.length;
        // The CRC covers bytes 0-9 of the serialized header, which include the length just set, so
        // length must be assigned first; the stale crc in bytes 10-13 is cut off. Example: 300
        // bytes of content give length 0x012C and a frame of 14 + 300 + 4 = 318 bytes.
        msgHead.crc = Crc32UtilNative.crcCalcu(Arrays.copyOfRange(this.msgHeadToArray(), 0, 10));
        if (msgHead.length != 0)
        {
            this.msgBody.content = new byte[msgHead.length & 0xFFFF];
            System.arraycopy(content, 0, this.msgBody.content, 0, content.length);
            this.msgBody.crc = Crc32UtilNative.crcCalcu(this.msgBody.content);
        }
    }

    /**
     * Writes each field low byte first, giving exactly 14 bytes; for example, cmd 0x0110 becomes
     * 0x10, 0x01.
     */
    public byte[] msgHeadToArray()
    {
        List<Byte> list = new ArrayList<Byte>();

        // Convert int magic to 4-byte array
        list.add((byte) this.msgHead.magic);
        list.add((byte) (this.msgHead.magic >> 8));
        list.add((byte) (this.msgHead.magic >> 16));
        list.add((byte) (this.msgHead.magic >> 24));

        // Convert short cmd to 2-byte array
        list.add((byte) this.msgHead.cmd);
        list.add((byte) (this.msgHead.cmd >> 8));

        list.add(this.msgHead.seq);
        list.add(this.msgHead.flag);

        list.add((byte) this.msgHead.length);
        list.add((byte) (this.msgHead.length >> 8));

        // Convert int crc to 4-byte array
        list.add((byte) this.msgHead.crc);
        list.add((byte) (this.msgHead.crc >> 8));
        list.add((byte) (this.msgHead.crc >> 16));
        list.add((byte) (this.msgHead.crc >> 24));

        byte[] ret = new byte[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            ret[i] = list.get(i);
        }

        return ret;
    }

    /**
     * Content bytes followed by the content CRC, low byte first.
     */
    public byte[] msgBodyToArray()
    {
        List<Byte> list = new ArrayList<Byte>();
        for (byte val : this.msgBody.content)
        {
            list.add(val);
        }

        list.add((byte) this.msgBody.crc);
        list.add((byte) (this.msgBody.crc >> 8));
        list.add((byte) (this.msgBody.crc >> 16));
        list.add((byte) (this.msgBody.crc >> 24));

        byte[] ret = new byte[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            ret[i] = list.get(i);
        }

        return ret;
    }

    /**
     * The body is appended only when the header length is non-zero, so an empty message is just
     * the 14-byte header.
     */
    public byte[] msgToArray()
    {
        List<Byte> list = new ArrayList<Byte>();
        byte[] headArray = this.msgHeadToArray();
        for (byte tmp : headArray)
        {
            list.add(tmp);
        }

        if (this.msgHead.length != 0)
        {
            byte[] bodyArray = this.msgBodyToArray();
            for (byte tmp : bodyArray)
            {
                list.add(tmp);
            }
        }

        byte[] ret = new byte[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            ret[i] = list.get(i);
        }

        return ret;
    }

    public static byte[] toPrimitives(ArrayList<Byte> oBytes) {
        byte[] bytes = new byte[oBytes.size()];

        for (int i = 0; i < oBytes.size(); i++) {
            bytes[i] = oBytes.get(i);
        }

        return bytes;
    }

    /**
     * Reads four bytes from start as a little-endian int by shifting in the highest-addressed byte
     * first; bytes 01 02 03 04 give 0x04030201. Needs start + 4 <= bytes.length.
     */
    public static int bytesToInt(byte[] bytes, int start) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value <<= 8;
            value |= (bytes[start + 3 - i] & 0xFF);
        }
        return value;
    }

    /**
     * Returns null for null or short input, a wrong magic, a header CRC mismatch, a buffer too
     * short for content plus its 4-byte CRC, or a body CRC mismatch. Bytes past the end of the
     * frame, such as packet padding, are ignored.
     */
    public static Message fromByteArray(byte bytes[])
    {
        if (null == bytes || bytes.length < 14)
        {
            return null;
        }

        Message msg = new Message();

        msg.msgHead.magic = ((bytes[3] & 0xFF) << 24)
                | ((bytes[2] & 0xFF) << 16)
                | ((bytes[1] & 0xFF) << 8)
                | ((bytes[0] & 0xFF));
        msg.msgHead.cmd = (short) (((bytes[5] & 0xFF) << 8) | ((bytes[4] & 0xFF)));
        msg.msgHead.seq = bytes[6];
        msg.msgHead.flag = bytes[7];
        msg.msgHead.length = (short) (((bytes[9] & 0xFF) << 8)| ((bytes[8] & 0xFF)));
        msg.msgHead.crc = ((bytes[13] & 0xFF ) << 24 )
                | ((bytes[12] & 0xFF) << 16)
                | ((bytes[11] & 0xFF) << 8 )
                | ((bytes[10] & 0xFF));

        if(msg.msgHead.magic != MessageProtocol.MSG_MAGIC)
        {
            return null;
        }

        int crcHead = Crc32UtilNative.crcCalcu(Arrays.copyOfRange(bytes, 0, 10));
        if(msg.msgHead.crc != crcHead)
        {
            return null;
        }

        // Masked so lengths above 32767 stay positive; the frame then needs 14 + bodyLen + 4
        // bytes.
        int bodyLen = msg.msgHead.length & 0xFFFF;
        if (bodyLen != 0)
        {
            if (bytes.length < (bodyLen + 14 + 4))
            {
                return null;
            }

            msg.msgBody.content = Arrays.copyOfRange(bytes, 14, 14 + bodyLen);
            msg.msgBody.crc = ((bytes[17 + bodyLen] & 0xFF) << 24)
                    | ((bytes[16 + bodyLen] & 0xFF) << 16)
                    | ((bytes[15 + bodyLen] & 0xFF) << 8)
                    | ((bytes[14 + bodyLen] & 0xFF));

            int crcBody = Crc32UtilNative.crcCalcu(msg.msgBody.content);
            if(msg.msgBody.crc != crcBody)
            {
                return null;
            }
        }

        return msg;
    }
}
