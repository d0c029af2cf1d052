package com.mirinor.pet.util;

import java.util.HashMap;
import java.util.Map;

// The products' details and the owned purchases, by sku, as the last inventory query found them.
public class Inventory {
    Map<String, PetSkuDetails> mSkuMap = new HashMap<String, PetSkuDetails>();
    Map<String, PetPurchase> mPurchaseMap = new HashMap<String, PetPurchase>();

    public PetSkuDetails getPetSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public PetPurchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }
}
