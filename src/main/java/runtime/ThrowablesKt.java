package runtime;

import intrinsics.NullCheck;
import platform.Platform;

class ThrowablesKt {
    public static final void addSuppressed(Throwable th, Throwable exception) {
        NullCheck.checkNotNullParameter(th, "<this>");
        NullCheck.checkNotNullParameter(exception, "exception");
        // Self-suppression is skipped because Throwable.addSuppressed rejects an exception
        // suppressing itself.
        if (th != exception) {
            Platform.implementation.addSuppressed(th, exception);
        }
    }
}
