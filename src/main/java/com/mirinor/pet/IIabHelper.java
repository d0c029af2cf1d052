/*
 * Defines what a store-specific billing implementation provides to MirinorIabHelper: setup that
 * reports back through the passed facade, product-id keyed query, purchase and consume calls,
 * cached lookups, and routing of activity results.
 */
package com.mirinor.pet;

import android.content.Intent;

public interface IIabHelper
{
	public void enableDebug(boolean bDebug);
	public void startSetup(MirinorIabHelper listener, String extData);
	public boolean queryPurchase(String productId);
	//@productid: the store's ProductId
	public boolean startPurchase(String productId, String account, String extraData);
	public boolean consumePurchase(String productId);
	public String getProductDetails(String productId);
	public String getPurchase(String productId);
	public boolean hasPurchase(String productId);
	public boolean hasProductDetails(String productId);
	public void erasePurchase(String productId);
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data);
    public boolean queryInventory();
}
