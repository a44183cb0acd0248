/*
 * Checks the Amazon billing bridge against the stub store: initialization, product lookup,
 * purchases, listing and consuming receipts, and errors. Replies go to the Unity object named in
 * the constructor, here Store, and last() parses the newest message for a method. The stub posts
 * its answers to the main looper, so calls that reach the store are followed by idle().
 */
package com.meldelix.payments;

import static com.meldelix.Host.idle;
import static com.meldelix.Host.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.RequestId;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingServiceTest {
    private AmazonBillingService billing;

    @Before
    public void startGame() {
        Robolectric.buildActivity(MeldelixUnityActivity.class).setup();
        // The stub keeps static state, so each test sets it back to unpaid and adds the one
        // product before binding. Binding reports sandbox_mode true, matching the stub's
        // IS_SANDBOX_MODE.
        PurchasingService.setPaid(false);
        PurchasingService.addProduct(new Product("gems_100", ProductType.CONSUMABLE, "100 Gems", "A pile of gems", "$0.99", "https://example.invalid/gems.png"));
        billing = new AmazonBillingService("Store");
        billing.bindService();
    }

    private JSONObject last(String method) throws Exception {
        List<String> messages = unity("Store." + method);
        return new JSONObject(messages.get(messages.size() - 1));
    }

    @Test
    public void bindAndProductsReachUnity() throws Exception {
        assertTrue(last("OnIAPInitializationCallback").getJSONObject("data").getBoolean("sandbox_mode"));

        // The unknown SKU is dropped, leaving one product.
        billing.getItemSkus("[\"gems_100\",\"unknown\"]");
        idle();
        JSONArray products = last("OnIAPGetProductsCallback").getJSONObject("data").getJSONArray("products");
        assertEquals(1, products.length());
        JSONObject gems = products.getJSONObject(0);
        assertEquals("gems_100", gems.getString("product_id"));
        assertEquals("100 Gems", gems.getString("title"));
        assertEquals("A pile of gems", gems.getString("description"));
        assertEquals("$0.99", gems.getString("price"));
        assertEquals("https://example.invalid/gems.png", gems.getString("sm_icon_url"));
        assertEquals("CONSUMABLE", gems.getString("product_type"));
    }

    @Test
    public void purchaseIsRefusedUnpaidAndPaidGivesAReceiptThatIsListedAndConsumed() throws Exception {
        // Unpaid, the stub answers FAILED, which the bridge reports as an error naming the status.
        billing.purchase("{\"product_id\":\"gems_100\"}");
        idle();
        assertEquals("onPurchaseResponse failed with status FAILED", last("OnIAPPurchaseCallback").getJSONObject("error").getString("message"));

        PurchasingService.setPaid(true);
        billing.purchase("{\"product_id\":\"gems_100\"}");
        idle();
        JSONObject receipt = last("OnIAPPurchaseCallback").getJSONObject("data");
        assertEquals("gems_100", receipt.getString("product_id"));
        assertEquals("CONSUMABLE", receipt.getString("product_type"));
        assertTrue(receipt.getString("purchase_date").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        for (String key : new String[] {"receipt_id", "request_id", "user_id", "market_place"}) {
            assertTrue(key, !receipt.getString(key).isEmpty());
        }

        int before = unity("Store.OnIAPPurchaseCallback").size();
        // With reset the stub relists every receipt, and exactly one more purchase message
        // appears, carrying the receipt just bought.
        billing.getPurchases("{\"reset\":true}");
        idle();
        List<String> purchases = unity("Store.OnIAPPurchaseCallback");
        assertEquals(before + 1, purchases.size());
        String receiptId = receipt.getString("receipt_id");
        assertEquals(receiptId, new JSONObject(purchases.get(before)).getJSONObject("data").getString("receipt_id"));

        // The receipt ID and result are passed to notifyFulfillment, which the stub only logs, and
        // then the receipt is reported on the finish callback.
        billing.consume("{\"receipt_id\":\"" + receiptId + "\",\"fulfillment_result\":\"FULFILLED\"}");
        assertEquals("notifyFulfillment " + receiptId + " FULFILLED", ShadowLog.getLogsForTag("PurchasingService").get(0).msg);
        assertEquals(receiptId, last("OnIAPFinishPurchaseCallback").getJSONObject("data").getString("receipt_id"));
    }

    @Test
    public void malformedRequestsAndAFailedStoreReachTheErrorCallbacks() throws Exception {
        // Each request is malformed: a non-array, a sku key instead of product_id, no reset key,
        // and an array instead of an object. The errors arrive during the calls, without idle(),
        // all with code 10000. The purchase callback gets two of them, one from purchase and one
        // from getPurchases.
        billing.getItemSkus("{oops");
        billing.purchase("{\"sku\":\"gems_100\"}");
        billing.getPurchases("{}");
        billing.consume("[]");
        for (String method : new String[] {"OnIAPGetProductsCallback", "OnIAPPurchaseCallback", "OnIAPFinishPurchaseCallback"}) {
            assertEquals(method, 10000, last(method).getJSONObject("error").getInt("code"));
        }
        assertEquals(2, unity("Store.OnIAPPurchaseCallback").size());

        // A listener built on this instance reports through the same Store object, and a FAILED
        // product response becomes an error naming the status.
        billing.new PurchasingListenerImpl().onProductDataResponse(new ProductDataResponse(new RequestId(),
                ProductDataResponse.RequestStatus.FAILED, Collections.<String>emptySet(), Collections.<String, Product>emptyMap()));
        assertEquals("onProductDataResponse failed with status FAILED", last("OnIAPGetProductsCallback").getJSONObject("error").getString("message"));
    }
}
