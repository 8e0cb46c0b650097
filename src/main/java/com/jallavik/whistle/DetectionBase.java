/*
 * Base class for the detectors. It holds a mono WaveHeader and the threshold fields that a
 * subclass fills in initParameters, which the constructor calls once.
 */
package com.jallavik.whistle;

import com.musicg.wave.WaveHeader;

public class DetectionBase
{
    protected WaveHeader header = null;
    protected double minIntensity = 0.0;
    protected double maxIntensity = 0.0;
    protected double minFrequency = 0.0;
    protected double maxFrequency = 0.0;
    protected double amplitudeThreshold = 0;
    protected int minPeakWidth = 0;
    protected int maxPeakWidth = 0;
    protected int minClapInterval = 0;
    protected double minRatio = 0.0;
    protected int analysisWindow = 0;
    protected int peakCount = 0;
    public DetectionBase(WaveHeader waveHeader)
    {
        // When header.getChannels() is not 1, header stays null and every threshold keeps its zero default.
        if (waveHeader.getChannels() == 1)
        {
            this.header = waveHeader;
            // initParameters runs from the superclass constructor, before any subclass field
            // initializers, so subclasses must assign thresholds inside it rather than through
            // their own field initializers.
            this.initParameters();
        }
        else
        {
            System.err.println("DetectionAPI supports mono Wav only");
        }
    }
    protected void initParameters(){}
}
