/*
 * Builds the byte frames sent over the BLE link: a six-byte header, an optional payload, and a
 * four-byte tail holding a checksum and the bytes 0x0A 0x0D. Each public builder first sizes the
 * array. writeHeader then derives the length field from that size, and the payload is copied in at
 * index 6. addChecksum must run last, because it sums header bytes written earlier.
 */
package com.dralebex.dralebex.bleconfig;

/**
 * BLE 帧构建器
 */
public class BleFrameBuilder {

    // 帧尾：校验和（低字节、高字节）、0x0A、0x0D；校验和为第 3 字节到校验位之前各字节之和
    private static void addChecksum(byte[] packet) {
        // The sum covers indices 2 through length-5, so AB CD and the tail are left out. For the
        // 10-byte 0xAC frame it sums 01+03+00+AC = 176, giving a low byte of 0xB0 and a high byte
        // of 0x00.
        if (packet == null || packet.length < 10) return;

        int sum = 0;
        for (int i = 2; i < packet.length - 4; i++) {
            sum += (packet[i] & 0xFF);
        }

        packet[packet.length - 4] = (byte) (sum % 256);
        packet[packet.length - 3] = (byte) (sum / 256);
        packet[packet.length - 2] = 0x0A;
        packet[packet.length - 1] = 0x0D;
    }

    // 帧头：AB CD | 01 | LEN_L LEN_H | cmd
    private static void writeHeader(byte[] packet, byte cmd) {
        if (packet == null || packet.length < 10) return;

        packet[0] = (byte) 0xAB;
        packet[1] = (byte) 0xCD;
        packet[2] = 0x01;

        // The length field is the total size minus 7: it is 3 for the 10-byte command frames and
        // 52 for the fixed 59-byte frame.
        int payloadLen = packet.length - 7;
        packet[3] = (byte) (payloadLen % 256);
        packet[4] = (byte) (payloadLen / 256);

        packet[5] = cmd;
    }

    /**
     * 构建下发载荷帧（0xA2 为固定 59 字节帧，其余按载荷长度 + 10）
     */
    public static byte[] buildPayloadPacket(WifiConfigPacket config, byte cmd) {
        if (config == null) return null;

        byte[] payload;
        byte[] packet;
        if (cmd == (byte) 0xA2) {
            payload = config.toFixedBytes();
            packet = new byte[59]; // 固定帧长 59 字节
        } else {
            payload = config.toTlvBytes();
            packet = new byte[payload.length + 10];
        }

        writeHeader(packet, cmd);
        // The payload must fit in length-10 bytes, which is 49 for the 0xA2 frame; a shorter fixed
        // payload leaves zero bytes before the tail.
        System.arraycopy(payload, 0, packet, 6, payload.length);
        addChecksum(packet);
        return packet;
    }

    /**
     * 构建 0xAC 命令帧（无载荷）
     */
    public static byte[] buildQueryPacket() {
        byte[] packet = new byte[10];
        writeHeader(packet, (byte) 0xAC);
        addChecksum(packet);
        return packet;
    }

    /**
     * 构建 0xAA 命令帧（无载荷）
     */
    public static byte[] buildConfirmPacket() {
        byte[] packet = new byte[10];
        writeHeader(packet, (byte) 0xAA);
        addChecksum(packet);
        return packet;
    }

}
