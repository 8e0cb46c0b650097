/*
 * Supplies clap-detection thresholds to DetectionBase, whose constructor calls initParameters only
 * for a mono header.
 */
package com.jallavik.whistle;

import android.os.Build;
import android.util.Log;

import com.musicg.wave.WaveHeader;

public class ClapDetector extends DetectionBase
{
    public ClapDetector(WaveHeader waveHeader)
    {
        super(waveHeader);
    }
    @Override
    protected void initParameters()
    {
        this.minIntensity = 1000.0;
        this.maxIntensity = Double.MAX_VALUE;
        Log.d("ClapApi","INIT");
        this.minFrequency = 500.0;
        this.maxFrequency = 100000.0;
        this.minRatio = 0.0;
        this.minPeakWidth = 100;
        this.maxPeakWidth = 10000;
        this.minClapInterval = 45;

        // From Lollipop on, a lower amplitude threshold is used (0.01 rather than 0.02), with a
        // shorter analysis window (100 rather than 250).
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
            this.amplitudeThreshold = 0.01f;
            this.analysisWindow = 100;
        }else {
            this.amplitudeThreshold = 0.02f;
            this.analysisWindow = 250;
        }
        this.peakCount = 4;
    }
}
