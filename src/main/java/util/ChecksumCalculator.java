package util;

/** One-byte checksum of a BLE frame. */
public final class ChecksumCalculator {

    private ChecksumCalculator() {
    }

    /** Sum of the first length bytes, modulo 256. */
    public static int getValue(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xFF;
        }
        return sum & 0xFF;
    }
}
