/*
 * Adapts the Google Play in-app billing helper IabHelper to the IIabHelper interface and reports
 * outcomes to a MirinorIabHelper as JSON strings. startSetup must run first: it stores the
 * callback target and builds IabHelper from the main activity and public key. After a successful
 * setup, it queries the inventory asynchronously. Purchase, consume and inventory queries go
 * through IabHelper's async calls; the listener fields convert results to JSON, using
 * purchase2Json for order data, and pass them back, and a successful consume triggers a fresh
 * inventory query. Lookup methods read the cached mIabHelper.mInventory directly, so they find
 * nothing until a query has completed. Only one async operation may run at once. An overlap raises
 * IabAsyncInProgressException, which startPurchase and consumePurchase turn into error JSON and
 * queryInventory turns into a false return.
 */
package com.mirinor.pet;

import android.content.Intent;

import com.mirinor.pet.util.IabHelper;
import com.mirinor.pet.util.IabResult;
import com.mirinor.pet.util.PetPurchase;
import com.mirinor.pet.util.PetSkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIabHelper implements IIabHelper
{
    /**
     * Target of every result callback; set by startSetup, and the JSON-reporting methods
     * dereference it, so they require setup to have run.
     */
    private MirinorIabHelper mJLIabHelper = null;
    private IabHelper mIabHelper;
    /**
     * Read only inside startSetup, so enableDebug must be called before startSetup for the flag to
     * take effect.
     */
    private boolean mbDebug = false;

    public void enableDebug(boolean ifEnable)
    {
        mbDebug = ifEnable;
    }

    public void startSetup(MirinorIabHelper jlIabHelper, String publicKey)
    {
        mJLIabHelper = jlIabHelper;
        MirinorIabHelper.logi("start to setup iab");
        // Each call builds a fresh IabHelper, replacing any earlier one without disposing it.
        mIabHelper = new IabHelper(mJLIabHelper.getMainActivity(), publicKey);

        //打开内购详细调试LOG
        mIabHelper.enableDebugLogging(mbDebug);

        //初始化环境
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            // On failure the error message is reported and setup stops. On success, setup is
            // reported first and then the inventory query starts, whose result arrives later
            // through mGotInventoryListner.
            public void onIabSetupFinished(IabResult result)
            {
                MirinorIabHelper.logi("Setup iab finished.");
                if (!result.isSuccess())
                {
                    MirinorIabHelper.loge("error occurs while setting up iab: " + result);

                    //回调首次初始化是否成功
                    mJLIabHelper.onIabSetupFinish(false, result.getMessage());
                    return;
                }
                // If Destroy ran while setup was pending, success is not reported and no inventory
                // query starts; the failure branch above reports regardless.
                if (mIabHelper == null) return;

                //回调首次初始化结束（成功）
                mJLIabHelper.onIabSetupFinish(true, "");
                MirinorIabHelper.logi("Setup successful. result: " + result);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                //首次初始化结束后，尝试拉取用户的物品清单
                queryInventory();
            }
        });
    }

    /**
     * Returns true when the async query was started, not when it succeeded; the outcome arrives
     * via mGotInventoryListner. Returns false if the helper is gone or another async operation is
     * in progress.
     */
    public boolean queryInventory()
    {
        if (mIabHelper != null)
        {
            try
            {
                //这里调用異步拉取物品清单的请求
                mIabHelper.queryInventoryAsync(mGotInventoryListner);
                return true;
            }
            catch (IabHelper.IabAsyncInProgressException e)
            {
                MirinorIabHelper.loge("Error querying inventory. Another async operation in progress. " + e.toString());
            }
        }
        return false;
    }

    /**
     * Returns true in every path. The outcome reaches onPurchaseFinished either later from
     * mPurchaseFinishedListener, or at once from the catch block below. The activity result for
     * the request code JLRC_GOOGLE_IAB_PURCHASE_FINISH must be routed through handleActivityResult
     * for the flow to complete.
     */
    public boolean startPurchase(String mSku, String itemType, String extraData)
    {
        try
        {
            mIabHelper.launchPurchaseFlow(mJLIabHelper.getMainActivity(),
                    mSku,
                    UnityPlayerActivity.JLRC_GOOGLE_IAB_PURCHASE_FINISH,
                    mPurchaseFinishedListener,
                    itemType,
                    extraData
            );
        } catch (IabHelper.IabAsyncInProgressException e)
        {
            MirinorIabHelper.loge("Error launching purchase flow. Another async operation in progress.");

            JSONObject data = new JSONObject();
            try
            {
                // The busy error goes out through the same onPurchaseFinished callback as a real
                // purchase result, so the receiver handles both paths with one JSON shape.
                data.put("code", false);
                data.put("mSku", mSku);
                data.put("errMsg", String.format("Error launching purchase flow, sku=%s. Another async operation in progress.", mSku));
            } catch (JSONException e1)
            {
                e1.printStackTrace();
            }

            mJLIabHelper.onPurchaseFinished(data.toString());
        }

        return true;
    }

    /**
     * The host activity must forward its onActivityResult here; the return value says whether
     * IabHelper recognised the request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return mIabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Consuming requires a cached purchase for the sku. If the async consume starts, the method
     * returns at once and mConsumeFinishedListener sends the only report. Otherwise an error
     * object is reported synchronously through onConsumePurchase; for example, an unowned sku
     * yields mSku, code false, and errMsg "No owned purchase with sku=…". Returns true in every
     * path.
     */
    public boolean consumePurchase(String mSku){
        JSONObject mData = new JSONObject();
        try
        {
            mData.put("mSku",  mSku);

            //在此查询该物品是否存在，要不然就没法调用消耗接口
            if (mIabHelper.mInventory == null)
            {
                mData.put("code", false);
                mData.put("errMsg", String.format("Inventory null. sku=%s.", mSku));
            } else
            {
                PetPurchase purchase = mIabHelper.mInventory.getPurchase(mSku);
                if (purchase != null)
                {
                    try
                    {
                        mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        return true;
                    } catch (IabHelper.IabAsyncInProgressException e)
                    {
                        mData.put("code", false);
                        mData.put("errMsg", String.format("Error consuming purchase with sku=%s. Another async operation in progress", mSku));
                    }
                } else
                {
                    mData.put("code", false);
                    mData.put("errMsg", String.format("No owned purchase with sku=%s", mSku));
                }
            }
        }catch (JSONException e1)
        {
            e1.printStackTrace();
        }

        mJLIabHelper.onConsumePurchase(mData.toString());
        return true;
    }

    /**
     * Answers from the cached inventory only, with no billing request, and reports synchronously
     * through onQueryPurchase; a found purchase has code true plus all purchase2Json fields.
     */
    public boolean queryPurchase(String mSku)
    {
        JSONObject mData = new JSONObject();
        try
        {
            mData.put("mSku", mSku);

            //在此查询该物品是否存在
            if (mIabHelper.mInventory == null)
            {
                mData.put("code", false);
                mData.put("errMsg", String.format("No inventory. sku=%s.", mSku));
            } else
            {
                PetPurchase purchase = mIabHelper.mInventory.getPurchase(mSku);
                if (purchase == null)
                {
                    mData.put("code", false);
                    mData.put("errMsg", String.format("No purchase with sku=%s found", mSku));
                } else
                {
                    mData.put("code", true);
                    purchase2Json(purchase, mData);
                }
            }
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }

        mJLIabHelper.onQueryPurchase(mData.toString());
        return true;
    }

    /**
     * Returns its JSON directly instead of using a callback. A missing inventory or unknown sku
     * gives just code false and mSku; on success, mSku comes from the details object.
     */
    public String getProductDetails(String mSku){
        PetSkuDetails skuDetails = mIabHelper.mInventory == null ? null : mIabHelper.mInventory.getPetSkuDetails(mSku);
        JSONObject data = new JSONObject();

        if (skuDetails == null)
        {
            try {
                data.put("code", false);
                data.put("mSku", mSku);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        } else
        {
            try {
                data.put("code", true);
                skuDetail2Json(skuDetails, data);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return data.toString();
    }

    /**
     * Same shape as getProductDetails, but filled from the cached purchase via purchase2Json.
     */
    public String getPurchase(String mSku){
        PetPurchase purchase1 = mIabHelper.mInventory == null ? null : mIabHelper.mInventory.getPurchase(mSku);
        JSONObject data = new JSONObject();
        if (purchase1 == null)
        {
            try {
                data.put("code", false);
                data.put("mSku", mSku);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        } else
        {
            try {
                data.put("code", true);
                purchase2Json(purchase1, data);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return data.toString();
    }

    /**
     * False both when the sku is not owned and when no inventory has loaded yet, so callers cannot
     * tell those apart.
     */
    public boolean hasPurchase(String mSku){
        return mIabHelper.mInventory != null && mIabHelper.mInventory.hasPurchase(mSku);
    }

    public boolean hasProductDetails(String mSku){
        return mIabHelper.mInventory != null && mIabHelper.mInventory.hasDetails(mSku);
    }

    /**
     * Does nothing when no inventory has been loaded.
     */
    public void erasePurchase(String mSku){
        if (mIabHelper.mInventory != null)
            mIabHelper.mInventory.erasePurchase(mSku);
    }

    /**
     * disposeWhenFinished lets a running async operation end. Nulling the field makes the
     * listeners return early and queryInventory return false.
     */
    public void Destroy()
    {
        MirinorIabHelper.logi("Destroying google iab helper");
        if (mIabHelper != null)
        {
            mIabHelper.disposeWhenFinished();
            mIabHelper = null;
        }
    }

    ///////////////遍历inventory////////////////////////////////////////
    //Listener that's called  when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListner = new IabHelper.QueryInventoryFinishedListener()
    {
        // The callback carries no inventory, and the report holds only the code flag; details are
        // read afterwards through mIabHelper.mInventory by the lookup methods.
        @Override
        public void onQueryInventoryFinished(IabResult result)
        {
            // A result arriving after Destroy is dropped without any report.
            if (mIabHelper == null) return;

            MirinorIabHelper.logi("Query inventory finished.");
            JSONObject data = new JSONObject();
            try
            {
                if (result.isFailure())
                {
                    MirinorIabHelper.loge("Fail to query inventory: " + result);
                    data.put("code", false);
                } else
                {
                    data.put("code", true);
                }
            } catch (JSONException e1)
            {
                e1.printStackTrace();
            }

            //汇报全部inventory获取的结果
            mJLIabHelper.onQueryInventory(data.toString());
        }
    };

    /**
     * On failure the report always holds code false and errMsg; mSku is added only when a purchase
     * object came back.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        /**
         * 物品购买结束的回调，把结果以JSON形式交给mJLIabHelper，
         * 后续可以用消耗接口进行消耗。
         */
        @Override
        public void onIabPurchaseFinished(IabResult result, PetPurchase purchase)
        {
            MirinorIabHelper.logi("OnIabPurchaseFinishedListener| " + result + ", " + purchase);
            if (mIabHelper == null) return;
            JSONObject data = new JSONObject();

            try
            {
                if (result.isFailure())
                {
                    data.put("code", false);
                    // When a purchase is present, its sku is appended to the message, for example
                    // "<message>. sku=<sku>", so the receiver can match the error to an item.
                    if (purchase != null)
                    {
                        data.put("mSku", purchase.getSku());
                        data.put("errMsg", String.format("%s. sku=%s", result.getMessage(), purchase.getSku()));
                    } else
                    {
                        data.put("errMsg", result.getMessage());
                    }
                } else
                {
                    // Success merges all purchase fields, mSku included, into the same object
                    // beside code true.
                    data.put("code", true);

                    //把订单信息写入回调数据
                    purchase2Json(purchase, data);
                }
            } catch (JSONException e1)
            {
                e1.printStackTrace();
            }

            mJLIabHelper.onPurchaseFinished(data.toString());
        }
    };

    /**
     * code mirrors the result, and purchase fields are written on both success and failure, so the
     * receiver can tell which sku the consume concerned.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        @Override
        public void onConsumeFinished(PetPurchase purchase, IabResult result)
        {
            if (mIabHelper == null) return;

            JSONObject data = new JSONObject();
            try
            {
                data.put("code", result.isSuccess());
                if (!result.isSuccess())
                {
                    data.put("errMsg", result.getMessage());
                }

                purchase2Json(purchase, data);
            } catch (JSONException e1)
            {
                e1.printStackTrace();
            }

            mJLIabHelper.onConsumePurchase(data.toString());

            //成功消耗后，重新刷新一次本地Inventory
            if (result.isSuccess())
                queryInventory();
        }
    };

    /**
     * Writes eleven keys, each named after the purchase field it copies. A key whose value is null
     * is left out, per JSONObject.put. If a JSONException occurs, keys already written stay in
     * data and false is returned.
     */
    private boolean purchase2Json(PetPurchase purchase, JSONObject data)
    {
        try
        {
            data.put("mItemType", purchase.getItemType());
            data.put("mOrderId", purchase.getOrderId());
            data.put("mPackageName", purchase.getPackageName());
            data.put("mSku", purchase.getSku());
            data.put("mPurchaseTime", purchase.getPurchaseTime());
            data.put("mPurchaseState", purchase.getPurchaseState());
            data.put("mDeveloperPayload", purchase.getDeveloperPayload());
            data.put("mToken", purchase.getToken());
            data.put("mSignature", purchase.getSignature());
            data.put("mIsAutoRenewing", purchase.isAutoRenewing());
            data.put("mOriginalJson", purchase.getOriginalJson());
        } catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Writes eight keys, with mItemType and mType both taken from getType. mPriceAmountMicros is
     * the price times one million, so 990000 stands for 0.99 in mPriceCurrencyCode.
     */
    private boolean skuDetail2Json(PetSkuDetails skuDetails, JSONObject data)
    {
        try
        {
            data.put("mItemType", skuDetails.getType());
            data.put("mSku", skuDetails.getSku());
            data.put("mType", skuDetails.getType());
            data.put("mPrice", skuDetails.getPrice());
            data.put("mPriceAmountMicros", skuDetails.getPriceAmountMicros());
            data.put("mPriceCurrencyCode", skuDetails.getPriceCurrencyCode());
            data.put("mTitle", skuDetails.getTitle());
            data.put("mDescription", skuDetails.getDescription());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return false;
    }
}
