// Stand-in for the Amazon in-app purchasing SDK (a billing service; not served). It answers as an
// unpaid store: it knows no products and every purchase fails, unless a test's own call adds a
// product (addProduct) or pays for purchases (setPaid). Responses reach the registered listener on
// the main thread, after the request has returned.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = true;

    private static final UserData USER = new UserData("stub-user", "US");
    private static final Map<String, Product> products = new HashMap<String, Product>();
    private static final List<Receipt> receipts = new ArrayList<Receipt>();
    private static int receiptsReported = 0;
    private static boolean paid = false;
    private static PurchasingListener listener;

    /** For a test only: the store offers this product. */
    public static void addProduct(Product product) {
        products.put(product.getSku(), product);
    }

    /** For a test only: purchases are paid (true) or fail unpaid (false, the default). */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    private static void respond(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        final Map<String, Product> found = new HashMap<String, Product>();
        final Set<String> unavailable = new HashSet<String>();
        for (String sku : skus) {
            if (products.containsKey(sku)) {
                found.put(sku, products.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        respond(new Runnable() {
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(requestId,
                        ProductDataResponse.RequestStatus.SUCCESSFUL, unavailable, found));
            }
        });
        return requestId;
    }

    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
        Receipt receipt = null;
        if (!products.containsKey(sku)) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (paid) {
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
            receipt = new Receipt(UUID.randomUUID().toString(), sku, products.get(sku).getProductType(), new Date());
            receipts.add(receipt);
        }
        final PurchaseResponse response = new PurchaseResponse(requestId, status, receipt, USER);
        respond(new Runnable() {
            public void run() {
                listener.onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    /** With reset, every receipt of the user; else those not reported before. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        final List<Receipt> updates = new ArrayList<Receipt>(receipts.subList(reset ? 0 : receiptsReported, receipts.size()));
        receiptsReported = receipts.size();
        respond(new Runnable() {
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, updates, USER));
            }
        });
        return requestId;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        Log.i("PurchasingService", "notifyFulfillment " + receiptId + " " + fulfillmentResult);
    }
}
