/*
 * Defines the operations a store-specific billing service offers to Unity, together with the error
 * codes, error messages and result keys that implementations share. Callers bind first, then
 * request products, purchases, purchase history and consumption, passing each request as a JSON
 * string. In the Amazon implementation, results are sent back to Unity asynchronously under these
 * keys.
 */
package com.meldelix.payments;

import android.content.Intent;

public interface BillingService {
	// Response
	public static final int UNEXPECTED_EXCEPTION = 10000;
	public static final String ERROR_PURCHASE_EXCEPTION = "Exception occurred during purchase";
	/**
	 * The numeric error codes run consecutively from 10000 to 10006, each constant holding its own
	 * code.
	 */
	public final static int REMOTE_EXCEPTION = 10001;
	public final static int JSON_EXCEPTION = 10002;
	public final static int BILLING_NOT_SUPPORTED = 10003;
	public final static int INVALID_SIGNATURE = 10004;
	public final static int BIND_SERVICE_FAILED = 10005;
	public static final String ERROR_BIND_SERVICE = "Failed to bind service";
	public static final String ERROR_PARSING_PAYLOAD = "An error occurred when parsing payload. Payload=";
	public final static int QUERY_SERVICE_FAILED = 10006;
	
	// Response Keys
	public static final String KEY_SANDBOX_MODE = "sandbox_mode";
	/**
	 * Key names for result maps and request payloads; most are lowercase with underscores, while
	 * KEY_RESPONSE_CODE and KEY_RESULT_CODE are uppercase.
	 */
	public static final String KEY_NO_TRANSACTION = "no_transaction";
	public static final String KEY_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String KEY_PRODUCT_TYPE = "product_type";
	public static final String KEY_RECEIPT_ID = "receipt_id";
	public static final String KEY_PURCHASE_DATE = "purchase_date";
	public static final String KEY_REQUEST_ID = "request_id";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_MARKET_PLACE = "market_place";
	public static final String KEY_PRODUCTS = "products";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_DEVELOPER_PAYLOAD = "developer_payload";
	public static final String KEY_TITLE = "title";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_PRICE = "price";
	public static final String KEY_RESULT_CODE = "RESULT_CODE";
	public static final String KEY_PRODUCT_ID = "product_id";
	public static final String KEY_SM_ICON_URL = "sm_icon_url";
	public static final String KEY_FULFILLMENT_RESULT = "fulfillment_result";
	public static final String KEY_RESET = "reset";
	
	/**
	 * In the Amazon implementation this returns true and reports the outcome of initialization
	 * through a callback, not through the return value.
	 */
	boolean bindService();
	void unbindService();
	void getItemSkus(String jsonPayload);
	/**
	 * Despite the parameter name, the Amazon implementation reads a JSON object containing
	 * product_id, not a bare id.
	 */
	void purchase(String productId);
	void getPurchases(String jsonPayload);
	void consume(String jsonPayload);
	/**
	 * Returns whether the activity result was handled; the Amazon implementation always returns
	 * false.
	 */
	boolean handleActivity(int requestCode, int resultCode, Intent data);
}
