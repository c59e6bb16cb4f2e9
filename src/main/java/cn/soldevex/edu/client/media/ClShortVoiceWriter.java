/*
 * Declares native open, write and close of an audio file, taking the sample rate, frame size and
 * channel count; clconnector is loaded when the class initializes.
 */
package cn.soldevex.edu.client.media;

public class ClShortVoiceWriter
{
    static
    {
        System.loadLibrary("clconnector");
    }

    private long _nativeHandle = 0;

    public ClShortVoiceWriter()
    {

    }

    public native boolean open(String path, int frequency, int frameSize, int channels);

    public native boolean writeAudio(byte[] buffer, int len);

    public native void close();
}
