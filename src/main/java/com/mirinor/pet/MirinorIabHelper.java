/*
 * Sits between the Unity activity and a channel-specific IIabHelper. initIab chooses the
 * implementation by channel; only "google" is mapped, to GoogleIabHelper. It then starts setup,
 * which reports back through onIabSetupFinish. The request methods delegate straight to
 * mIabHelper, so they need a successful initIab first. The on* methods forward results to Unity as
 * named callbacks through the activity stored by init, which must be set before any callback
 * arrives.
 */
package com.mirinor.pet;

import android.content.Intent;
import android.util.Log;

public class MirinorIabHelper
{

	private static String iabTag = "IAB";
	private static String packageTag = "Unity";

	private IIabHelper mIabHelper = null;
	private boolean mbDebug = false;
	/**
	 * These flags are static and so are shared by all instances, but mIabHelper is per instance. A
	 * second instance therefore returns from initIab without creating its own helper.
	 */
	private static boolean mbIniting = false;
	private static boolean mbInited = false;
	private static String mAccount = "";
	private static String mChGoogle = "google";

	private static UnityPlayerActivity mMainActivity = null;
	private static String mChannel = mChGoogle;
	
	
    public void init(UnityPlayerActivity activity)
	{
        mMainActivity = activity;
	}

    public UnityPlayerActivity getMainActivity()
	{
        return mMainActivity;
	}
	
	public void enableDebug(boolean bDebug)
	{
		mbDebug = bDebug;
	}
	
	public void initIab(String strChannel, String extData, String account)
	{
		// The account is stored even when initialization is skipped, so later purchases use the
		// most recent account.
		mAccount = account;
		// A repeated call while setup is pending or finished changes only the account.
		if (mbInited || mbIniting)
		{
			
			return;
		}
		
		if (mChGoogle.contentEquals(strChannel))
		{
			mIabHelper = new GoogleIabHelper();
			mIabHelper.enableDebug(mbDebug);
		}
		
		// An unknown channel, such as "amazon", fails at once and leaves mbInited false, so a
		// later initIab call can try again.
		if (null == mIabHelper)
		{
			onIabSetupFinish(false, "Not supported channel=" + strChannel + ", please "
					+ " contact game dev-team");
			
		}
		else
		{
			
			// This is set before startSetup because setup may finish and clear it within that
			// call.
			mbIniting = true;
			mChannel = strChannel;
            mIabHelper.startSetup(this, extData);
		}
		
		
	}
	
	public void onIabSetupFinish(boolean bSucc, String extData)
	{
		mbIniting = false;
		if (bSucc)
		{
			mbInited = true;
		}
		// Unity receives "Succ" on success, and otherwise the error text from setup.
		mMainActivity.callbackToUnitySDKManager("onIabInitFinish", bSucc ? "Succ" : extData);
	}
	
	public boolean queryPurchase(String productId)
	{
        logi("queryPurchase: " + productId);
        

		return mIabHelper.queryPurchase(productId);
	}
	
	public void onQueryPurchase(String jsonData)
	{
		mMainActivity.callbackToUnitySDKManager("onQueryPurchase", jsonData);
	}
	
	public boolean startPurchase(String productId, String extData)
	{
		
        logi("startPurchase: " + productId + ", payload: " + extData);
		
		// Uses the account stored by the latest initIab call, not one passed by the caller.
		return mIabHelper.startPurchase(productId, mAccount, extData);
	}

    public void onPurchaseFinished(String jsonData)
	{
		logi("onPurchaseFinished: " + jsonData);

		mMainActivity.callbackToUnitySDKManager("onPurchaseFinished", jsonData);
		
	}
	
	public boolean consumePurchase(String productId)
	{
		return mIabHelper.consumePurchase(productId);
	}
	
	public void onConsumePurchase(String jsonData)
	{
		mMainActivity.callbackToUnitySDKManager("onConsumePurchase", jsonData);
	}

    public boolean queryInventory()
    {
        return mIabHelper.queryInventory();
    }

    public void onQueryInventory(String jsonData)
    {
        mMainActivity.callbackToUnitySDKManager("onQueryInventory", jsonData);
    }
	
	public String getProductDetails(String productId)
	{
		return mIabHelper.getProductDetails(productId);
	}
	
	public String getPurchase(String productId)
	{
		return mIabHelper.getPurchase(productId);
	}
	
	public boolean hasPurchase(String productId)
	{
		return mIabHelper.hasPurchase(productId);
	}
	
	public boolean hasProductDetails(String productId)
	{
		return mIabHelper.hasProductDetails(productId);
	}
	
	public void erasePurchase(String sku)
	{
		mIabHelper.erasePurchase(sku);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return mIabHelper.handleActivityResult(requestCode, resultCode, data);

	}

	
    /**
     * Logs under tag "Unity" with the message prefixed "IAB| ".
     */
    public static void logi(String s)
	{
        Log.i(packageTag, String.format("%s| %s", iabTag, s));
	}
	
    public static void loge(String s)
	{
        Log.e(packageTag, String.format("%s| %s", iabTag, s));
	}
	
	
}
