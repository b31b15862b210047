/*
 * Connects a Cocos2d-x game's native code to Android services through static methods, which reach
 * the running activity through mInstance; results go back through the native on... methods.
 * Billing runs as setupIab, then setConsumableProductIDs and loadProductPrices, then startPurchase
 * or startRestire. Each step posts its work to the UI thread, and the IabHelper listeners report
 * back by calling _onProcessFinish and then a result wrapper, both handed to the GL thread. Owned
 * consumables are consumed before success is reported. The activity also shows a banner ad that
 * starts hidden, schedules local notifications through AlarmManager and NotifyReceiver, and opens
 * mail, share and URL intents.
 */
package ralriro.shop2x;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public class shop2x extends Cocos2dxActivity {
	/**
	 * Request code given to launchPurchaseFlow; onActivityResult passes results to the helper,
	 * which matches this code to complete the purchase flow.
	 */
	private static final int REQUEST_CODE = 1;
	
	static{
		// Loads the native library that implements the native callbacks declared below; this runs
		// once when the class loads, before any of them can be invoked.
		System.loadLibrary("game");
	}
	
	/**
	 * Implemented in the native library; reached only through the GL-thread wrappers such as
	 * _onSetupFinish, never directly from the billing listeners.
	 */
	public native static void onSetupFinish(boolean isSuccess);
	public native static void onPurchaseFinish(boolean isSuccess, String productID);
	public native static void onRestoreFinish(boolean isSuccess, String productID);
	public native static void onProductPricesLoadFinish(boolean isSuccess, String[] prices);
	public native static void onProcessFinish();

	/**
	 * Set in onCreate and again in onResume; every static method dereferences it, so none may be
	 * called before onCreate has run.
	 */
	static shop2x mInstance = null;
	/**
	 * These three stay empty strings if the lookups in onCreate fail or have not run yet; sendMail
	 * embeds them in its mail body.
	 */
	private static String mAppVersion = "";
	private static String mDeviceName = "";
	private static String mSystemName = "";
	
	private LinearLayout mLayout = null;
	private AdView mAdView = null;
	
	/**
	 * Created lazily by setupIab, then disposed and nulled in onDestroy; while it is null, the
	 * purchase, restore and price calls only report failure.
	 */
	IabHelper mBillingHelper = null;
	/**
	 * Replaced by each loadProductPrices call; both inventory listeners iterate over it, so a
	 * restore only looks at SKUs from the latest price load.
	 */
	private List<String> mSkuList = null;
	/**
	 * Set by setConsumableProductIDs; the inventory, restore and purchase listeners all call
	 * contains on it, so it must be set before any of them runs.
	 */
	private List<String> mConsumableSkuList = null;
	/**
	 * True only after a successful setup; a failed setup leaves it false, so the next setupIab
	 * call runs startSetup again.
	 */
	boolean mIsIabSetupDone = false;
	
    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Is it a failure?
            if (!result.isFailure()) {
                // Prices are collected in mSkuList order, so prices[i] belongs to the i-th
                // requested ID: for IDs {"a","b"}, prices[0] is a's price and prices[1] is b's.
                String prices[] = new String[shop2x.mInstance.mSkuList.size()];
                int cnt = 0;
                for(String sku:shop2x.mInstance.mSkuList){
                	SkuDetails detail = inventory.getSkuDetails(sku);
                	// One SKU without details fails the whole load, and no prices are reported
                	// even for SKUs that did have details.
                	if(detail == null){
                		shop2x.mInstance._onProcessFinish();
                		shop2x.mInstance._onProductPricesLoadFinish(false , null);		
                		return;
                	}else{
                		prices[cnt] = detail.getPrice();
                		cnt++;
                	}
                }
   
                // consume the first owned consumable; the consume listener finishes the process
                for(String sku:shop2x.mInstance.mSkuList){
                	if(inventory.hasPurchase(sku) && mConsumableSkuList.contains(sku)){
                		// Prices go out before the consume result; the consumed SKU then reaches
                		// the game as a successful onPurchaseFinish from mConsumeFinishedListener.
                		shop2x.mInstance._onProductPricesLoadFinish(true , prices);
                		mBillingHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
                		return;
                	}
                }
                // Reached only when no requested consumable is owned: the process ends here and
                // the prices are reported.
                shop2x.mInstance._onProcessFinish();
                shop2x.mInstance._onProductPricesLoadFinish(true , prices);
            }else{
            	shop2x.mInstance._onProcessFinish();
        		shop2x.mInstance._onProductPricesLoadFinish(false , null);
            }
        }
    };
	// restore reciept finish listener
	private IabHelper.QueryInventoryFinishedListener mRestoreListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			LogUtility.d("billing", "Restore finished: " + result);

			// The process-finish signal goes out before any restore result, on both the failure
			// and the success path.
			shop2x.mInstance._onProcessFinish();
			if (result.isFailure()) {
				shop2x.mInstance._onRestoreFinish(false, null);
			} else {
				for(String sku:shop2x.mInstance.mSkuList){
                	// Consumables are skipped. Each owned non-consumable in mSkuList gets its own
                	// onRestoreFinish call, and when none is owned, no restore result follows the
                	// process-finish signal.
                	if(inventory.hasPurchase(sku) && !mConsumableSkuList.contains(sku)){
                		LogUtility.d("billing", "Restore: " + sku);
                		shop2x.mInstance._onRestoreFinish(true, sku);
                	}
                }
            }
		}
	};
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = 
			new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase){
			LogUtility.d("billing", "Purchase finished: " + result + ", purchase: " + purchase);
			
			if (result.isFailure()) { 
				shop2x.mInstance._onProcessFinish();
				// On failure, the product ID slot carries the fixed string "ralriro.error" rather
				// than the SKU that was attempted.
				shop2x.mInstance._onPurchaseFinish(false, "ralriro.error");
                return;
            }else{
            	LogUtility.d("billing", "Purchase successful.");
            	// A consumable is consumed before success is reported, so the game hears about it
            	// only from mConsumeFinishedListener; a non-consumable is reported here directly.
            	if (mConsumableSkuList.contains(purchase.getSku())) {
                    mBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }else{
                	shop2x.mInstance._onProcessFinish();
                	shop2x.mInstance._onPurchaseFinish(true, purchase.getSku());
                }
            }
            
		}
	};
	
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
			new IabHelper.OnConsumeFinishedListener(){

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// Handles consumes started by both the purchase listener and the price-load listener;
			// a failed consume ends the process with no purchase callback.
			shop2x.mInstance._onProcessFinish();
			if(result.isSuccess()){
				shop2x.mInstance._onPurchaseFinish(true, purchase.getSku());
			}	
		}		
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Published before anything else so that the static methods and the listeners can reach
		// this activity.
		mInstance = this;
		
		// get app version
    	PackageManager pacManager = this.getContext().getPackageManager();
    	PackageInfo paInfo;
		try {
			// Looks up this app's own package by its literal name; on NameNotFoundException, the
			// stack trace is printed and mAppVersion keeps its previous value.
			paInfo = pacManager.getPackageInfo("ralriro.shop2x", PackageManager.GET_META_DATA);
			mAppVersion = paInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mDeviceName = Build.MANUFACTURER + " " + Build.MODEL;
		mSystemName = "Android " + Build.VERSION.RELEASE;
		
		//cat lay out
		mLayout = new LinearLayout(getApplicationContext());
		// The full-screen layout sits over the game view, and bottom plus center-horizontal
		// gravity places the banner at the bottom center.
		mLayout.setGravity(android.view.Gravity.BOTTOM
                | android.view.Gravity.CENTER_HORIZONTAL);
		addContentView(mLayout, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.FILL_PARENT,
                android.widget.LinearLayout.LayoutParams.FILL_PARENT));
		
		//create ad banner
		mAdView = new AdView(this);
		mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		mAdView.setAdSize(AdSize.SMART_BANNER);
		
		DisplayMetrics dm = new DisplayMetrics();
        	((WindowManager)getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay().getMetrics(dm);
			// Banner height is a fixed fraction of the screen height in pixels, truncated by the
			// int cast; a 1000-pixel-tall display gives a 104-pixel banner.
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				(int)(dm.heightPixels * 0.104166664f));

		mLayout.addView(mAdView, lp);

		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		// The ad starts loading at once but stays hidden until showAd is called.
		mAdView.setVisibility(View.GONE);
	}
	
	@Override
	protected void onPause() {
		// Pairs with mAdView.resume in onResume: the ad is paused before the activity pauses and
		// resumed after it resumes.
		mAdView.pause();
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mAdView.resume();
		// Set again here so that mInstance points at the activity that is currently resumed.
		mInstance = this;
	}
	
	@Override
	protected void onDestroy() {
		// Disposing the helper and clearing the setup flag means a later setupIab call builds a
		// new helper and runs startSetup again.
		tearDownBilling();
        mIsIabSetupDone = false;
		// After this, showAd and dismissAd see a null mAdView and do nothing.
		mAdView.destroy();
		mAdView = null;
		super.onDestroy();
	}

	public static void openUrl(String urlStr){
        Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(urlStr));
        // Opens the URL in whichever app handles ACTION_VIEW for it; if no app does, startActivity
        // throws ActivityNotFoundException.
        mInstance.startActivity(i);     
	}
	
	public static String getAppVersion(){
		return mAppVersion;
	}
	
	public static String getDeviceName(){
		return mDeviceName;
	}
	
	public static String getSystemName(){
		return mSystemName;
	}
	
	
	/**
	 * Returns a new random UUID in its 36-character hyphenated text form.
	 */
	public static String createUUID(){
		return UUID.randomUUID().toString();
	}
	
	public static void setNotification(String message, int sec, String soundName, int tag){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// The alarm time is now plus sec seconds; for sec 3600, it fires one hour after the call.
		calendar.add(Calendar.SECOND, sec);
		
		Intent intent = new Intent(mInstance, NotifyReceiver.class);
		intent.putExtra("tag", tag);
		intent.putExtra("message", message);
		
		// Using tag as the request code with FLAG_CANCEL_CURRENT keeps one pending alarm per tag:
		// scheduling the same tag again replaces the earlier alarm and its message.
		PendingIntent sender = PendingIntent.getBroadcast(mInstance, tag , intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager)mInstance.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at the wall-clock time even while the device sleeps; NotifyReceiver
		// then posts a notification with id tag.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}
	
	public static void removeNotification(int tag){
        NotificationManager nm = (NotificationManager)mInstance.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes a notification with this id that is already shown; the lines below also cancel a
        // pending alarm for the same tag.
        nm.cancel(tag);

        Intent intent = new Intent(mInstance, NotifyReceiver.class);
        // Intent matching ignores extras, so this intent without tag or message still matches the
        // alarm that setNotification created with the same component and request code.
        PendingIntent sender = PendingIntent.getBroadcast(mInstance, tag , intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager)mInstance.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
	}
	
	public static void removeAllNotifications(){
        NotificationManager nm = (NotificationManager)mInstance.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears only notifications that are already shown; alarms that have not fired yet will
        // still post theirs later.
        nm.cancelAll();
	}
	
	public static void sendMail(String mailAddress, String appName, String supportID) {
        Uri uri = Uri.parse("mailto:" + mailAddress);
        Intent i = new Intent(Intent.ACTION_SENDTO, uri);
        i.putExtra(Intent.EXTRA_SUBJECT, appName + " Support");
        // The body starts with two blank lines, then lines of the form "<appName> (v<version>)",
        // "Device: ...", "System: Android ..." and "SupportID: <supportID>".
        i.putExtra(Intent.EXTRA_TEXT, String.format("\n\n%s (v%s)\nDevice: %s\nSystem: %s\nSupportID: %s", 
        		appName, mAppVersion, mDeviceName, mSystemName, supportID));
        // The new-task flag opens the mail app as its own task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mInstance.startActivity(i);
	}
	
    public static void shareMessageSimple(String message){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        // Sends the message as plain text to whichever app handles ACTION_SEND for text/plain.
        mInstance.startActivity(shareIntent);
    }

    
	public static void showAd(){
		// The null check runs on the calling thread, but the visibility change is posted to the UI
		// thread, because views may only be changed there.
		if(mInstance.mAdView != null){
			mInstance.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mInstance.mAdView.setVisibility(View.VISIBLE);
				}	
			});
		}
	}
	
	public static void dismissAd(){
		if(mInstance.mAdView != null){
			mInstance.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mInstance.mAdView.setVisibility(View.GONE);
				}	
			});
		} 
	}
	
	public static void onBackKeyPushed() {
		// finish is posted to the UI thread rather than called on the calling thread.
		mInstance.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// finish the activity
				mInstance.finish();
			}   
		});
	}
	
	public static SharedPreferences getReadablePreferences(Context context, String key) { 
	   // Opens the named preferences file through the given context, so the same method serves
	   // this app's own files and, through a package context, another app's.
	   return context.getSharedPreferences(key, Context.MODE_PRIVATE); 
	} 
	
	/**
	 * Writes to this app's own preferences file named appID, not to a file belonging to the app
	 * with that ID.
	 */
	public static void setSharedValue(String appID, String key ,String value){
		SharedPreferences preferences = getReadablePreferences(mInstance, appID);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(key, value);
	    // commit writes synchronously on the calling thread and returns whether it succeeded; that
	    // result is not checked.
	    edit.commit();      //キーと値のペアを保存
	}
	
	public static String getSharedValue(String appID, String filename , String key){
		String result = "";
		
	    Context mycontext = null;
		try {
			// Builds a context for the package named appID so that its preferences file named
			// filename can be opened; if that package is not installed, the empty string is
			// returned.
			mycontext = mInstance.createPackageContext(appID, 0);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {			
			return result;
		}
		SharedPreferences otherAppsPref = getReadablePreferences(mycontext, filename); 
		// A missing key also yields the empty string, so callers cannot tell a missing app, file
		// or key from an empty stored value.
		result = otherAppsPref.getString(key, "");
		
	    return result;
	}
	
	/**
	 * Each of these wrappers moves a native callback onto the GL thread with runOnGLThread and
	 * captures the arguments as finals; the billing code calls _onProcessFinish first and then one
	 * of them.
	 */
	final void _onSetupFinish(final boolean isSuccess){
		this.runOnGLThread(new Runnable(){
			@Override
			public void run(){
				shop2x.onSetupFinish(isSuccess);
			}
		});
	}
	
	private void _onPurchaseFinish(final boolean isSuccess, final String productID){
		this.runOnGLThread(new Runnable(){
			@Override
			public void run(){
				shop2x.onPurchaseFinish(isSuccess, productID);
			}
		});
	}
	
	private void _onRestoreFinish(final boolean isSuccess, final String productID){
		this.runOnGLThread(new Runnable(){
			@Override
			public void run(){
				shop2x.onRestoreFinish(isSuccess, productID);
			}
		});
	}
	
	private void _onProductPricesLoadFinish(final boolean isSuccess, final String prices[]){
		this.runOnGLThread(new Runnable(){
			@Override
			public void run(){
				shop2x.onProductPricesLoadFinish(isSuccess, prices);
			}
		});
	}
	
	/**
	 * Tells the native side that a billing operation has ended, whatever the outcome; some paths
	 * send it with no result callback at all.
	 */
	final void _onProcessFinish(){
		this.runOnGLThread(new Runnable(){
			@Override
			public void run(){
				shop2x.onProcessFinish();
			}
		});
	}
     
	public static void setupIab(final String base64EncodedPublicKey){
		mInstance.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// The helper is built only once per activity lifetime, so a later call with a
				// different key reuses the existing helper.
				if(mInstance.mBillingHelper == null){
					mInstance.mBillingHelper = new IabHelper(mInstance, base64EncodedPublicKey);
				}       
	            
				// Once setup has succeeded, later calls report success at once without starting
				// setup again.
				if(!mInstance.mIsIabSetupDone){
					mInstance.mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		                public void onIabSetupFinished(IabResult result) {
		                    // A failed result leaves the flag false, so the next setupIab call
		                    // runs startSetup again on the same helper.
		                    mInstance.mIsIabSetupDone = result.isSuccess();
		                    mInstance._onProcessFinish();
		                    mInstance._onSetupFinish(result.isSuccess());
		                }
		            });
				}else{
					mInstance._onProcessFinish();
					mInstance._onSetupFinish(true);
				}				
			}	
		});	
	}
	
	public static void setConsumableProductIDs(String productIDs[]){
		// Replaces any earlier list rather than adding to it.
		mInstance.mConsumableSkuList = new ArrayList<String>();
		for(String pid:productIDs){
			mInstance.mConsumableSkuList.add(pid);
		}
	}
	
	public static void loadProductPrices(final String productIDs[]){
		mInstance.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Without a helper, only the process-finish signal is sent and no price callback
				// follows.
				if (mInstance.mBillingHelper == null) {
					mInstance._onProcessFinish();
					return;
				}

				mInstance.mSkuList = new ArrayList<String>();
				for(String pid:productIDs){
					mInstance.mSkuList.add(pid);
				}
				
				// Passing true asks for SKU details for mSkuList along with owned items;
				// mGotInventoryListener needs those details for the prices.
				mInstance.mBillingHelper.queryInventoryAsync(true, mInstance.mSkuList, mInstance.mGotInventoryListener);
			}
		});
	}
	/**
	 * The result arrives in mPurchaseFinishedListener after the helper receives the REQUEST_CODE
	 * result through onActivityResult.
	 */
	public static void startPurchase(final String productName){
		mInstance.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (mInstance.mBillingHelper == null) {
					mInstance._onProcessFinish();
					// Without a helper, the purchase fails with the requested product name,
					// whereas a billing failure reports "ralriro.error".
					mInstance._onPurchaseFinish(false, productName);
				} else {
					// call purchase
					mInstance.mBillingHelper.launchPurchaseFlow(mInstance, productName, REQUEST_CODE, mInstance.mPurchaseFinishedListener);
				}
			}
		});
    }

	public static void startRestire(){
    	mInstance.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (mInstance.mBillingHelper == null) {
					mInstance._onProcessFinish();
					mInstance._onRestoreFinish(false, null);
				} else {
					// Queries owned items with details but passes no SKU list; mRestoreListener
					// then filters the results against mSkuList.
					mInstance.mBillingHelper.queryInventoryAsync(true, mInstance.mRestoreListener);
				}
			}
		});
    }
	
    private void tearDownBilling() 
    {
		// Nulling the field makes the static billing methods report failure instead of calling
		// into a disposed helper.
		if( mBillingHelper != null )mBillingHelper.dispose();
		mBillingHelper = null;
    }
	
	/**
	 * The helper handles results of its own purchase flow and returns true; any other result falls
	 * through to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Pass on the activity result to the helper for handling
		if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) 
		{
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
