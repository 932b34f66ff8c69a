package app.res;

/**
 * Compile-time constant, so callers inline the value and must be recompiled if it changes.
 */
public final class ResourceIdHolder {
	
    public static final int ID = 2130903770;
	
}
