/*
 * Rejects a null initializer, then wraps it in SynchronizedLazyImpl; the mask 2 marks the lock as
 * defaulted, so the instance locks on itself.
 */
package runtime;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

class LazyKt {
    public static <T> Lazy<T> lazy(Function0<? extends T> initializer) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        return new SynchronizedLazyImpl<>(initializer, null, 2, null);
    }
}
