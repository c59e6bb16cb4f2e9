/*
 * Stands in for libclconnector's short voice player (the project's own native library, no source
 * here). There is no speaker: a clip of the recorder's frames lasts 20 ms a frame, and play waits
 * that long unless stopped.
 */
package cn.soldevex.edu.clconnector;

import cn.soldevex.edu.client.media.ClShortVoicePlayer;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ClShortVoicePlayer.class)
public class ShadowClShortVoicePlayer {
    private boolean stopped;

    /** The clip's length in ms; 0 when there is no such file. */
    @Implementation
    protected int getDuration(String path) {
        return (int) (new File(path).length() / ShadowClShortVoiceRecorder.FRAME_BYTES * ShadowClShortVoiceRecorder.FRAME_MS);
    }

    /** Blocks for the clip's length; false when stopped before its end. */
    @Implementation
    protected synchronized boolean play(String path) {
        stopped = false;
        long end = System.currentTimeMillis() + getDuration(path);
        try {
            for (long left; !stopped && (left = end - System.currentTimeMillis()) > 0; ) wait(left);
        } catch (InterruptedException e) {
            return false;
        }
        return !stopped;
    }

    @Implementation
    protected synchronized void stop() {
        stopped = true;
        notifyAll();
    }
}
