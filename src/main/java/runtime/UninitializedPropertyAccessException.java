/*
 * Subclass of NullPointerException, so handlers for that type catch it too; it offers no-argument
 * and message constructors.
 */
package runtime;

public class UninitializedPropertyAccessException extends NullPointerException {
    public UninitializedPropertyAccessException() {
    }

    public UninitializedPropertyAccessException(String message) {
        super(message);
    }
}
