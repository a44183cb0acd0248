/*
 * Bridges the Amazon in-app purchasing service to a Unity game object. It turns Unity's JSON
 * string requests into PurchasingService calls and turns the service's asynchronous responses into
 * success or error messages. The constructor captures the game object name and Unity's current
 * activity. bindService registers the nested listener with PurchasingService, and product,
 * purchase and purchase-update responses arrive there, so bindService has to run before the
 * request methods. Each response becomes a map or a JSON array, which UnityHelper sends to a named
 * callback on that game object; new purchases and restored purchases share OnIAPPurchaseCallback.
 */
package com.meldelix.payments;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonBillingService extends BillingServiceBase {
	
	/**
	 * The Unity GameObject that receives every success and error message this class sends.
	 */
	private String gameObjectName;
	/**
	 * Unity's current activity at construction time, used only when registering the listener.
	 */
	private Context context;
	private PurchasingListener purchasingListener;
	
	/**
	 * Receives the asynchronous results of the PurchasingService calls made by the outer class and
	 * reports them through the outer gameObjectName.
	 */
	public class PurchasingListenerImpl implements PurchasingListener {
		@Override
	    public void onUserDataResponse(UserDataResponse userDataResponse) {
			// User data is only logged; this response sends nothing to Unity, whatever its status.
			UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
	        switch (status) {
	            case SUCCESSFUL:
	            	final String userId = userDataResponse.getUserData().getUserId();
	            	final String marketplace = userDataResponse.getUserData().getMarketplace();
	            	Log.i("BillingServiceBase", "UserDataResponse with userId=" + userId + " marketplace=" + marketplace);
	            	break;
	            default:
	            	break;
	        }
	    }

		@Override
		public void onProductDataResponse(ProductDataResponse productDataResponse) {
			// Determine if the request was successful
	        ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
	        switch (status) {
	        	case SUCCESSFUL:
	        		// Unavailable SKUs are only logged and left out of the callback, so Unity sees
	        		// just the products that came back.
	        		final Set<String> unavailableSkus = productDataResponse.getUnavailableSkus();
	        		for (String sku : unavailableSkus) {
	        			Log.v("BillingServiceBase", "Unavailable SKU:" + sku);
	        		}
	        		
	        		try {
						JSONArray jsonProductsArray = new JSONArray();
						final Map<String, Product> products = productDataResponse.getProductData();
						
						// Builds one JSON object per returned product; the array follows the map's
						// key order, not the order of the request.
						for (String key : products.keySet()) {
							Product product = products.get(key);
							
							JSONObject jsonObject = new JSONObject();
							jsonObject.put(KEY_TITLE, product.getTitle());
							jsonObject.put(KEY_DESCRIPTION, product.getDescription());
							jsonObject.put(KEY_PRICE, product.getPrice());
							jsonObject.put(KEY_PRODUCT_ID, product.getSku());
							jsonObject.put(KEY_SM_ICON_URL, product.getSmallIconUrl());
							jsonObject.put(KEY_PRODUCT_TYPE, product.getProductType());
							
							jsonProductsArray.put(jsonObject);
						}
						
						// Sent as {products:[{title, description, price, product_id, sm_icon_url,
						// product_type}, ...]}, using the string values of the key constants.
						HashMap<String, Object> results = new HashMap<String, Object>();
						results.put(KEY_PRODUCTS, jsonProductsArray);
						UnityHelper.UnitySendSuccessMessage(gameObjectName, OnIAPGetProductsCallback, results);
					} catch (JSONException e) {
						UnityHelper.UnitySendErrorMessage(gameObjectName, OnIAPGetProductsCallback, JSON_EXCEPTION);
					}
	        		break;
	        	default:
	        		Log.v("BillingServiceBase", "onProductDataResponse failed");
	        		// Any status other than SUCCESSFUL is reported as an error whose message names
	        		// the status.
	        		Exception e = new Exception("onProductDataResponse failed with status " + status);
	        		UnityHelper.UnitySendErrorMessage(gameObjectName, OnIAPGetProductsCallback, e);
	        		break;
	        }
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
			PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
			
			switch (status) {
				case SUCCESSFUL:
					// A successful purchase carries one receipt, reported through the same path as
					// restored purchases.
					processReceipt(purchaseResponse.getReceipt(), purchaseResponse.getRequestId(), purchaseResponse.getUserData());
					break;
				default:
	        		Log.v("BillingServiceBase", "onPurchaseResponse failed");
	        		Exception e = new Exception("onPurchaseResponse failed with status " + status);
	        		UnityHelper.UnitySendErrorMessage(gameObjectName, OnIAPPurchaseCallback, e);
					break;
			}
		}

		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
			PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();
			
			switch (status) {
				case SUCCESSFUL:
					final List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
					// Each receipt sends its own success message on OnIAPPurchaseCallback; an
					// empty list sends none, so Unity gets no signal that the query finished.
					for (Receipt receipt : receipts) {
						processReceipt(receipt, purchaseUpdatesResponse.getRequestId(), purchaseUpdatesResponse.getUserData());
					}
					break;
				default:
					Log.v("BillingServiceBase", "onPurchaseUpdatesResponse failed");
	        		Exception e = new Exception("onPurchaseUpdatesResponse failed with status " + status);
	        		UnityHelper.UnitySendErrorMessage(gameObjectName, OnIAPPurchaseCallback, e);
					break;
			}
		}
		
		/**
		 * Flattens a receipt, the request id, and the user's id and marketplace into one map. If
		 * any exception occurs while reading them, an error goes to OnIAPPurchaseCallback instead.
		 */
		private void processReceipt(Receipt receipt, RequestId requestId, UserData userData) {
			try {
				TimeZone tz = TimeZone.getTimeZone("UTC");
	            // Formats the purchase date in UTC down to the second with a literal Z; the zone
	            // has to be set before formatting, otherwise the device's local zone would be
	            // used.
	            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	            df.setTimeZone(tz);
                HashMap<String, Object> results = new HashMap<String, Object>();
                results.put(KEY_RECEIPT_ID, receipt.getReceiptId());
                results.put(KEY_PRODUCT_ID, receipt.getSku());
    			results.put(KEY_PRODUCT_TYPE, receipt.getProductType());
    			results.put(KEY_PURCHASE_DATE, df.format(receipt.getPurchaseDate()));
    			results.put(KEY_REQUEST_ID, requestId.toString());
    			
    			results.put(KEY_USER_ID, userData.getUserId());
    			results.put(KEY_MARKET_PLACE, userData.getMarketplace());
    			
                UnityHelper.UnitySendSuccessMessage(gameObjectName, OnIAPPurchaseCallback, results);
			} catch (Exception e) {
				UnityHelper.UnitySendErrorMessage(gameObjectName, OnIAPPurchaseCallback, e);
			}
		}
	}
	
	/**
	 * Must be created while UnityPlayer.currentActivity is set, because that activity becomes the
	 * context for registering the listener.
	 */
	public AmazonBillingService(String unityGameObjectName) {
		gameObjectName = unityGameObjectName;
		context = UnityPlayer.currentActivity;
		purchasingListener = new PurchasingListenerImpl();
	}
	
	@Override
	public boolean bindService() {
		// Registration comes first so that responses to later requests reach purchasingListener.
		PurchasingService.registerListener(context, purchasingListener);
		Log.d("BillingServiceBase", "Amazon IS_SANDBOX_MODE=" + PurchasingService.IS_SANDBOX_MODE);
		
		try {
			HashMap<String, Object> results = new HashMap<String, Object>();
			// Tells Unity whether the app runs against the sandbox or the live store, for example
			// {sandbox_mode:true}.
			results.put(KEY_SANDBOX_MODE, PurchasingService.IS_SANDBOX_MODE);
			UnityHelper.UnitySendSuccessMessage(gameObjectName, OnIAPInitializationCallback, results);
		} catch (Exception e) {
			Log.e("BillingServiceBase", ERROR_BIND_SERVICE, e);
			UnityHelper.UnitySendErrorMessage(gameObjectName, OnIAPInitializationCallback, e);
		}
		
		// Returns true even when sending the initialization message failed.
		return true;
	}
	
	/**
	 * Does nothing; the listener registered in bindService is left in place.
	 */
	@Override
	public void unbindService() {
	}

	@Override
	public void getItemSkus(String jsonPayload) {
		try {
			// Expects a JSON array of SKU strings such as ["gems_100","gems_500"]; the set drops
			// duplicates, and the result arrives later in onProductDataResponse.
			HashSet<String> productIdsSet = new HashSet<String>();
			JSONArray json = new JSONArray(jsonPayload);
			
			for (int i = 0; i < json.length(); i++) {
				productIdsSet.add(json.getString(i));
			}
			
			PurchasingService.getProductData(productIdsSet);
		} catch (JSONException e) {
			Log.e("BillingServiceBase", ERROR_PARSING_PAYLOAD + jsonPayload);
			UnityHelper.UnitySendErrorMessage(gameObjectName, OnIAPGetProductsCallback, e);
		}
	}

	@Override
	public void purchase(String jsonPayload) {
		try {
			// Expects a JSON object such as {"product_id":"gems_100"}; the outcome arrives later
			// in onPurchaseResponse.
			final String productId = new JSONObject(jsonPayload).getString(KEY_PRODUCT_ID);
			PurchasingService.purchase(productId);
		} catch (JSONException e) {
			Log.e("BillingServiceBase", ERROR_PARSING_PAYLOAD + jsonPayload);
			UnityHelper.UnitySendErrorMessage(gameObjectName, OnIAPPurchaseCallback, e);
		}
	}

	@Override
	public void getPurchases(String jsonPayload) {
		try {
			// Expects {"reset":true} or {"reset":false}; true asks the store for the full purchase
			// history, false only for changes since the last query, and both are delivered to
			// onPurchaseUpdatesResponse.
			final boolean reset = new JSONObject(jsonPayload).getBoolean(KEY_RESET);
			PurchasingService.getPurchaseUpdates(reset);
		} catch (JSONException e) {
			Log.e("BillingServiceBase", ERROR_PARSING_PAYLOAD + jsonPayload);
			UnityHelper.UnitySendErrorMessage(gameObjectName, OnIAPPurchaseCallback, e);
		}
	}

	@Override
	public void consume(String jsonPayload) {
		try {
			final JSONObject json = new JSONObject(jsonPayload);
			final String receiptId = json.getString(KEY_RECEIPT_ID);
			// The fulfillment_result string must exactly match the name of a FulfillmentResult
			// constant.
			final FulfillmentResult fulfillmentResult = FulfillmentResult.valueOf(json.getString(KEY_FULFILLMENT_RESULT));
			PurchasingService.notifyFulfillment(receiptId, fulfillmentResult);
			
			Map<String, Object> resultsData = new HashMap<String, Object>();
			resultsData.put(KEY_RECEIPT_ID, receiptId);
			// Success is sent as soon as notifyFulfillment has been called, without waiting for
			// any confirmation from the store.
			UnityHelper.UnitySendSuccessMessage(gameObjectName, OnIAPFinishPurchaseCallback, resultsData);
		} catch (JSONException e) {
			Log.e("BillingServiceBase", ERROR_PARSING_PAYLOAD + jsonPayload);
			UnityHelper.UnitySendErrorMessage(gameObjectName, OnIAPFinishPurchaseCallback, e);
		}
	}

	@Override
	public boolean handleActivity(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
