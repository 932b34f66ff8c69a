/*
 * Offers one static method whose call has no effect.
 */
package app.media;

public final class NoOpHelper {

    public static void noOp() {
        // intentionally empty
    }
}
