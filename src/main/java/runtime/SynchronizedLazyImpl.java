package runtime;

import functions.Producer;
import intrinsics.DefaultArgsMarker;
import intrinsics.NullCheck;

import java.io.Serializable;

final class SynchronizedLazyImpl<T> implements Lazy<T>, Serializable {
    /**
     * The UninitializedValue sentinel marks "not computed", so a null result is cached as well.
     */
    private volatile Object _value;
    private Producer<? extends T> initializer;
    private final Object lock;

    public SynchronizedLazyImpl(Producer<? extends T> initializer, Object obj) {
        NullCheck.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this._value = UninitializedValue.INSTANCE;
        // Without an explicit lock object the instance locks on itself.
        this.lock = obj == null ? this : obj;
    }

    public SynchronizedLazyImpl(Producer initializer, Object obj, int i, DefaultArgsMarker defaultArgsMarker) {
        this(initializer, (i & 2) != 0 ? null : obj);
    }

    public boolean isInitialized() {
        return this._value != UninitializedValue.INSTANCE;
    }

    @Override
    public T getValue() {
        Object obj;
        Object obj2 = this._value;
        UninitializedValue uninitialized = UninitializedValue.INSTANCE;
        // Fast path without locking; the volatile read sees a value only after it is fully
        // assigned.
        if (obj2 != uninitialized) {
            return (T) obj2;
        }
        synchronized (this.lock) {
            // Rechecked under the lock so the producer runs only once, even with racing threads.
            obj = this._value;
            if (obj == uninitialized) {
                Producer<? extends T> producer = this.initializer;
                NullCheck.checkNotNull(producer);
                obj = producer.produce();
                this._value = obj;
                // The producer is dropped after use so anything it captured can be collected.
                this.initializer = null;
            }
        }
        return (T) obj;
    }

    @Override
    public String toString() {
        // Never forces computation; before first use it prints a fixed message.
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
