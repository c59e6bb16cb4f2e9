/*
 * Plays one stream or file through ijkplayer on a SurfaceView sized to a 16:9 strip of the screen
 * width. Surface creation calls createPlayer and surface destruction calls videoStop, which
 * releases the player and keeps the non-live position in curPosition so the next prepare resumes
 * there. Once prepared, a main-looper handler runs two self-repeating messages: 0 refreshes the
 * seek bar and time each second, and 1 hides the bars every 8.5 s while playing. Clicks, the seek
 * bar and playback callbacks share the flag fields, and isPlayError turns the center button into a
 * retry through createPlayer.
 */
package cn.soldevex.clink.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.soldevex.clink.v3.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Video view that wraps an ijkplayer instance and drives controls that live in the hosting
 * activity's layout. setParameters must run before the surface is created, because createPlayer
 * uses the controls it finds.
 */
public class LmnMediaPlayer extends FrameLayout {
    private SurfaceView surfaceView;
    private IMediaPlayer mMediaPlayer;
    private Activity mActivity;
    /**
     * Source handed to setDataSource; set by setParameters.
     */
    private String mPath = "";
    private int videoHeight = 0;
    /**
     * Position in ms saved by videoStop for non-live sources; onPrepared seeks there and resets it
     * to 0, and 0 means wait paused at the start.
     */
    private long curPosition  = 0;
    /**
     * True for RTSP; live sources get no seek updates, no play/pause button and no saved position.
     */
    private boolean isLive = false;
    /**
     * Set by the completion callback so the next play click rewinds to 0 before starting.
     */
    private boolean isComplete = false;
    /**
     * True while the user holds the seek thumb; it keeps both handler loops from moving the bar or
     * hiding the controls.
     */
    private boolean isDragging = false;
    /**
     * Set on any playback or setup error and cleared in onPrepared; while true the center button
     * rebuilds the player and the seek bar is ignored.
     */
    private boolean isPlayError = false;

    private LinearLayout iv_top_bar;
    private TextView iv_title;
    private ImageView iv_back;

    private LinearLayout iv_bottom_bar;
    private TextView iv_total_time;
    private TextView iv_current_time;
    private SeekBar iv_seekBar;
    private ImageView iv_fullscreen;

    private LinearLayout iv_loading;
    private ImageView iv_player;


    /**
     * Shared by this view, the center button, the fullscreen button and the back button, told
     * apart by view id.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap on the video shows both bars; the message-1 loop hides them again later.
            if (v.getId() == R.id.video_view) {
                iv_top_bar.setVisibility(VISIBLE);
                iv_bottom_bar.setVisibility(VISIBLE);
                if (!isLive) {
                    iv_player.setVisibility(VISIBLE);
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        iv_player.setImageResource(R.mipmap.simple_player_center_pause);
                    } else {
                        iv_player.setImageResource(R.mipmap.simple_player_center_play);
                    }
                }
            } else if (v.getId() == R.id.play_icon) {
                if (isPlayError) {
                    // The player was released on error, so a new one is built; the position saved
                    // by videoStop lets a non-live video resume.
                    createPlayer();
                } else {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                        iv_player.setImageResource(R.mipmap.simple_player_center_play);
                    } else {
                        // After completion the position sits at the end, so playback restarts from
                        // 0 and the time label is reset.
                        if (isComplete){
                            isComplete = false;
                            mMediaPlayer.seekTo(0);
                            iv_current_time.setText("00:00");
                        }
                        mMediaPlayer.start();
                        iv_player.setVisibility(GONE);
                    }
                }
            }else if (v.getId() == R.id.app_video_fullscreen) {
                toggleFullScreen();
            }else if (v.getId() == R.id.app_video_finish) {
                mActivity.finish();
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only the label moves while dragging; the seek waits for onStopTrackingTouch. With a
            // 120000 ms duration and progress 500, newPosition is 60000000, dividing by 1000 gives
            // 60000 ms, and generateTime shows 01:00.
            if (!isLive && fromUser && !isPlayError) {
                // progress is in thousandths of the duration
                long newPosition = mMediaPlayer.getDuration() * progress;
                String time = generateTime((int)(newPosition * 1.0 / 1000));
                iv_current_time.setText(time);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isDragging = true;
            // Hidden so the button does not cover the video during the drag.
            iv_player.setVisibility(GONE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isDragging = false;
            if (!isLive && !isPlayError) {
                long duration = mMediaPlayer.getDuration();
                long newPosition = duration * seekBar.getProgress();
                // Same scale as onProgressChanged: duration times progress over 1000 gives the
                // target in ms.
                mMediaPlayer.seekTo((int)(newPosition*1.0 / 1000));
            }
        }
    };

    /**
     * Bound to the main looper so both loops touch views on the UI thread; videoStop removes both
     * messages.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            long pos;
            switch (msg.what) {
                case 0:
                    // Dropping pending 0 messages keeps a single chain even though onPrepared
                    // posts a new one after each prepare.
                    removeMessages(0);
                    if (!isLive && !isDragging && mMediaPlayer.isPlaying()) {
                        pos = mMediaPlayer.getCurrentPosition();
                        long duration = mMediaPlayer.getDuration();
                        if (duration > 0) {
                            // Scales to the 0..1000 bar: position 30000 ms of 120000 ms gives 250.
                            long progress = pos * 1000L / duration;
                            iv_seekBar.setProgress((int)progress);
                            iv_current_time.setText(generateTime(pos));
                        }
                    }
                    // Reposts even when paused or live, so the loop keeps running until videoStop
                    // removes it.
                    sendEmptyMessageDelayed(0, 1000);
                    break;

                case 1:
                    removeMessages(1);
                    // Bars hide only while playing and not dragging, so a paused video keeps them
                    // shown; the error check keeps the retry button visible.
                    if (!isDragging && mMediaPlayer.isPlaying()) {
                        iv_top_bar.setVisibility(GONE);
                        iv_bottom_bar.setVisibility(GONE);
                        if (!isPlayError){
                            iv_player.setVisibility(GONE);
                        }
                    }
                    // Fires on a fixed 8.5 s cycle rather than 8.5 s after the last tap, so shown
                    // bars can vanish any time within 8.5 s.
                    sendEmptyMessageDelayed(1, 8500);
                    break;
            }
        }
    };

    public LmnMediaPlayer(Context context, AttributeSet attrs) {
        super(context,attrs);
        // Only builds the surface; the controls are bound later by setParameters.
        initVideoView(context);
    }

    public void initVideoView(Context context) {
        // The cast needs an Activity context, which also supplies findViewById for the controls.
        mActivity = (Activity)context;
        videoHeight = getVideoHeight();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, videoHeight, Gravity.CENTER_VERTICAL);
        surfaceView = new SurfaceView(context);
        surfaceView.setLayoutParams(lp);
        surfaceView.getHolder().addCallback(new LmnSurfaceCallback());
        addView(surfaceView);
    }

    public void setParameters(String videoPath, String videoTitle, String videoProtocol) {
        mPath = videoPath;
        // Case-insensitive, so "rtsp" also counts as live; every other protocol gets seek and
        // pause controls.
        isLive = videoProtocol.equalsIgnoreCase("RTSP");
        // Clicks on the video itself arrive with the video_view id that onClick checks.
        setOnClickListener(onClickListener);
        iv_title = (TextView)mActivity.findViewById(R.id.app_video_title);
        iv_title.setText(videoTitle);
        iv_back = (ImageView) mActivity.findViewById(R.id.app_video_finish);
        iv_back.setOnClickListener(onClickListener);

        iv_player = (ImageView)mActivity.findViewById(R.id.play_icon);
        iv_player.setOnClickListener(onClickListener);

        iv_top_bar = (LinearLayout)mActivity.findViewById(R.id.ll_top_bar);
        iv_bottom_bar = (LinearLayout)mActivity.findViewById(R.id.ll_bottom_bar);

        iv_fullscreen = (ImageView)mActivity.findViewById(R.id.app_video_fullscreen);
        iv_fullscreen.setOnClickListener(onClickListener);

        iv_seekBar = (SeekBar)mActivity.findViewById(R.id.app_video_seekBar);
        // The bar works in thousandths of the duration; the seek listener and message 0 both rely
        // on this 1000 scale.
        iv_seekBar.setMax(1000);
        iv_seekBar.setOnSeekBarChangeListener(mSeekListener);

        iv_loading= (LinearLayout)mActivity.findViewById(R.id.app_video_loading);

        iv_total_time = (TextView)mActivity.findViewById(R.id.app_video_endTime);
        iv_current_time = (TextView)mActivity.findViewById(R.id.app_video_currentTime);
    }

    public void createPlayer() {
        // Cleared again in VideoActivity.onDestroy.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        iv_player.setVisibility(GONE);
        iv_loading.setVisibility(VISIBLE);

        // Each call builds a fresh player; callers reach here after videoStop or the catch below
        // has released the previous one.
        IjkMediaPlayer player = new IjkMediaPlayer();
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1);
        // Live sources get the no-buffer and short-probing settings below; on-demand sources get
        // buffer and frame limits instead.
        if (isLive) {
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "infbuf", 1L);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100L);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10240L);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        } else {
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5);
            // With start-on-prepared off, the player waits after preparing and onPrepared decides
            // whether to start or show the play button.
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 102400);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 100);
        }

        try {
            // Assigned before setDataSource so the catch block can release it if a later call
            // throws.
            mMediaPlayer = player;
            mMediaPlayer.setDataSource(mPath);
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setDisplay(surfaceView.getHolder());

            mMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    // Skips the work if videoStop has already cleared the field.
                    if (mMediaPlayer != null) {
                        // Requests transient audio focus; videoStop abandons it.
                        MediaUtils.muteAudioFocus(mActivity, true);
                        if (isLive) {
                            mMediaPlayer.start();
                            iv_player.setVisibility(GONE);
                            iv_loading.setVisibility(GONE);
                        } else {
                            // A saved position means the surface was recreated or a retry followed
                            // an error mid-video, so playback resumes there without waiting for a
                            // tap.
                            if (curPosition > 0) {
                                iv_player.setVisibility(GONE);
                                iv_loading.setVisibility(GONE);
                                mMediaPlayer.seekTo(curPosition);
                                mMediaPlayer.start();
                                curPosition = 0;
                            } else {
                                iv_loading.setVisibility(GONE);
                                iv_player.setVisibility(VISIBLE);
                                iv_player.setImageResource(R.mipmap.simple_player_center_play);
                            }
                        }
                        // Starts both handler loops; their removeMessages calls keep a repeated
                        // prepare from doubling them.
                        Message msg = new Message();
                        msg.what = 0;
                        handler.sendMessage(msg);
                        Message msg1 = new Message();
                        msg1.what = 1;
                        handler.sendMessage(msg1);
                        isPlayError = false;
                        if (!isLive) {
                            // The duration is known only after prepare, so the total label is set
                            // here.
                            iv_total_time.setText(generateTime(mMediaPlayer.getDuration()));
                        }
                        // Focus lets this view receive key events once playback begins.
                        setFocusable(true);
                        setFocusableInTouchMode(true);
                        requestFocus();
                    }
                }
            });

            mMediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    if (mMediaPlayer != null){
                        // Makes the next play click rewind to 0.
                        isComplete = true;
                        iv_player.setVisibility(VISIBLE);
                        iv_player.setImageResource(R.mipmap.simple_player_center_play);
                    }
                }
            });

            mMediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                    Toast.makeText(mActivity, "视频播放出错", Toast.LENGTH_SHORT).show();
                    isPlayError = true;
                    iv_loading.setVisibility(GONE);
                    iv_player.setVisibility(VISIBLE);
                    // Releases the player, so the center button must go through createPlayer
                    // again, which isPlayError makes it do.
                    videoStop();
                    return false;
                }
            });

        } catch (Exception e) {
            IjkMediaPlayer.native_profileEnd();
            // Shown like a playback error, so the center button retries through createPlayer.
            Toast.makeText(mActivity, "视频播放出错", Toast.LENGTH_SHORT).show();
            isPlayError = true;
            iv_loading.setVisibility(GONE);
            iv_player.setVisibility(VISIBLE);
            // mMediaPlayer was set at the top of the try, so the partly set-up player is released
            // here.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void videoStop () {
        // Stops both loops first, since they call into mMediaPlayer, which is about to be
        // released.
        handler.removeMessages(0);
        handler.removeMessages(1);
        // A second call finds the field null and only clears the messages.
        if (mMediaPlayer != null) {
            if (!isLive) {
                // Saved before release so the next createPlayer resumes here; live sources are not
                // resumed by position.
                curPosition = mMediaPlayer.getCurrentPosition();
            }
            mMediaPlayer.setDisplay(null);
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            MediaUtils.muteAudioFocus(mActivity, false);
        }
    }

    /**
     * Only SCREEN_ORIENTATION_LANDSCAPE counts as landscape here: a phone in reverse landscape
     * reports REVERSE_LANDSCAPE and is sent to the landscape branch again.
     */
    private void toggleFullScreen() {
        // Landscape switches to portrait at the 16:9 height, and anything else switches to
        // landscape filling the parent.
        if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // videoHeight was computed once at construction from the width at that time, so
            // portrait restores that height.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, videoHeight, Gravity.CENTER_VERTICAL);
            surfaceView.setLayoutParams(lp);
            iv_fullscreen.setImageResource(R.mipmap.simple_player_icon_fullscreen_stretch);
        } else {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
            surfaceView.setLayoutParams(lp);
            iv_fullscreen.setImageResource(R.mipmap.simple_player_icon_fullscreen_shrink);
        }
    }

    private int getScreenOrientation() {
        // Tells devices whose natural orientation is portrait from naturally landscape ones by
        // comparing the rotation with the screen shape.
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // Rotation 0 or 180 on a tall screen, or 90 or 270 on a wide one, means a portrait-natural
        // device, where the rotation maps directly.
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo
                                    .SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        else {
            // Naturally landscape device, mapping shifted a quarter turn: a tablet held wide at
            // rotation 0 lands here and returns LANDSCAPE, so toggleFullScreen switches it to
            // portrait.
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo
                            .SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo
                            .SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo
                            .SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo
                            .SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo
                            .SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    private int getVideoHeight() {
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        // Height of a 16:9 frame across the full width, using integer division: 1080 px wide gives
        // 9720 / 16 = 607.
        return (dm.widthPixels * 9) / 16;
    }

    private String generateTime(long time) {
        // Input is in ms: 3725000 ms is 3725 s, that is 1 hour 2 minutes 5 seconds, giving
        // "01:02:05"; under an hour only minutes and seconds show, so 65000 gives "01:05".
        int totalSeconds = (int) (time / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d",
                minutes, seconds);
    }

    /**
     * Ties the player's lifetime to the surface, so leaving and returning to the screen releases
     * and rebuilds the player.
     */
    private class LmnSurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            createPlayer();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            videoStop();
        }
    }
}
