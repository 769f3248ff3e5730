/*
 * Request codes passed to startActivityForResult and matched in onActivityResult.
 */
package com.evrevik.util;

public class Constants {
	public static final int REQUEST_CODE_SIGNUP = 256;
	public static final int REQUEST_CODE_LOGIN = 257;
	
}
