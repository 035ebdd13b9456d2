// Stand-in for the recognition SDK's FPXCallback (its Java layer is not in the tree): how FPXJNI
// reports debug messages and status updates to the operation that uses it.
package com.ixdavan.mmid.MobileSDK;

public interface FPXCallback {

    void fpxDebugMsg(String msg);

    void fpxStatusUpdate(GNStatusEnum status, String msg, int percentDone);
}
