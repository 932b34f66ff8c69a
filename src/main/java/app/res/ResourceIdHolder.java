/*
 * Exposes one attribute resource id from the generated R class as a constant.
 */
package app.res;

import com.dralebex.dralebex.R;

public final class ResourceIdHolder {
	
    public static final int ID = R.attr.resourceHolder;
	
}
