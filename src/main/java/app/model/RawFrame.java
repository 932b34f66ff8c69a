/*
 * Public-field holder for one frame: its id, its payload bytes and a length stored apart from the
 * array.
 */
package app.model;

public class RawFrame {
    public int frameId;
    public byte [] payload;
    public int length ;

    public RawFrame(int frameId, byte[] payload, int length) {
        this.frameId = frameId;
        this.payload = payload;
        this.length = length;
    }
}
