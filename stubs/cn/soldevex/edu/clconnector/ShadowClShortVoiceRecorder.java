/*
 * Stands in for libclconnector's short voice recorder (the project's own native library, no
 * source here). There is no microphone: it writes 20 ms frames of silence (16 kHz mono 16-bit
 * PCM, 640 bytes a frame) to the path in real time until stopped.
 */
package cn.soldevex.edu.clconnector;

import cn.soldevex.edu.client.media.ClShortVoiceRecorder;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ClShortVoiceRecorder.class)
public class ShadowClShortVoiceRecorder {
    static final int FRAME_BYTES = 640;
    static final int FRAME_MS = 20;

    private boolean recording;
    private int frames;

    /** Blocks until stop is called; false when the file cannot be written. */
    @Implementation
    protected boolean start(String path) {
        synchronized (this) {
            recording = true;
            frames = 0;
        }
        try (OutputStream out = new FileOutputStream(path)) {
            long next = System.currentTimeMillis();
            while (true) {
                synchronized (this) {
                    if (!recording) return true;
                    out.write(new byte[FRAME_BYTES]);
                    frames++;
                }
                next += FRAME_MS;
                Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            }
        } catch (Exception e) {
            return false;
        } finally {
            synchronized (this) {
                recording = false;
            }
        }
    }

    /** No frame is written once this returns; answers the number written. */
    @Implementation
    protected synchronized int stop() {
        recording = false;
        return frames;
    }
}
