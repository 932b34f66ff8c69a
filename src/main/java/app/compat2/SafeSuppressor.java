package app.compat2;

import e4.l_2;

/**
 * Chooses between Throwable.addSuppressed and the superclass path, based on the Android version.
 */
public class SafeSuppressor extends Y3.a_2 {
    /**
     * A null SDK_INT (version unreadable, as on a plain JVM) counts as every level reached.
     */
    private final boolean isSdkAtLeast(int sdkInt) {
        Integer num = SdkVersionHolder.SDK_INT;
        return num == null || num.intValue() >= sdkInt;
    }

    @Override // Y3.a_2
    public void a(Throwable cause, Throwable exception) {
        l_2.f(cause, "cause");
        l_2.f(exception, "exception");
        // Throwable.addSuppressed exists on Android from API 19, so older devices take the
        // superclass path.
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.a(cause, exception);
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
            // Zero or negative values count as unknown, the same as a failed lookup.
            SDK_INT = (num == null || num.intValue() <= 0) ? null : num;
        }

        private SdkVersionHolder() {
        }
    }
}
