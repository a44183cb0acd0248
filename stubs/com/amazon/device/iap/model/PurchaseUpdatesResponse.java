// Stand-in for the Amazon in-app purchasing SDK (not served): the answer to a purchase updates
// request.
package com.amazon.device.iap.model;

import java.util.List;

/**
 * Unlike the Amazon SDK class, this stub has no hasMore for further receipt pages.
 */
public class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final List<Receipt> receipts;
    private final UserData userData;

    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus, List<Receipt> receipts, UserData userData) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.receipts = receipts;
        this.userData = userData;
    }

    public RequestId getRequestId() { return requestId; }
    public RequestStatus getRequestStatus() { return requestStatus; }
    public List<Receipt> getReceipts() { return receipts; }
    public UserData getUserData() { return userData; }
}
