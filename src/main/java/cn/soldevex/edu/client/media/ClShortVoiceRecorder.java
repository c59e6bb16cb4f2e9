/*
 * Declares native start and stop of recording to a file path, with clconnector loaded when the
 * class initializes.
 */
package cn.soldevex.edu.client.media;

public class ClShortVoiceRecorder
{
    static
    {
        System.loadLibrary("clconnector");
    }

    private long _nativeHandle;

    public ClShortVoiceRecorder()
    {

    }

    public native boolean start(String path);

    public native int stop();
}
