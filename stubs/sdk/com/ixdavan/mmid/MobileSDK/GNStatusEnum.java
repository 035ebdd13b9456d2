// Stand-in for the recognition SDK's GNStatusEnum (its Java layer is not in the tree): the stage
// an operation reports in a status update.
package com.ixdavan.mmid.MobileSDK;

public enum GNStatusEnum {
    LISTENING,
    FINGERPRINTING
}
