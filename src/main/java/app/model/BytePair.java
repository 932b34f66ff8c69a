/*
 * Serializable holder for a pair of bytes; when built with one byte, the second byte keeps its
 * default of zero.
 */
package app.model;

import java.io.Serializable;

public class BytePair  implements Serializable {
    private byte first;
    private byte second;

    public BytePair(byte a){
        this.first = a;
    }

    public BytePair(byte a, byte b){
        this.first = a;
        this.second = b;
    }

    public byte getFirst() {
        return first;
    }

    public byte getSecond() {
        return second;
    }
}
