/*
 * Full-screen video screen that inflates a layout holding an LmnMediaPlayer, loads the ijkplayer
 * native libraries, and hands the intent's path, title and protocol to the player. The surface is
 * created only after onCreate returns, so setParameters binds the controls before createPlayer
 * needs them. Back needs two presses within about two seconds to leave.
 */
package cn.soldevex.clink.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import cn.soldevex.clink.v3.R;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoActivity extends Activity {
    private boolean isQuit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cl_player_activity);
        // Loaded before the surface exists, so the native player is ready when createPlayer first
        // builds an IjkMediaPlayer.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        Intent intent = getIntent();
        // The extras "vPath", "vTitle" and "vPcol" are required. A missing vPcol makes
        // setParameters throw.
        String videoPath = intent.getStringExtra("vPath");
        String videoTitle = intent.getStringExtra("vTitle");
        String videoProtocol = intent.getStringExtra("vPcol");

        LmnMediaPlayer lmnplayer = (LmnMediaPlayer)findViewById(R.id.video_view);
        lmnplayer.setParameters(videoPath, videoTitle, videoProtocol);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        IjkMediaPlayer.native_profileEnd();
        // Clears the keep-screen-on flag that createPlayer adds.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onBackPressed() {
        // The first press sets isQuit and a background thread clears it after 2000 ms; a second
        // press within that time finishes the activity.
        if (!isQuit) {
            Toast.makeText(VideoActivity.this, "再按一次退出视频", Toast.LENGTH_SHORT).show();
            isQuit = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        isQuit =false;
                    }
                }
            }).start();
        } else {
            finish();
        }
    }

}
