/*
 * Static helper that requests or abandons transient music audio focus for the player.
 */
package cn.soldevex.clink.player;

import android.content.Context;
import android.media.AudioManager;

public class MediaUtils {

    private MediaUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * With mute true it requests AUDIOFOCUS_GAIN_TRANSIENT on STREAM_MUSIC, otherwise it abandons
     * focus; it returns true only when the request or release is granted, and false when no
     * AudioManager is available. Both calls pass a null listener, so focus changes are not
     * reported back.
     */
    public static boolean muteAudioFocus(Context context, boolean mute) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }
        boolean result;
        if (mute) {
            result = (audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        } else {
            result = (audioManager.abandonAudioFocus(null)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }
        return result;
    }
}
