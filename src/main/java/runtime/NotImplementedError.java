package runtime;

/**
 * Subclass of Error, so handlers for that type catch it too.
 */
public final class NotImplementedError extends Error {
}
