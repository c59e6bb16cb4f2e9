/*
 * Drives VideoActivity end to end under Robolectric. Each test asks the plugin, through the Dart
 * helper, to play a path, starts the activity from the intent the plugin launched, and fakes
 * surface creation so the shadow media player can prepare. Players are collected as the shadow
 * creates them, and the main looper clock is advanced to let preparation, progress updates,
 * completion and scheduled errors happen. The tests then read the control views' visibility, icons
 * and texts to check on-demand playback, recovery after an error in a fresh player, fullscreen
 * rotation, live streams and the double back press.
 */
package cn.soldevex.clink.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.soldevex.clink.v3.Dart;
import cn.soldevex.clink.v3.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Every MediaPlayer the shadow creates, in creation order; a replay after an error shows up as
     * a second entry.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private VideoActivity activity;

    /** Plays the path through the plugin, then lets the display create the player's surface. */
    private MediaInfo play(String path, String protocol) {
        // Registers a 600000 ms (10:00) clip with a 100 ms preparation delay for this data source,
        // so the shadow player knows its duration.
        MediaInfo info = new MediaInfo(600000, 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Dart dart = new Dart();
        dart.call("playVideo", "vPath", path, "vTitle", "Lesson", "vPcol", protocol);
        // Builds the activity from the intent MainActivity started, so it sees exactly what the
        // plugin put into the launch intent.
        activity = Robolectric.buildActivity(VideoActivity.class, shadowOf(dart.activity).getNextStartedActivity()).setup().get();
        SurfaceView surface = (SurfaceView) ((LmnMediaPlayer) view(R.id.video_view)).getChildAt(0);
        // The fake holder never creates a surface by itself; calling each registered callback lets
        // the code waiting on surface creation run.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        return info;
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private static void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private int icon(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void onDemandVideoPlaysSeeksAndReplays() {
        play("http://example.com/v.mp4", "HTTP");
        // 200 ms covers the 100 ms preparation delay, so the player is prepared but, for an
        // on-demand source, waits for a tap on the centre icon.
        advance(200);
        assertEquals(View.VISIBLE, view(R.id.play_icon).getVisibility());
        assertEquals(R.mipmap.simple_player_center_play, icon(R.id.play_icon));
        assertEquals("10:00", text(R.id.app_video_endTime));

        view(R.id.play_icon).performClick();
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, view(R.id.play_icon).getVisibility());
        advance(4000);
        SeekBar seekBar = view(R.id.app_video_seekBar);
        // The label trails the clock (00:03 after 4000 ms) and the bar, on a 1000-step scale over
        // 600000 ms, reads 6; both fit a position between 3600 and 3999 ms.
        assertEquals("00:03", text(R.id.app_video_currentTime));
        assertEquals(6, seekBar.getProgress());

        // Tapping the video shows both bars and, while playing, the pause icon in the centre.
        view(R.id.video_view).performClick();
        assertEquals(View.VISIBLE, view(R.id.ll_top_bar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ll_bottom_bar).getVisibility());
        assertEquals(R.mipmap.simple_player_center_pause, icon(R.id.play_icon));

        // Progress 250 on the 1000-step bar maps to 250 / 1000 × 600000 = 150000 ms; the seek
        // happens on stop-tracking, so the listener is called directly.
        seekBar.setProgress(250);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // advance(0) runs any work the seek posted without moving the clock.
        advance(0);
        assertEquals(150000, player.getCurrentPosition());

        // 460000 ms more from 150000 passes the 600000 ms end, so playback completes and the play
        // icon returns.
        advance(460000);
        assertEquals(View.VISIBLE, view(R.id.play_icon).getVisibility());
        assertEquals(R.mipmap.simple_player_center_play, icon(R.id.play_icon));
        // Replaying after completion restarts the same player from position 0.
        view(R.id.play_icon).performClick();
        advance(0);
        assertTrue(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void errorToastsAndNextClickResumesInNewPlayer() {
        // The error is scheduled 1000 ms into playback, so it fires during the 2000 ms advance
        // after the tap.
        play("http://example.com/bad.mp4", "HTTP").scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        advance(200);
        view(R.id.play_icon).performClick();
        advance(2000);
        assertEquals("视频播放出错", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.play_icon).getVisibility());
        // With nothing playing after the error, tapping the video shows the play icon rather than
        // the pause icon.
        view(R.id.video_view).performClick();
        assertEquals(R.mipmap.simple_player_center_play, icon(R.id.play_icon));
        // Playing again after an error builds a second MediaPlayer instead of reusing the failed
        // one.
        view(R.id.play_icon).performClick();
        assertEquals(2, players.size());
        advance(200);
        assertTrue(players.get(1).isPlaying());
    }

    @Test
    public void fullscreenTogglesOrientation() {
        play("http://example.com/v.mp4", "HTTP");
        // The first tap asks for landscape; the qualifier change then gives the activity a
        // landscape configuration, so the second tap goes back to portrait.
        view(R.id.app_video_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(R.mipmap.simple_player_icon_fullscreen_shrink, icon(R.id.app_video_fullscreen));
        RuntimeEnvironment.setQualifiers("+land");
        view(R.id.app_video_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(R.mipmap.simple_player_icon_fullscreen_stretch, icon(R.id.app_video_fullscreen));
    }

    @Test
    public void liveStreamStartsAtOnceWithoutTotalTime() {
        // An RTSP source plays once prepared with no tap, and its end time stays 00:00 instead of
        // the clip length.
        play("rtsp://example.com/live", "RTSP");
        advance(200);
        assertTrue(players.get(0).isPlaying());
        assertEquals(View.GONE, view(R.id.play_icon).getVisibility());
        assertEquals("00:00", text(R.id.app_video_endTime));
    }

    @Test
    public void backTwiceLeaves() {
        play("http://example.com/v.mp4", "HTTP");
        // The first back press only shows a toast; a second one finishes the activity.
        activity.onBackPressed();
        assertEquals("再按一次退出视频", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
