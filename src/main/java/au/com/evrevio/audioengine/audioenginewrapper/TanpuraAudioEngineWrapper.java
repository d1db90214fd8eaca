/*
 * Exposes a natively implemented audio engine to Java; the native library is loaded once when the
 * class initializes, and each method is a native call into it.
 */
package au.com.evrevio.audioengine.audioenginewrapper;

public class TanpuraAudioEngineWrapper {
    static {
        System.loadLibrary("TanpuraAudioEngineAndroid");
    }

    public native void createEngine();

    public native int process(short[] targetBuffer, int targetBufferSize, int offset, float pitchCoeff, float tempoCoeff, float leftGain, float rightGain);

    public native void setPitch(float pitchCoeff);

    public native void setTempo(float tempoCoeff);

    public native float getLevel();

    public native void addFile(int resourceIndex, String filePath);

    public native void setFile(int fileID);

    public native boolean play();
}
