/*
 * Declares native play, stop and duration calls, with the clconnector library loaded when the
 * class initializes.
 */
package cn.soldevex.edu.client.media;

public class ClShortVoicePlayer
{
    static
    {
        System.loadLibrary("clconnector");
    }

    private long _nativeHandle;

    public ClShortVoicePlayer()
    {

    }

    public native int getDuration(String path);

    public native boolean play(String path);

    public native void stop();
}
