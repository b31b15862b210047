// Stand-in for the game's native side: the library "game" that shop2x loads, the game itself on the cocos2d-x
// engine, which is not rebuilt here. Under Robolectric (instrumentedPackages=ralriro.shop2x in
// robolectric.properties) System.loadLibrary("game") does nothing, and this shadow, registered there, takes
// shop2x's native callbacks: it records each one the game receives, in order, with its arguments,
// such as "onPurchaseFinish(true, gem)". It extends ShadowActivity because shop2x is an Activity.
package game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import ralriro.shop2x.shop2x;

@Implements(shop2x.class)
public class ShadowGame extends ShadowActivity {
	public static final List<String> received = new ArrayList<String>();

	@Implementation
	public static void onSetupFinish(boolean isSuccess) {
		received.add("onSetupFinish(" + isSuccess + ")");
	}

	@Implementation
	public static void onPurchaseFinish(boolean isSuccess, String productID) {
		received.add("onPurchaseFinish(" + isSuccess + ", " + productID + ")");
	}

	@Implementation
	public static void onRestoreFinish(boolean isSuccess, String productID) {
		received.add("onRestoreFinish(" + isSuccess + ", " + productID + ")");
	}

	@Implementation
	public static void onProductPricesLoadFinish(boolean isSuccess, String[] prices) {
		received.add("onProductPricesLoadFinish(" + isSuccess + ", " + Arrays.toString(prices) + ")");
	}

	@Implementation
	public static void onProcessFinish() {
		received.add("onProcessFinish()");
	}
}
