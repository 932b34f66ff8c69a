package runtime;

import functions.Producer;
import intrinsics.NullCheck;

class LazyKt {
    public static <T> Lazy<T> lazy(Producer<? extends T> initializer) {
        NullCheck.checkNotNullParameter(initializer, "initializer");
        // Bit 2 marks the lock argument as defaulted, so the instance locks on itself.
        return new SynchronizedLazyImpl<>(initializer, null, 2, null);
    }
}
