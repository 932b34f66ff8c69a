package runtime;

/**
 * Subclass of BaseError, so handlers for that type catch it too.
 */
public final class NotImplementedError extends BaseError {
}
