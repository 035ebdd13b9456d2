// Stand-in for the recognition SDK's GNSearchResult (its Java layer is not in the tree): the
// outcome of a recognition operation, the best matching track (null when nothing matched) and an
// error code (0 when the operation ran without error).
package com.ixdavan.mmid.MobileSDK;

public class GNSearchResult {

    private final GNSearchResponse bestResponse;
    private final int errCode;

    GNSearchResult(GNSearchResponse bestResponse, int errCode) {
        this.bestResponse = bestResponse;
        this.errCode = errCode;
    }

    public GNSearchResponse getBestResponse() {
        return bestResponse;
    }

    public int getErrCode() {
        return errCode;
    }
}
