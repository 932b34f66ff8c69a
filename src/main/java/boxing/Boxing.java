/*
 * Wraps primitives by calling the wrapper constructors, so each call allocates: boxInt(5) ==
 * boxInt(5) is false, while equals returns true.
 */
package boxing;

public final class Boxing {

    public static Object boxBoolean(boolean primitive) {
        return new Boolean(primitive);
    }

    public static Object boxDouble(double primitive) {
        return new Double(primitive);
    }

    public static Object boxFloat(float primitive) {
        return new Float(primitive);
    }

    public static Object boxInt(int primitive) {
        return new Integer(primitive);
    }

    public static Object boxLong(long primitive) {
        return new Long(primitive);
    }
}
