// Stand-in for the recognition SDK's Fingerprint_info_t (its Java layer is not in the tree): the
// settings FPXJNI passes to nativeCreateFingerprinter, which reads the fields by name.
package com.ixdavan.mmid.MobileSDK;

public class Fingerprint_info_t {

    public String alg_name;
    public String alg_version;
    public int sample_rate;
    public int channels;
    /**
     * 1 for 2 bytes per channel, 2 for 1 byte per channel, 0 otherwise (FPXJNI.getEncodingFromPcm).
     */
    public int encoding;

    public Fingerprint_info_t() {
    }
}
