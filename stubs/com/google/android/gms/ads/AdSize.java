// Stand-in for the ad SDK's banner size, which is not rebuilt here: only the size that shop2x asks for.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
