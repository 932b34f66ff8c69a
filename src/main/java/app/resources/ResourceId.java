package app.resources;

/**
 * Holds one fixed resource id, assigned once when the class loads.
 */
public final class ResourceId {
    public static final int resourceId;
    static {
        resourceId = 2131231810;
    }
}
