package com.meldelix.payments;

/**
 * Base of the store backends: the Unity callback method names their results go to.
 */
public abstract class BillingServiceBase implements BillingService {
	public static final String OnIAPInitializationCallback = "OnIAPInitializationCallback";
	public static final String OnIAPGetProductsCallback = "OnIAPGetProductsCallback";
	public static final String OnIAPPurchaseCallback = "OnIAPPurchaseCallback";
	public static final String OnIAPFinishPurchaseCallback = "OnIAPFinishPurchaseCallback";
}
