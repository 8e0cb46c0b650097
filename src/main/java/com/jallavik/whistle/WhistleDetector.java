package com.jallavik.whistle;

import com.musicg.api.DetectionApi;
import com.musicg.wave.WaveHeader;

@SuppressWarnings({ "all","unused" })
public class WhistleDetector extends DetectionApi {

    public WhistleDetector(WaveHeader waveHeader) {
        super(waveHeader);
    }

    // Overrides the base class's init() to assign fixed values to its fields.
    @Override
    protected void init() {
        this.minFrequency = 600;
        this.maxFrequency = Double.MAX_VALUE;
        this.minIntensity = 100;
        this.maxIntensity = 100000;
        this.minStandardDeviation = 0.1f;
        this.maxStandardDeviation = 1;
        this.highPass = 100;
        this.lowPass = 10000;
        this.minNumZeroCross = 20;
        this.maxNumZeroCross = 200;
        this.numRobust = 10;

    }

    // Passes the raw bytes to isSpecificSound() and returns its result.
    public boolean detect(byte[] audioBytes){
        return isSpecificSound(audioBytes);
    }

}
