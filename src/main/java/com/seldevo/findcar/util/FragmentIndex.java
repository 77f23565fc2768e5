/*
 * Fixed integer ids 0 to 5 for the app's fragments; each value must stay distinct so the screens
 * can be told apart.
 */
package com.seldevo.findcar.util;

public class FragmentIndex {
	
	public static final int INDEX_OPTIONSFRAGMENT = 0;
	
	public static final int INDEX_REGISTERFRAGMENT = 1;

	public static final int INDEX_LOGINFRAGMENT = 2;

	public static final int INDEX_USERCENTERFRAGMENT = 3;

	public static final int INDEX_NEARCARFRAGMENT = 4;
	
	public static final int INDEX_EDITUSERINFOFRAGMENT = 5;

}
