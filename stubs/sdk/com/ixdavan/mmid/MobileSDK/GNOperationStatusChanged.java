// Stand-in for the recognition SDK's GNOperationStatusChanged (its Java layer is not in the
// tree): told the status updates of a recognition operation.
package com.ixdavan.mmid.MobileSDK;

public interface GNOperationStatusChanged {

    void GNStatusChanged(GNStatus status);
}
