/*
 * Callback that is handed one byte at a time through onByteReceived.
 */
package app.ui.list;

public interface ByteListener {

    void onByteReceived(byte b);
}
