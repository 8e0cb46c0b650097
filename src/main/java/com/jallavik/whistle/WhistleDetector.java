package com.jallavik.whistle;

import com.musicg.api.DetectionApi;
import com.musicg.wave.WaveHeader;

@SuppressWarnings({ "all","unused" })
public class WhistleDetector extends DetectionApi {

    public WhistleDetector(WaveHeader waveHeader) {
        super(waveHeader);
    }

    // Overrides the base class's a() to assign fixed values to its fields.
    @Override
    protected void a() {
        this.e = 600;
        this.f = Double.MAX_VALUE;
        this.g = 100;
        this.h = 100000;
        this.i = 0.1f;
        this.j = 1;
        this.k = 100;
        this.l = 10000;
        this.m = 20;
        this.n = 200;
        this.q = 10;

    }

    // Passes the raw bytes to b() and returns its result.
    public boolean detect(byte[] audioBytes){
        if (b(audioBytes))
            return true;
        else
            return false;
    }

}
