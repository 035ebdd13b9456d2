// Stand-in for the recognition SDK's GNSearchResultReady (its Java layer is not in the tree):
// told the result of a recognition operation.
package com.ixdavan.mmid.MobileSDK;

public interface GNSearchResultReady {

    void GNResultReady(GNSearchResult result);
}
