/*
 * Runs the in-app purchase commands through host.play against host.playStore, with an RSA key pair
 * made by the test: the public half goes to initIab and the private half signs purchase data, so
 * the app's check accepts only data signed by the matching key. The tests follow one purchase
 * through payment, query and consume, and cover setup without a billing service, cancellation, a
 * forged signature and the refusal of a second async operation, reading results from Unity
 * messages and returned values.
 */
package com.mirinor.pet;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;

// In-app purchase against the Play Store's stand-in; the test signs its own purchase data with its own key.
public class PurchaseTest extends AppTest {
    /**
     * Paid purchase data; it has "purchaseToken" but no "token", so the app's token comes from the
     * fallback key.
     */
    private static final String DATA = "{\"orderId\":\"GPA.1\",\"packageName\":\"tw.com.qualelio.meowatw\",\"productId\":\"gem_100\","
            + "\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"order-1\",\"purchaseToken\":\"tok-1\"}";
    private final KeyPair keys = newKeys();

    /**
     * Wraps the checked exceptions so the keys can be made in a field initializer.
     */
    private static KeyPair newKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Uses the same SHA1withRSA and base64 that the app's verifier decodes, over the same
     * default-charset bytes.
     */
    private static String sign(PrivateKey key, String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(data.getBytes());
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private void initAndBuy() throws Exception {
        // The public key goes as base64 of its X.509 encoding, the form the app's verifier
        // decodes.
        play("initIab", "google", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), "inapp");
        play("startPurchase", "gem_100", "order-1");
    }

    @Test
    public void paidPurchaseIsVerifiedQueriedAndConsumed() throws Exception {
        initAndBuy();
        assertThat(out(), containsString("_SDKManager.onIabInitFinish Succ"));
        assertThat(out(), containsString("_SDKManager.onQueryInventory {\"code\":true}"));
        // 9528 is the request code the app launches the purchase screen with; a result must carry
        // it to be matched.
        assertEquals(9528, shadowOf(host.activity).getLastIntentSenderRequest().requestCode);

        host.result(9528, Activity.RESULT_OK, host.playStore.pay(DATA, sign(keys.getPrivate(), DATA)));
        host.settle();
        assertThat(out(), containsString("_SDKManager.onPurchaseFinished {\"code\":true,\"mItemType\":\"inapp\",\"mOrderId\":\"GPA.1\""));

        play("queryInventory");
        assertEquals(true, play("hasPurchase", "gem_100"));
        play("queryPurchase", "gem_100");
        assertThat(out(), containsString("_SDKManager.onQueryPurchase {\"mSku\":\"gem_100\",\"code\":true"));

        // a consume while another purchase runs is a failure the game can see
        play("startPurchase", "gem_200", "order-2");
        play("consumePurchase", "gem_100");
        assertThat(out(), containsString("_SDKManager.onConsumePurchase {\"mSku\":\"gem_100\",\"code\":false,"
                + "\"errMsg\":\"Error consuming purchase with sku=gem_100. Another async operation in progress\"}"));
        play("@result", "9528", "0");

        play("consumePurchase", "gem_100");
        assertThat(out(), containsString("_SDKManager.onConsumePurchase {\"code\":true,\"mItemType\":\"inapp\""));
        // After the consume, the sku is gone from the inventory and getPurchase reports code
        // false.
        assertEquals(false, play("hasPurchase", "gem_100"));
        assertEquals("{\"code\":false,\"mSku\":\"gem_100\"}", play("getPurchase", "gem_100"));
    }

    @Test
    public void noBillingServiceFailsTheSetup() throws Exception {
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Keeps the store's service entry so it can be put back for the retry.
        ResolveInfo playStore = host.activity.getPackageManager().queryIntentServices(billing, 0).get(0);
        shadowOf(host.activity.getPackageManager()).removeResolveInfosForIntent(billing, "com.android.vending");
        play("initIab", "google", "key", "inapp");
        assertThat(out(), containsString("_SDKManager.onIabInitFinish Billing service unavailable on device. (response: 3)"));

        // no inventory yet: nothing is owned or known
        assertEquals("{\"code\":false,\"mSku\":\"gem_100\"}", play("getProductDetails", "gem_100"));
        assertEquals("{\"code\":false,\"mSku\":\"gem_100\"}", play("getPurchase", "gem_100"));
        assertEquals(false, play("hasPurchase", "gem_100"));
        assertEquals(false, play("hasProductDetails", "gem_100"));
        play("erasePurchase", "gem_100");
        assertFalse(out().contains("! "));

        // the game retries once the Play Store is there
        shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(billing, playStore);
        play("initIab", "google", "key", "inapp");
        assertThat(out(), containsString("_SDKManager.onIabInitFinish Succ"));
    }

    @Test
    public void cancelledPurchaseIsAFailure() throws Exception {
        initAndBuy();
        play("@result", "9528", "0");
        assertThat(out(), containsString("_SDKManager.onPurchaseFinished {\"code\":false,\"errMsg\":\"User canceled. (response: -1005)\"}"));
        assertEquals(false, play("hasPurchase", "gem_100"));
    }

    @Test
    public void badSignatureIsNeverASuccess() throws Exception {
        initAndBuy();
        // Signed with an unrelated key, so the check fails with -1003, and the following inventory
        // query leaves the purchase out as well.
        String forged = sign(newKeys().getPrivate(), DATA);
        host.result(9528, Activity.RESULT_OK, host.playStore.pay(DATA, forged));
        host.settle();
        assertThat(out(), containsString("_SDKManager.onPurchaseFinished {\"code\":false,\"mSku\":\"gem_100\","
                + "\"errMsg\":\"Signature verification failed for sku gem_100 (response: -1003). sku=gem_100\"}"));

        play("queryInventory");
        assertEquals(false, play("hasPurchase", "gem_100"));
    }

    @Test
    public void secondAsyncOperationIsRefused() throws Exception {
        initAndBuy();
        // The gem_100 purchase from initAndBuy still awaits its result, so both the second
        // purchase and the query are refused.
        play("startPurchase", "gem_200", "order-2");
        play("queryInventory");
        assertThat(out(), containsString("_SDKManager.onPurchaseFinished {\"code\":false,\"mSku\":\"gem_200\","
                + "\"errMsg\":\"Error launching purchase flow, sku=gem_200. Another async operation in progress.\"}"));
        assertEquals(true, logged("Unity", "IAB| Error querying inventory. Another async operation in progress."));
    }
}
