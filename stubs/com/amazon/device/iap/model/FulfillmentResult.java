// Stand-in for the Amazon in-app purchasing SDK (not served): how the app fulfilled a receipt.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
