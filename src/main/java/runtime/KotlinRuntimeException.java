/*
 * Unchecked exception offering a no-argument constructor and a message constructor.
 */
package runtime;

public final class KotlinRuntimeException extends RuntimeException {
    public KotlinRuntimeException() {
    }

    public KotlinRuntimeException(String message) {
        super(message);
    }
}
