package model;

/**
 * Header of one push packet: packet type and body length.
 */
public class PacketHeader {
    public int type;
    public int length;
}
