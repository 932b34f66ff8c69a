/*
 * Gathers three dimension resource ids from the generated R class as constants.
 */
package app.res;

import com.dralebex.dralebex.R;

public final class ResourceIdGroup {
	
	public static final int FIRST = R.dimen.group_first;
	public static final int SECOND = R.dimen.group_second;
	public static final int THIRD = R.dimen.group_third;

}
