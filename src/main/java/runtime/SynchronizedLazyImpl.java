/*
 * Computes a value at most once under a lock and caches it, using double-checked locking. getValue
 * first reads the volatile _value without locking; only while it still holds the sentinel does it
 * lock, re-check, run the initializer and store the result. The lock is the given object or, by
 * default, the instance itself.
 */
package runtime;

import java.io.Serializable;

import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

final class SynchronizedLazyImpl<T> implements Lazy<T>, Serializable {
    /**
     * The UNINITIALIZED_VALUE sentinel marks "not computed", so a null result is cached as well.
     */
    private volatile Object _value;
    private Function0<? extends T> initializer;
    private final Object lock;

    public SynchronizedLazyImpl(Function0<? extends T> initializer, Object obj) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this._value = UNINITIALIZED_VALUE.INSTANCE;
        this.lock = obj == null ? this : obj;
    }

    public SynchronizedLazyImpl(Function0 initializer, Object obj, int i, DefaultConstructorMarker defaultArgsMarker) {
        // Bit 2 of i means the lock argument was left out, so it becomes null and the first
        // constructor uses this; for example, i = 2 always gives this.
        this(initializer, (i & 2) != 0 ? null : obj);
    }

    public boolean isInitialized() {
        return this._value != UNINITIALIZED_VALUE.INSTANCE;
    }

    @Override
    public T getValue() {
        Object obj;
        Object obj2 = this._value;
        UNINITIALIZED_VALUE uninitialized = UNINITIALIZED_VALUE.INSTANCE;
        if (obj2 != uninitialized) {
            return (T) obj2;
        }
        synchronized (this.lock) {
            // Re-read under the lock because another thread may have stored the value while this
            // one waited.
            obj = this._value;
            if (obj == uninitialized) {
                Function0<? extends T> producer = this.initializer;
                Intrinsics.checkNotNull(producer);
                obj = producer.invoke();
                // If the initializer throws, _value keeps the sentinel and the initializer is
                // kept, so the next call retries. Clearing the initializer afterwards is safe
                // because it is read only while the sentinel is present.
                this._value = obj;
                this.initializer = null;
            }
        }
        return (T) obj;
    }

    @Override
    public String toString() {
        // Checks isInitialized first so that printing never triggers the computation.
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
