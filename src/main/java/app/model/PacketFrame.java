/*
 * Holds one parsed frame: a type byte, timing and counting fields, a checksum and the payload
 * bytes. All values are set in the constructor, and only length can change afterwards, through
 * setLength.
 */
package app.model;

import java.io.Serializable;

public class PacketFrame implements Serializable {

    /**
     * The & 0xFF mask leaves the value unchanged, and the cast stores it as a signed byte. So 0xA2
     * is held as -94 and equals another byte holding the same bits, but not the int 0xA2.
     */
    public static byte MARK_ONE = (byte) (0xA2 & 0xFF);
    public static byte MARK_TWO = (byte) (0xA4 & 0xFF);
    public static byte MARK_THREE = (byte) (0xA5 & 0xFF);

    private byte type;
    private int length;
    private int count;
    private int flags;
    private long timestamp;
    private long sequence;
    private byte checksum;
    private byte[] payload;

    /**
     * The argument order differs from the field order: timestamp and sequence come before count
     * and length. The payload array is kept by reference, not copied.
     */
    public PacketFrame(byte type, long timestamp, long sequence, int count, int length, int flags, byte checksum, byte[] payload) {
        this.type = type;
        this.timestamp = timestamp;
        this.sequence = sequence;
        this.count = count;
        this.length = length;
        this.flags = flags;
        this.checksum = checksum;
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public int getCount() {
        return count;
    }

    /**
     * Changes only the stored length. The payload array is untouched, so the two may then
     * disagree.
     */
    public void setLength(int length) {
        this.length = length;
    }
}
