/*
 * Captures mono 16-bit PCM from the microphone at 44100 Hz and hands callers only frames loud
 * enough to pass a threshold. The constructor builds the AudioRecord. startRecording, or run when
 * this is started as a thread, begins capture. readLoudBuffer is then called repeatedly to pull
 * 2048-byte frames, and stopRecording stops and releases the recorder.
 */
package com.jallavik.whistle;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

public class AudioRecorder extends Thread {

    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int channelConfig=AudioFormat.CHANNEL_IN_MONO;
    private int fallbackChannelConfig=AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int sampleRate = 44100;
    private int bufferSize = 2048;
    private boolean isRecording;
    private AudioRecord recorder;
    byte[] buffer ;

    public AudioRecorder() {

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // This local shadows the field, so the recorder's internal buffer gets the platform
            // minimum while reads below still use 2048 bytes.
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            this.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    channelConfig, audioFormat, bufferSize);
        }else{
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, fallbackChannelConfig, audioFormat);
            this.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    fallbackChannelConfig, audioFormat, bufferSize);
        }

        // Sized from the 2048 field, not from either local minimum above.
        this.buffer= new byte[bufferSize];


    }

    public AudioRecord getRecorder()
    {
        return this.recorder;
    }
    public void startRecording() {
            try{
                recorder.startRecording();
                isRecording = true;
            }catch (Exception e){
                e.printStackTrace();
            }

    }



    public void stopRecording() {
        try{
            recorder.stop();
            // Released too, as the next START makes a new AudioRecorder with its own AudioRecord.
            recorder.release();
            isRecording = false;
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    //retuns null if not loud enough
    //otherwise it returns the frame buffer
    public byte[] readLoudBuffer() {

            // The same array is refilled on every call, so a caller that keeps a frame must copy
            // it first.
            recorder.read(buffer, 0, bufferSize);
            int sum = 0;
        for (int i = 0 ; i < bufferSize; i += 2){
            // Two bytes make one little-endian signed sample (low byte masked, high byte shifted),
            // so 2048 bytes give 1024 samples.
            sum += Math.abs((short)(((buffer[i] & 0xff) | buffer[i + 1] << 8)));
        }

        // The integer division happens before the cast: a sum of 122880 gives 60, then 30, and the
        // frame is returned, while 122879 gives 29 and null.
        float avg = (float)(sum/bufferSize/2);
        if(avg<30){
            return null;
        }
        else
            return buffer;
    }

    @Override
    public void run() {
        // Only starts capture and ends; frames are read on the caller's thread through
        // readLoudBuffer.
        startRecording();
    }
}
