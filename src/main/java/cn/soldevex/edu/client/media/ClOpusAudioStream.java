/*
 * Records short voice clips into files under the current user's store directory and plays clips
 * back, using the native recorder and player. startCapture picks a random file name, stops any
 * playback and starts the recorder on a new thread. stopCapture stops it, waits half a second and
 * returns the file name with its duration as JSON. startPlayback routes audio to the speaker and
 * runs a PlayerThread, which plays under the class-wide lock and then tells the Flutter channel
 * that playback ended. CaptureThread reads microphone PCM with AudioRecord and feeds it to a
 * ClShortVoiceWriter.
 */
package cn.soldevex.edu.client.media;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import cn.soldevex.clink.v3.CLFlutterPlugin;
import cn.soldevex.edu.client.network.ClClientConnector;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ClOpusAudioStream
{
    /**
     * The lock is static, so every instance shares it, and the PlayerThread and CaptureThread
     * bodies run one at a time across the process.
     */
    private static Object             _lock = new Object();
    private       Activity            _activity;
    private       ClShortVoicePlayer  player;
    private       ClShortVoiceRecorder recorder;
    /**
     * Set together by startCapture and read by stopCapture and CaptureThread, so stopCapture
     * reports the most recent capture.
     */
    private       String              mFileName;
    private       String              mFullPath;
    private final int frequency        = 16000;
    private final int CHANNELS         = 1;
    /**
     * Samples per 20 ms frame: 16000 * 1 * 20 / 1000 = 320 samples, which is 640 bytes of 16-bit
     * PCM.
     */
    private final int FRAME_SIZE       = (frequency * CHANNELS * 20 / 1000);
    private final int audioEncoding    = AudioFormat.ENCODING_PCM_16BIT;
    private       AudioRecord audioRecord     = null;
    private       AudioTrack  audioTrack;
    /**
     * Written by worker threads and read by the calling thread to decide whether playback must be
     * stopped first.
     */
    private       boolean     isPlaying       = false;
    private       boolean     isRecording     = false;

    private AudioManager mAudioManager;

    public ClOpusAudioStream(Activity activity)
    {
        _activity = activity;
        player = new ClShortVoicePlayer();
        recorder = new ClShortVoiceRecorder();
        mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * True only when an adapter exists, is enabled and reports the headset profile as connected.
     */
    public static boolean isBluetoothHeadsetConnected()
    {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
            && mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
    }

    /**
     * The mode follows the headset check. SCO is then shut down before the speakerphone is
     * switched on, so output goes to the loudspeaker.
     */
    private void changeToSpeaker()
    {
        mAudioManager.setMode(isBluetoothHeadsetConnected() ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        mAudioManager.stopBluetoothSco();
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.setSpeakerphoneOn(true);
    }

    public void stopPlay()
    {
        player.stop();
        isPlaying = false;
    }

    /**
     * Any exception from stopping or sleeping is swallowed, and the 500 ms pause comes before the
     * duration is read from the file. For a 32-hex-digit name the result is
     * {"file":"<name>","duration":<getDuration value>}; the name holds no quotes, so plain
     * concatenation yields valid JSON.
     */
    public String stopCapture()
    {
        try
        {
            recorder.stop();
            isRecording = false;
            Thread.sleep(500);
        }
        catch (Exception e)
        {

        }
        int duration = getDuration(mFullPath);
        return "{\"file\":\"" + mFileName + "\",\"duration\":" + duration + "}";
    }

    /**
     * Returns before recording begins, because recorder.start runs on its own thread and its
     * result is dropped.
     */
    public void startCapture(String subDir)
    {
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.stopBluetoothSco();
        // A running playback is stopped, with a 500 ms pause, before the recorder takes over.
        if (isPlaying)
        {
            try
            {
                player.stop();
                isPlaying = false;
                Thread.sleep(500);
            }
            catch (Exception e)
            {

            }
        }
        // The directory is the user store path plus subDir; for example, subDir "voice" gives
        // "<user path>voice/". The user path is empty until setCurrentUserStorePath runs.
        String path = ClClientConnector.getInstance().getCurrentUserStorePath() + subDir + File.separator;

        // A UUID without dashes, 32 hex characters, used as the bare file name with no extension.
        mFileName = UUID.randomUUID().toString().replace("-", "");
        mFullPath = path + mFileName;

        File file = new File(path);
        // mkdir creates only the last directory, so the user store directory must already exist.
        if (!file.exists()) file.mkdir();

        new Thread()
        {
            @Override
            public void run()
            {
                recorder.start(mFullPath);
            }
        }.start();
    }

    public int getDuration(String filePath)
    {
        return player.getDuration(filePath);
    }

    /**
     * The new PlayerThread waits on _lock until any earlier PlayerThread has returned from play,
     * so two files never play at once.
     */
    public void startPlayback(String filePath)
    {
        changeToSpeaker();
        if (isPlaying)
        {
            player.stop();
            isPlaying = false;
        }
        synchronized (_lock)
        {
            new PlayerThread(filePath).start();
        }
    }

    /**
     * Holds _lock for the whole recording, so no playback thread can run meanwhile. The loop ends
     * when isRecording turns false, when a read returns nothing or when the writer fails.
     */
    class CaptureThread extends Thread
    {

        @Override
        public void run()
        {
            isRecording = false;
            synchronized (_lock)
            {
                isRecording = true;
                ClShortVoiceWriter writer = new ClShortVoiceWriter();

                boolean isOpen = writer.open(mFullPath, frequency, FRAME_SIZE, CHANNELS);
                if (!isOpen)
                {
                    Log.e("Error", "startCapture is faild!");
                    return;
                }

                int recBufSize = AudioRecord.getMinBufferSize(frequency, AudioFormat.CHANNEL_IN_MONO, audioEncoding);
                // The buffer is ten times the minimum size, and each read fills only one 640-byte
                // frame of it.
                recBufSize = recBufSize * 10;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, AudioFormat.CHANNEL_IN_MONO, audioEncoding, recBufSize);
                }
                else
                {
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, AudioFormat.CHANNEL_IN_MONO, audioEncoding, recBufSize);
                }
                if (audioRecord != null)
                {
                    boolean isRec = false;
                    try
                    {
                        byte[] buffer = new byte[recBufSize];
                        try
                        {
                            // If starting fails, the recorder and the writer are released at once
                            // and the thread ends.
                            audioRecord.startRecording();
                        }
                        catch (Exception e1)
                        {
                            audioRecord.release();
                            writer.close();
                            isRecording = false;
                            audioRecord = null;
                            return;
                        }
                        isRec = true;
                        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                        {
                            while (isRecording)
                            {
                                // FRAME_SIZE * 2 = 640 bytes, one 20 ms frame; a result of zero or
                                // a negative error code ends the loop.
                                int bufferReadResult = audioRecord.read(buffer, 0, FRAME_SIZE * 2);
                                if (bufferReadResult <= 0) break;
                                // A new zeroed frame is made on each pass, so a short read is
                                // padded with silence up to the full 640 bytes passed to the
                                // writer.
                                byte[] tmpBuf = new byte[FRAME_SIZE * 2];
                                System.arraycopy(buffer, 0, tmpBuf, 0, bufferReadResult);
                                if (!writer.writeAudio(tmpBuf, FRAME_SIZE * 2)) break;
                            }
                            try
                            {
                                Log.e("Error", " audioRecord.stop()!");
                                audioRecord.stop();
                                audioRecord.release();
                                audioRecord = null;
                            }
                            catch (Exception e)
                            {
                                Log.e("Error", e.getMessage());
                                e.printStackTrace();
                                audioRecord.release();
                            }
                            audioRecord = null;
                        }
                        else
                        {
                            audioRecord.stop();
                            audioRecord.release();

                            writer.close();
                            isRecording = false;
                            audioRecord = null;
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("Error", e.getMessage());
                        try
                        {
                            Log.e("Error", " audioRecord.stop()!");
                            if (isRec) audioRecord.stop();
                            audioRecord.release();
                            audioRecord = null;
                        }
                        catch (Exception de)
                        {
                            Log.e("Error", de.getMessage());
                            de.printStackTrace();
                            audioRecord.release();
                        }
                    }
                    // Reached after the loop or after a caught exception; the writer is closed and
                    // the flags are reset here.
                    Log.e("Error", " closeAudioOutStream!");
                    writer.close();
                    audioRecord = null;
                    isRecording = false;
                }
                else
                {
                    writer.close();
                    isRecording = false;
                }

            }
        }
    }

    /**
     * Plays one file while holding _lock, then posts the completion to the Flutter channel on the
     * UI thread.
     */
    class PlayerThread extends Thread
    {
        private final String filePath;

        PlayerThread(String filePath)
        {
            this.filePath = filePath;
        }

        @Override
        public void run()
        {
            synchronized (_lock)
            {
                isPlaying = true;
                player.play(filePath);
                isPlaying = false;
                if (CLFlutterPlugin.channel != null)
                {
                    _activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Map objMap = new HashMap();
                            // isPlaying is read when the runnable runs on the UI thread, not when
                            // it is posted, so the value is 1 unless another playback has set the
                            // flag since.
                            objMap.put("state", isPlaying ? 0 : 1);
                            CLFlutterPlugin.channel.invokeMethod("onAudioCompleteEvent", objMap);
                        }
                    });
                }
            }
        }
    }

}
