/*
 * Assembles a byte packet inside a fixed-capacity array and tracks a used length: append writes at
 * that length and advances it, while set, fill and copyFrom write at explicit indices and raise
 * the length to the end of what they wrote. Writes past capacity are clipped or ignored instead of
 * growing the array. build returns a copy of the used prefix, whereas getBuffer exposes the live
 * array.
 */
package com.lanroza.link.communication.usb.util;

import java.util.Arrays;

/**
 * 字节数组构建器
 */
public class ByteArrayBuilder {
    private final byte[] buffer;
    /**
     * One past the highest written index; build and length report exactly this prefix.
     */
    private int position;

    public ByteArrayBuilder(int capacity) {
        this.buffer = new byte[capacity];
        this.position = 0; // 初始位置为0
    }

    public static ByteArrayBuilder createSpv() {
        return new ByteArrayBuilder(64);
    }

    // 重置构建器
    public ByteArrayBuilder reset() {
        // Only indices below the used length are zeroed before rewinding.
        Arrays.fill(buffer, 0, position, (byte) 0);
        position = 0;
        return this;
    }

    // 在指定索引处设置字节
    public ByteArrayBuilder set(int index, byte value) {
        if (index >= 0 && index < buffer.length) {
            buffer[index] = value;
            // The length never moves backward: at length 5, set(9, x) makes it 10 and leaves
            // indices 5 to 8 untouched.
            if (index >= position) {
                position = index + 1; // 更新position为set的最大索引+1
            }
        }
        return this;
    }

    // 在指定索引处设置整数值
    public ByteArrayBuilder set(int index, int value) {
        // Keeps only the low 8 bits, so 300 is stored as 44.
        return set(index, (byte) value);
    }

    // 添加单个字节
    public ByteArrayBuilder append(byte value) {
        if (position < buffer.length) {
            buffer[position++] = value;
        }
        return this;
    }

    // 添加字节数组
    public ByteArrayBuilder append(byte[] data) {
        return append(data, 0, data.length);
    }

    // 添加字节数组的指定范围
    public ByteArrayBuilder append(byte[] data, int offset, int length) {
        int spaceLeft = buffer.length - position;
        // Clips to the free space: appending 10 bytes with 4 free copies only 4.
        int actualLength = Math.min(spaceLeft, length);

        if (actualLength > 0) {
            System.arraycopy(data, offset, buffer, position, actualLength);
            position += actualLength;
        }
        return this;
    }

    /**
     * 从数组的指定位置拷贝数据到当前数组
     * @param srcArray 源数组
     * @param srcPos 源数组的起始位置
     * @param destPos 目标数组的起始位置
     * @param length 要拷贝的长度
     */
    public void copyFrom(byte[] srcArray, int srcPos, int destPos, int length) {
        // Unlike append, a copy that would overrun the buffer is skipped whole rather than
        // clipped.
        if (srcArray == null || destPos < 0 || (destPos + length) > buffer.length) {
            return; // 检查参数有效性
        }
        System.arraycopy(srcArray, srcPos, buffer, destPos, length);
        // 更新 position（如果新数据超出当前位置）
        if (destPos + length > position) {
            position = destPos + length;
        }
    }

    // 填充指定范围的字节
    public ByteArrayBuilder fill(int from, int to, byte value) {
        if (from >= 0 && to <= buffer.length && from < to) {
            Arrays.fill(buffer, from, to, value);
            if (to > position) {
                position = to; // 更新position为填充的最大索引+1
            }
        }
        return this;
    }

    // 创建最终的byte数组
    public byte[] build() {
        return Arrays.copyOf(buffer, position);
    }

    // 内部缓冲区
    public byte[] getBuffer() {
        return buffer;
    }

    // 当前已使用长度
    public int length() {
        return position;
    }

    // 设置当前已使用长度
    public ByteArrayBuilder setLength(int length) {
        // Lengths outside 0 to capacity are ignored.
        if (length >= 0 && length <= buffer.length) {
            position = length;
        }
        return this;
    }

    // 获取容量
    public int capacity() {
        return buffer.length;
    }
}
