package app.res;

/**
 * The three IDs are consecutive, each one greater than the previous.
 */
public final class ResourceIdGroup {
	
	public static final int FIRST = 2131099814;
	public static final int SECOND = 2131099815;
	public static final int THIRD = 2131099816;

}
