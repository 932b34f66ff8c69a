/*
 * Holds one resource id, copied from a generated constant when the class loads.
 */
package app.resources;

import com.dralebex.dralebex.R;

public final class ResourceId {
    public static final int resourceId;
    static {
        resourceId = R.id.resource_anchor;
    }
}
