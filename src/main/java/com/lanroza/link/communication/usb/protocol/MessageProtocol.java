/*
 * Holds the message magic and the command codes used when building and checking frames.
 */
package com.lanroza.link.communication.usb.protocol;

public class MessageProtocol
{
    /**
     * Type values fill the high byte of cmd and are ORed with a command code in the low byte; a
     * handshake request is 0x0100 | 0x0010 = 0x0110, and its reply is expected as 0x0210.
     */
    public static final short MSG_CMD_TYPE_REQ = 0x0100;
    public static final short MSG_CMD_TYPE_RSP = 0x0200;
    public static final short MSG_CMD_TYPE_NTF = 0x0300;

    /**
     * Written into the first four header bytes by msgCreate and checked there by
     * Message.fromByteArray.
     */
    public static final int MSG_MAGIC = 0x58585542;

    public static final short MSG_CMD_HANDSHAKE = 0x0010;

    public static final short MSG_CMD_SET_FLASH_WRITE_AREA = 0x0020;
    public static final short MSG_CMD_WRITE_FLASH_DATA = 0x0021;
    public static final short MSG_CMD_SET_FLASH_READ_AREA = 0x0022;
    public static final short MSG_CMD_READ_FLASH_DATA = 0x0023;

    public static final short MSG_CMD_READ_FLASH_ID = 0x0025;
    public static final short MSG_CMD_READ_FLASH_SR = 0x0026;
    public static final short MSG_CMD_WRITE_FLASH_SR = 0x0027;

    public static final short MSG_CMD_SET_RAM_WRITE_AREA = 0x0028;
    public static final short MSG_CMD_WRITE_RAM_DATA = 0x0029;
    public static final short MSG_CMD_SET_RAM_READ_AREA = 0x002A;
    public static final short MSG_CMD_READ_RAM_DATA = 0x002B;
    public static final short MSG_CMD_RAM_JUMP = 0x002C;

    public static final short MSG_CMD_SWITCH_FLASH = 0x002F;

    public static final short MSG_CMD_END_AND_REBOOT = 0x0024;


}
