// Stand-in for the recognition SDK's GNStatus (its Java layer is not in the tree): a status
// update of an operation, its stage and how far that stage has got.
package com.ixdavan.mmid.MobileSDK;

public class GNStatus {

    private final GNStatusEnum status;
    private final int percentDone;

    GNStatus(GNStatusEnum status, int percentDone) {
        this.status = status;
        this.percentDone = percentDone;
    }

    public GNStatusEnum getStatus() {
        return status;
    }

    /**
     * 0 to 100.
     */
    public int getPercentDone() {
        return percentDone;
    }
}
