// Stand-in for the recognition SDK's BlobHolder (its Java layer is not in the tree): the
// out-parameter through which the native calls of FPXJNI and DECODERJNI hand back a byte blob.
// The native side writes the field "blob" by name.
package com.ixdavan.mmid.MobileSDK;

public class BlobHolder {

    public byte[] blob;

    public BlobHolder() {
    }
}
