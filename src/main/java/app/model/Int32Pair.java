/*
 * Packs two 32-bit integers and an optional byte tail into one little-endian byte array, and reads
 * them back. In the tail constructors, the second integer records the tail length. The byte-array
 * constructor splits a buffer into first, second and tail.
 */
package app.model;

import java.util.Arrays;

public class Int32Pair {
    public int first;
    public int second;
    public byte [] tail;

    public Int32Pair(int first) {
        this.first = first;
        this.second = 0;
        this.tail = null;
    }

    public Int32Pair(int first, byte  tail) {
        this.first = first;
        this.second = 1;
        this.tail = new byte[]{tail};
    }

    public Int32Pair(int first, byte[] tail) {
        this.first = first;
        if(tail!=null){
            // A null tail leaves second at 0, so pack writes just 8 bytes.
            this.second = tail.length;
        }
        this.tail = tail;
    }

    public Int32Pair(int first, int second, byte[] tail) {
        this.first = first;
        this.second = second;
        this.tail = tail;
    }

    public Int32Pair(byte [] data) {
        // A buffer shorter than 8 bytes leaves both integers at 0 and the tail null, and a buffer
        // of exactly 8 bytes also gives no tail.
        if(data!=null && data.length>=8){
            this.first = readInt(Arrays.copyOfRange(data,0,4));
            this.second = readInt(Arrays.copyOfRange(data,4,8));
            if(data.length>8){
                this.tail = Arrays.copyOfRange(data,8,data.length);
            }
        }
    }
    public static byte [] toBytes(int val){
        byte [] buff = new byte[4];
        // The least significant byte comes first, so 0x01020304 becomes 04 03 02 01.
        buff[0] = (byte) (val & 0xff);
        buff[1] = (byte) ((val >> 8) & 0xff);
        buff[2] = (byte) ((val >> 16) & 0xff);
        buff[3] = (byte) ((val >> 24) & 0xff);
        return buff;
    }

    public byte [] pack(){
        byte [] buff1 = toBytes(first);
        byte [] buff2 = toBytes(second);
        if(this.tail==null){
            byte [] buff = new byte[buff1.length+buff2.length];
            System.arraycopy(buff1,0,buff,0,buff1.length);
            System.arraycopy(buff2,0,buff,buff1.length,buff2.length);

            return buff;
        }

        byte [] buff3 = new byte[buff1.length+buff2.length+tail.length];
        System.arraycopy(buff1,0,buff3,0,buff1.length);
        System.arraycopy(buff2,0,buff3,buff1.length,buff2.length);
        System.arraycopy(tail,0,buff3, buff1.length+buff2.length,tail.length);

        return buff3;
    }

    public static int readInt(byte [] buff){

        // Each byte is masked with 0xff so sign extension cannot fill the high bits; 04 03 02 01
        // reads back as 0x01020304.
        return (buff[0]&0xff) | ((buff[1]&0xff) << 8) | ((buff[2]&0xff) << 16) | ((buff[3]&0xff) << 24);
    }
}
