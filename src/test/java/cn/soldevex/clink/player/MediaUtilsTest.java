/*
 * Checks MediaUtils.muteAudioFocus against Robolectric's shadow audio manager: with false it
 * reports success without asking for focus, with true it asks for transient focus on the music
 * stream, and it returns false once the shadow refuses the request.
 */
package cn.soldevex.clink.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {
    @Test
    public void muteAudioFocus() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        assertTrue(MediaUtils.muteAudioFocus(app, false));
        // A null last request shows that the false call never reached the audio manager at all.
        assertNull(audio.getLastAudioFocusRequest());
        assertTrue(MediaUtils.muteAudioFocus(app, true));
        assertEquals(AudioManager.STREAM_MUSIC, audio.getLastAudioFocusRequest().streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, audio.getLastAudioFocusRequest().durationHint);
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(MediaUtils.muteAudioFocus(app, true));
    }
}
