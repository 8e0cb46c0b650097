/*
 * Reads audio buffers from an AudioRecorder on a background thread and passes each one to a
 * WhistleDetector. It calls the DoneListener once enough buffers in a row match. The constructor
 * builds a WaveHeader from the recorder's AudioRecord format, so that AudioRecord must be
 * reachable when this object is made. start spawns a separate thread that runs this object, and
 * stopRunning ends its loop after the current pass.
 */
package com.jallavik.whistle;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.musicg.wave.WaveHeader;

public class AudioListenerThread extends Thread {
    /**
     * volatile so that the loop in run sees the null written by stopRunning; the loop continues
     * only while this field names the thread executing it.
     */
    private volatile Thread runner;
    private AudioRecorder recorder;
    private DoneListener listener;

    private WaveHeader header;
    private WhistleDetector analyzer;
    private ClapDetector detector;
    boolean detected;

    private int consecutiveHits;

    public AudioListenerThread(AudioRecorder ar) {
        recorder = ar;

        AudioRecord audioRecord = recorder.getRecorder();
        // Any encoding other than 16-bit, 8-bit or float PCM leaves 0 bits per sample in the
        // header.
        int bitsPerSample = 0;
        if (audioRecord.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) {
            bitsPerSample = 16;
        } else if (audioRecord.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT) {
            bitsPerSample = 8;
        } else if (audioRecord.getAudioFormat() == AudioFormat.ENCODING_PCM_FLOAT) {
            bitsPerSample = 32;
        }
        // Only mono maps to a channel count; any other configuration leaves 0, so DetectionBase
        // keeps a null header and zero thresholds for both detectors.
        int channel = 0;

        if (audioRecord.getChannelConfiguration() == AudioFormat.CHANNEL_IN_MONO) {
            channel = 1;
        }

        header = new WaveHeader();
        header.setChannels(channel);
        header.setBitsPerSample(bitsPerSample);
        header.setSampleRate(audioRecord.getSampleRate());

        detector = new ClapDetector(header);
        analyzer = new WhistleDetector(header);
    }

    private void prepare() {
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onDone();
        }
    }

    public void stopRunning() {

        runner=null;
    }

    public void setListener(DoneListener l) {
        listener = l;
    }

    @Override
    public void run() {

        try {
            prepare();

            Thread thisThread = Thread.currentThread();


            // The loop also ends if start is called again, since runner then names the new thread.
            while (runner == thisThread) {
                byte[] buffer = recorder.readLoudBuffer();
                // A null buffer is skipped and leaves the hit count as it was.
                if (buffer != null) {
                    detected = analyzer.detect(buffer);
                    if (detected) {
                        consecutiveHits++;
                    } else {
                        consecutiveHits = 0;
                    }
                    // two detections in a row trigger the alert
                    if (consecutiveHits >= 2) {
                        // The count is reset before notifying, so a further alert needs two fresh
                        // hits: hit, hit gives a notify and 0, and hit, miss gives 0.
                        consecutiveHits = 0;
                        notifyListener();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() {

        // Overrides Thread.start so a new Thread wrapping this object runs run(); this object's
        // own thread is not started, and runner becomes the identity the loop checks.
        runner = new Thread(this);

        runner.start();

    }
}
