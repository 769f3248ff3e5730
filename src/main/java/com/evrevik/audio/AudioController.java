/*
 * Singleton audio engine shared by the broadcast screens. It plays one file at a time through a
 * MediaPlayer and records the microphone to a fixed AAC/MPEG-4 file with a MediaRecorder. While a
 * take runs, it also keeps the sounds tapped during it, keyed by their millisecond offset from the
 * start of recording. Recording, its 15 second auto-stop from the worker thread, and onPause all
 * run under the controller's lock. Playback goes from play through startPlaying to prepareAsync
 * and then start in the prepared callback, and stopPlaying releases the current player before a
 * new one is made. Static helpers read raw files into byte or 16-bit sample arrays, which mixFiles
 * sums into one clipped track.
 */
package com.evrevik.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.evrevik.api.models.Kik;
import com.evrevik.api.models.Sound;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Sound engine.
 *
 * - Register sounds
 * - Play, pause sounds
 * - Record audio, mix it with sounds
 *
 */
public class AudioController {

    public static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final int CHANNEL_CONFIGURATION = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    public static final int FREQUENCY = 44100;
    private static final String LOG_TAG = "AudioRecordTest";
    private static AudioController mInstance = null;
    /**
     * Single-thread scheduler that runs the recording auto-stop off the UI thread; being static,
     * it is shared by the whole class.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Static, but only set by the constructor, so getFileName returns null until getInstance has
     * been called once.
     */
    private static String mFileName = null;
    /**
     * Sounds tapped during a take, keyed by milliseconds since startTime; two sounds added in the
     * same millisecond keep only the later one.
     */
    Map<Long, Sound> sounds = new HashMap<>();
    /**
     * Path or URL most recently passed to play(String); startPlaying reads it for each new player.
     */
    private String mDatasource = null;
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    /**
     * True only after start() succeeded on the current recorder; stopRecording relies on it to
     * decide whether stop() may be called.
     */
    private boolean isRecording = false;
    /**
     * Set by stopRecording when the recorder was never started, so startRecording will not start
     * it afterwards.
     */
    private boolean isRecordingCancelled = false;
    /**
     * Set by stopPlaying and cleared for each new player; the prepared callback checks it so a
     * player stopped while preparing never starts.
     */
    boolean cancelPlay;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    /**
     * Uptime in milliseconds when the current take began; zero means no take is running.
     */
    private long startTime = 0;
    private ScheduledFuture mStopRecordingTask;

    private AudioController() {
        // The recording path is fixed on external storage, so every take overwrites the previous
        // one.
        mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        mFileName += "/audiorecordtest.m4a";
    }

    public String getDatasource() {
        return mDatasource;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        this.onPreparedListener = onPreparedListener;
    }

    public void addSound(Sound sound) {
        try {
            // Sounds are only logged during a take: a tap 2350 ms after onRecord(true) is stored
            // under key 2350. If reading the file throws, the sound is not stored.
            if (startTime != 0) {
                Long timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
                sampleToShortArray(new File(sound.getUrl()), timeInMilliseconds, false);
                sounds.put(timeInMilliseconds, sound);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static AudioController getInstance() {
        // Created on first call; every caller then shares the same player, recorder and sound map.
        if (mInstance == null) {
            mInstance = new AudioController();
        }
        return mInstance;
    }

    /**
     * startTime is set before recording starts, so offsets in addSound count from this moment.
     * Recording stops by itself after 15 seconds, which matches the 15 second timer in
     * BroadcastFragment. The auto-stop runs on the worker thread, so the recorder is only touched
     * while holding this controller's lock.
     */
    public synchronized void onRecord(boolean start) {
        if (start) {
            startTime = SystemClock.uptimeMillis();
            startRecording();
            mStopRecordingTask = worker.schedule(new Runnable() {
                @Override
                public void run() {
                    onRecord(false);
                }
            }, 15, TimeUnit.SECONDS);
        } else {
            // Resetting startTime to zero stops addSound from logging any more sounds. This take's
            // auto-stop is no longer needed.
            startTime = 0;
            if (mStopRecordingTask != null) {
                // cancel(false) does not interrupt a run already in progress, so when the worker
                // itself calls onRecord(false) this cancel leaves that run alone.
                mStopRecordingTask.cancel(false);
            }
            stopRecording();
        }
    }

    public void onPlay(boolean start) {
        if (start) {
            // Needs a player created by startPlaying; before the first one, mPlayer is null.
            mPlayer.start();
        } else {
            stopPlaying();
        }
    }

    public void startPlaying() {
        // One player at a time: the one playing is released first.
        stopPlaying();
        mPlayer = new MediaPlayer();
        // Reset for the new player after stopPlaying set it, so this player's own prepared
        // callback may start it.
        cancelPlay = false;
        if (onCompletionListener != null) {
            mPlayer.setOnCompletionListener(onCompletionListener);
        }
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mPlayer.setDataSource(mDatasource);
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    if (cancelPlay) {
                        return;
                    }
                    if (onPreparedListener != null) {
                        onPreparedListener.onPrepared(mPlayer);
                    }
                    mPlayer.start();
                }
            });
            // Prepares in the background; start happens in the callback above, after any external
            // prepared listener has run.
            mPlayer.prepareAsync();
        } catch (IOException e) {
            // On failure, the unprepared player stays in mPlayer until the next stopPlaying or
            // onPause releases it.
            Log.e(LOG_TAG, "prepare() failed");
        }
    }

    public void play(String fileName) {
        mDatasource = fileName;
        startPlaying();
    }

    public void play(Sound sound) {
        play(sound.getUrl());
    }

    public void play(Kik kik) {
        play(kik.getUrl());
    }


    public void stopPlaying() {
        cancelPlay = true;
        if (mPlayer != null) {
            // Listeners are detached before release so that the released player's callbacks no
            // longer reach the activity.
            mPlayer.setOnPreparedListener(null);
            mPlayer.setOnCompletionListener(null);
            mPlayer.release();
            mPlayer = null;
        }
    }


    private void startRecording() {
        // Cleared so that a stop left over from an earlier take does not block this one.
        isRecordingCancelled = false;
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            // An unprepared recorder cannot start; it is released by stopRecording().
            Log.e(LOG_TAG, "prepare() failed");
            return;
        }
        if (!isRecordingCancelled) {
            mRecorder.start();
            isRecording = true;
        }
    }

    public synchronized void stopRecording() {
        if (mRecorder != null) {
            // stop() is only called on a started recorder; an unstarted one is just released and
            // marked cancelled.
            if (isRecording) {
                mRecorder.stop();
            } else {
                isRecordingCancelled = true;
            }
            mRecorder.release();
            mRecorder = null;
        }
        isRecording = false;
    }

    public int getDuration() {
        // Returns 0 when no player exists.
        return mPlayer != null ? mPlayer.getDuration() : 0;

    }

    public static String getFileName() {
        return mFileName;
    }

    public synchronized void onPause() {
        // Releases without calling stop(), and isRecording is not cleared here, which is why
        // isRecording() also checks mRecorder.
        if (mStopRecordingTask != null) {
            mStopRecordingTask.cancel(false);
        }
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    public boolean isRecording() {
        return mRecorder != null && isRecording;
    }

    private void mixFiles(File... inputs) {
        try {
            List<short[]> musicArrays = new ArrayList<>(inputs.length);

            int idx = 0;
            for (File file : inputs) {
                short[] musicArray = sampleToShortArray(file, false);
                musicArrays.add(idx++, musicArray);
            }

            // The output length follows the first input: shorter inputs add silence past their
            // end, and longer ones are cut. With no inputs, get(0) throws
            // IndexOutOfBoundsException, which the IOException handler does not catch.
            short[] output = new short[musicArrays.get(0).length];
            for (int i = 0; i < output.length; i++) {
                float mixed = 0.00f;

                for (short[] musicArray : musicArrays) {
                    if (musicArray.length > i) {
                        // Each 16-bit sample is scaled to the range [-1, 1).
                        final float samplef1 = musicArray[i] / 32768.0f;
                        mixed += samplef1;
                    }
                }

                // Example: samples 30000 and 20000 give 0.9155 + 0.6104 = 1.5259, times 0.8 =
                // 1.2207, which is clamped to 1.0 and written as 32767.
                mixed *= 0.8;
                if (mixed > 1.0f)
                    mixed = 1.0f;

                if (mixed < -1.0f)
                    mixed = -1.0f;

                // 32767 keeps a full-scale 1.0 in range instead of wrapping to -32768.
                final short outputSample = (short) (mixed * 32767.0f);
                output[i] = outputSample;
            }
            saveToFile(output);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void saveToFile(short[] output) throws IOException {
        ByteBuffer myByteBuffer = ByteBuffer.allocate(output.length * 2);
        // The order must be set before asShortBuffer, because the view takes the byte order the
        // buffer has at that moment.
        myByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer myShortBuffer = myByteBuffer.asShortBuffer();
        // Putting through the view leaves myByteBuffer's position at 0, so write sends all
        // output.length * 2 bytes.
        myShortBuffer.put(output);
        FileChannel out = new FileOutputStream("sample.bin").getChannel();
        try {
            out.write(myByteBuffer);
        } finally {
            out.close();
        }
    }

    //convert two bytes to one short (little endian)
    private static short swapBytes(byte g1, byte g2) {
        // Example: g1 = 0x34 and g2 = 0x12 give 0x1234, since g2 becomes the high byte.
        return (short) ((g2 & 0xff) << 8 | (g1 & 0xff));
    }

    public static byte[] sampleToByteArray(File sample, boolean swap) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(sample));
        int BUFFERSIZE = 4 * 1024;
        byte[] buffer = new byte[BUFFERSIZE];
        int read;
        // Reads the whole file into memory in 4 KB chunks.
        while ((read = bis.read(buffer)) != -1) {
            baos.write(buffer, 0, read);
        }
        byte[] outputByteArray = baos.toByteArray();
        bis.close();
        baos.close();
        if (swap) {
            // Swaps each byte pair in place; an odd final byte stays where it is.
            for (int i = 0; i < outputByteArray.length - 1; i += 2) {
                byte temp = outputByteArray[i];
                outputByteArray[i] = outputByteArray[i + 1];
                outputByteArray[i + 1] = temp;
            }
        }
        return outputByteArray;
    }

    public static short[] sampleToShortArray(File sample, boolean swap) throws IOException {
        // Makes room for one sample per byte pair; an odd trailing byte is dropped, since the loop
        // needs i + 1 in range.
        short[] outputArray = new short[(int) sample.length() / 2];
        byte[] outputByteArray = sampleToByteArray(sample, false);
        int i = 0;
        int j = 0;
        while (i + 1 < outputByteArray.length) {
            // With swap, each pair is read low byte first, so bytes 0x34 and 0x12 give 0x1234;
            // without it they are read high byte first, giving 0x3412.
            if (swap) {
                outputArray[j] = swapBytes(outputByteArray[i], outputByteArray[i + 1]);
            } else {
                outputArray[j] = swapBytes(outputByteArray[i + 1], outputByteArray[i]);
            }
            i += 2; //we read two bytes
            j++;
        }
        return outputArray;
    }

    public static short[] sampleToShortArray(File sample, long delay, boolean swap) throws IOException {
        return sampleToShortArray(sample, swap);
    }
}
