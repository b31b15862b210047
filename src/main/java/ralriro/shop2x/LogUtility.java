/*
 * Writes debug log messages only when BuildConfig.DEBUG is true.
 */
package ralriro.shop2x;

import android.util.Log;

public class LogUtility {
	
	public static final void d(String tag, String string) {
        if (BuildConfig.DEBUG) Log.d(tag, string);
    }
}
