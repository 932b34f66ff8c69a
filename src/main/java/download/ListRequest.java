package download;

import app.model.Int32Pair;

/**
 * Asks the device for one page of its SD-card audio files: command 228 wrapped in 1000, body
 * LE32 offset then LE32 count. The device answers with 229.
 */
public class ListRequest {
    private int offset;
    private int count;

    public ListRequest(int offset, int count) {
        this.offset = offset;
        this.count = count;
    }

    public byte[] toBytes() {
        byte[] body = new byte[8];
        System.arraycopy(Int32Pair.toBytes(offset), 0, body, 0, 4);
        System.arraycopy(Int32Pair.toBytes(count), 0, body, 4, 4);
        return new Int32Pair(228, body).pack();
    }
}
