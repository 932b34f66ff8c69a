/*
 * Routes addSuppressed to Throwable.addSuppressed when the Android SDK level is 19 or higher, or
 * when the level is unknown, and otherwise falls back to the Kotlin base implementation. The
 * nested holder reads SDK_INT once, by reflection, when the holder class is initialized.
 */
package app.compat2;

import kotlin.internal.PlatformImplementations;
import kotlin.jvm.internal.Intrinsics;

public class SafeSuppressor extends PlatformImplementations {
    private final boolean isSdkAtLeast(int sdkInt) {
        Integer num = SdkVersionHolder.SDK_INT;
        // A null level means the reflective read failed, as on a plain JVM, and counts as new
        // enough. For example, a level of 18 against 19 returns false.
        return num == null || num.intValue() >= sdkInt;
    }

    @Override // PlatformImplementations
    public void addSuppressed(Throwable cause, Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }

    private static final class SdkVersionHolder {
        public static final SdkVersionHolder INSTANCE = new SdkVersionHolder();
        public static final Integer SDK_INT;

        static {
            Integer num;
            try {
                Object obj = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                if (obj instanceof Integer) {
                    num = (Integer) obj;
                } else {
                    num = null;
                }
            } catch (Throwable unused) {
                num = null;
            }
            // Zero or negative readings are stored as null, so they count as unknown rather than
            // as an old level.
            SDK_INT = (num == null || num.intValue() <= 0) ? null : num;
        }

        private SdkVersionHolder() {
        }
    }
}
