// Stand-in for the recognition SDK's GNSampleBuffer (its Java layer is not in the tree): a block
// of PCM audio with its format.
package com.ixdavan.mmid.MobileSDK;

public class GNSampleBuffer {

    public byte[] samples;
    public int sampleRate;
    public int numChannels;
    private int bytesPerSample;

    /**
     * bytesPerSample counts all channels of one sample, so 16-bit stereo has 4.
     */
    GNSampleBuffer(byte[] samples, int sampleRate, int numChannels, int bytesPerSample) {
        this.samples = samples;
        this.sampleRate = sampleRate;
        this.numChannels = numChannels;
        this.bytesPerSample = bytesPerSample;
    }

    public long getSampleRate() {
        return sampleRate;
    }

    public long getNumChannels() {
        return numChannels;
    }

    public long getBytesPerSample() {
        return bytesPerSample;
    }
}
