/*
 * Collects byte chunks in an array whose size is fixed at construction and refuses any chunk that
 * would overflow it. toByteArray returns a copy of only the filled prefix.
 */
package com.dralebex.dralebex.bleconfig;

import java.util.Arrays;

/**
 * 固定字节容量缓冲区
 */
public class FixedByteBuffer {
    private byte[] buffer;
    private int capacity;
    private int count;

    public FixedByteBuffer(int capacity) {
        this.capacity = capacity;
        this.count = 0;
        this.buffer = new byte[capacity];
    }

    /**
     * 向缓冲区追加数据
     *
     * @param data 要追加的数据
     * @return true-追加成功，false-追加失败（数据为空或超出容量）
     */
    public boolean append(byte[] data) {
        // All-or-nothing: with capacity 44 and count 40, a 5-byte chunk is refused and count stays
        // 40, while a 4-byte chunk fills it exactly.
        if (data == null || count + data.length > capacity) {
            return false;
        }
        System.arraycopy(data, 0, buffer, count, data.length);
        count += data.length;
        return true;
    }

    /**
     * 重置缓冲区
     */
    public void reset() {
        count = 0;
        // toByteArray reads only up to count, so zeroing is not needed for correct output; it
        // clears old bytes from the array.
        Arrays.fill(buffer, (byte) 0);
    }

    /**
     * 获取当前数据
     *
     * @return 当前缓冲区中的数据
     */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(buffer, 0, count);
    }

    /**
     * 获取当前数据长度
     *
     * @return 数据长度
     */
    public int size() {
        return count;
    }
}
