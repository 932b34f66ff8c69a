/*
 * Single-method contract for getting a value; SynchronizedLazyImpl computes it once.
 */
package runtime;

public interface Lazy<T> {
    T getValue();
}
