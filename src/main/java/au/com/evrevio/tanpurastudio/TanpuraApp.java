/*
 * Holds application-wide state shared by the activities: the current group, sub and variant
 * selection, pitch, tempo and gain settings, track catalogues, unlock flags and the audio engine
 * wrapper. Catalogue getters index nested lists by groupIndex and subIndex, logging through
 * logMissingItem and returning an empty or zero default when an index is past the end.
 * startAudioThread launches a background thread that repeatedly renders audio through
 * engineWrapper.process with the current pitch, tempo and gain fields and writes it to an
 * AudioTrack until audioRunning is cleared. onCreate allocates engineParams, which
 * updateEngineParams needs.
 */
package au.com.evrevio.tanpurastudio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import au.com.evrevio.audioengine.audioenginewrapper.TanpuraAudioEngineWrapper;

import java.util.ArrayList;

public class TanpuraApp extends Application {

    // Engine-related variables
    static float[] engineParams;
    static long lastUpdateTime = 0;
    static long lastSeekTime = 0;
    static int tempCount = 0;
    static int tempIndex = 0;
    static int tempOffset = 0;
    /**
     * Must be set before startAudioThread, since the audio thread calls process on it with no null
     * check.
     */
    public TanpuraAudioEngineWrapper engineWrapper = null;
    public boolean loadComplete = false;
    /**
     * The audio loop keeps running while this is true; clearing it makes the thread stop and
     * release its AudioTrack.
     */
    public boolean audioRunning = true;
    public boolean droneEnabled = false;
    public float pitchCoeff = 1.0f;
    public int tempoSetting = 90;
    public int variantIndex = 0;
    public int subIndex = 0;
    public int groupIndex = 0;
    public float leftGain = 0.5f;
    public float rightGain = 0.5f;
    public boolean studioUnlocked = false;
    public boolean proUnlocked = false;

    public ArrayList<String> instrumentNames = new ArrayList<>();

    /**
     * taals holds a list of TaalTrack per group; raagGroups adds a sub level, indexed by group,
     * then sub, then entry.
     */
    public ArrayList<ArrayList<TaalTrack>> taals = new ArrayList<>();
    public ArrayList<ArrayList<ArrayList<TaalTrack>>> raagGroups = new ArrayList<>();
    public ArrayList<Integer> firstRaagIndices = new ArrayList<>();
    public ArrayList<ArrayList<Integer>> firstRaagIndexGroups = new ArrayList<>();
    public int[] pitchTableA = new int[360];
    public int[] pitchTableB = new int[360];

    public int currentIndex() {
        return flatIndex(groupIndex, subIndex, variantIndex);
    }

    public int flatIndex(int groupIndex, int subIndex, int variantIndex) {
        // Strides of 90 per group and 9 per sub, e.g. group 1, sub 2, variant 3 gives 90 + 18 + 3
        // = 111; results stay distinct only while variantIndex is below 9 and subIndex below 10.
        return groupIndex * 10 * 9 + subIndex * 9 + variantIndex;
    }

    /**
     * Returns the number of TaalTrack entries in the current group, or 0 after logging when the
     * group is missing.
     */
    public int getTaalCount(Activity activity) {
        int count = 0;
        if (taals.size() <= groupIndex) {
            // Error
            logMissingItem(activity, "updateTaalCount");
        } else {
            count = taals.get(groupIndex).size();
        }
        return count;
    }

    public void logMissingItem(Activity activity, String msg) {
        Log.e("MISSING", msg);
    }


    public int getDefaultTempo() {
        return 90;
    }

    /**
     * Counts the entries at raagGroups[groupIndex][subIndex]; each missing level logs its own
     * message and leaves the count at 0.
     */
    public int getRaagCount(Activity activity) {
        int count = 0;
        if (raagGroups.size() <= groupIndex) {
            // Error
            logMissingItem(activity, "updateRaagCount1");
        } else if (raagGroups.get(groupIndex).size() <= subIndex) {
            // Error
            logMissingItem(activity, "updateRaagCount2");
        } else {
            count = raagGroups.get(groupIndex).get(subIndex).size();
        }
        return count;
    }

    public int getMinTempo() {
        return 30;
    }

    /**
     * Returns the instrument name of the current group.
     *
     * @param activity Owner Activity
     * @return Instrument name
     */
    public String getGroupInstrumentName(Activity activity) {
        String group = "";
        if (instrumentNames.size() <= groupIndex) {
            // Error
            logMissingItem(activity, "getInstrumentName");
        } else {
            group = instrumentNames.get(groupIndex);
        }
        return group;
    }


    /**
     * Gives the name of the TaalTrack at taals[groupIndex][subIndex], so the sub level is looked
     * up in taals rather than raagGroups; an empty string comes back when either index is past the
     * end.
     */
    public String getSubInstrumentName(Activity activity) {
        String group = "";
        if (taals.size() <= groupIndex) {
            // Error
            logMissingItem(activity, "getInstrumentName1");
        } else if (taals.get(groupIndex).size() <= subIndex) {
            // Error
            logMissingItem(activity, "getInstrumentName2");
        } else {
            TaalTrack taal = taals.get(groupIndex).get(subIndex);
            return taal.name;
        }
        return group;
    }

    /**
     * Copies the settings into fixed slots: 0 drone flag as 1 or 0, 1 pitch, 2 tempo, 3 variant, 4
     * sub, 5 group, 6 right gain, 7 left gain.
     */
    public void updateEngineParams() {
        if (this.droneEnabled) {
            engineParams[0] = 1.0f;
        } else {
            engineParams[0] = 0.0f;
        }
        engineParams[1] = pitchCoeff;

        engineParams[2] = tempoSetting;
        engineParams[3] = variantIndex;
        engineParams[4] = subIndex;
        engineParams[5] = groupIndex;
        engineParams[6] = rightGain;
        engineParams[7] = leftGain;
        Log.d("UPDATE", "pitchCoeff:" + pitchCoeff);
    }

    /**
     * Set right after the thread starts and cleared by the thread as it exits, so startAudioThread
     * does not spawn a second thread while one is running.
     */
    boolean engineRunning = false;
    public void startAudioThread() {
        if (!engineRunning) {
            audioRunning = true;
            droneEnabled = false;
            final int frameSize;
            int tempBuf = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            Log.d("AUDIO", "BUFFSIZE:" + tempBuf);
            int framesPerBuffer = 2048;
            final int internalBufferLength = 8192;
            // Sizes above 8192 are rounded up past the next multiple of 2048: 9000 gives 9000 -
            // 808 + 2048 = 10240, and an exact multiple such as 10240 still grows to 12288;
            // smaller sizes use 8192.
            if (tempBuf > internalBufferLength) {
                frameSize = tempBuf - tempBuf % framesPerBuffer + framesPerBuffer;
            } else {
                frameSize = internalBufferLength;
            }
            // Number of 2048-sample chunks per buffer, e.g. 8192 gives 4.
            final int updates = frameSize / framesPerBuffer;
            updateEngineParams();
            Thread audioThread = new Thread() {
                @Override
                public void run() {
                    setPriority(MAX_PRIORITY);
                    short[] targetBuffer = new short[frameSize];
                    float[] engineParams = new float[8];
                    AudioTrack aOut = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, frameSize, AudioTrack.MODE_STREAM);
                    aOut.play();

                    if (droneEnabled)
                        engineParams[0] = 1.0f;
                    else
                        engineParams[0] = 0.0f;
                    engineParams[1] = 1.0f;
                    engineParams[2] = 90.0f;
                    engineParams[3] = 0.0f;
                    engineParams[4] = 0.0f;
                    engineParams[5] = 0.0f;
                    engineParams[6] = 0.5f;
                    engineParams[7] = 0.5f;

                    // Render and write audio repeatedly until the engine is told to stop
                    while (audioRunning) {

                        // Each pass renders the buffer in chunks at offsets 0, 2048, 4096 and so
                        // on, reading the current pitch, gain and tempo fields for every chunk;
                        // tempo 90 is passed as 90 / 60 = 1.5.
                        for (int a = 0; a < updates; a++) {
                            engineWrapper.process(targetBuffer, framesPerBuffer, a * framesPerBuffer,
                                    pitchCoeff,
                                    tempoSetting / 60f,
                                    leftGain,
                                    rightGain);
                        }
                        // The whole buffer is written in streaming mode, where write blocks until
                        // the data is queued, which paces the loop to playback.
                        aOut.write(targetBuffer, 0, frameSize);
                    }
                    // After the loop ends the track is stopped and released, then engineRunning is
                    // cleared so a later call can start a new thread.
                    aOut.stop();
                    aOut.release();
                    engineRunning = false;
                }
            };
            audioThread.start();
            engineRunning = true;
        }
    }

    /**
     * Copies the current group and sub list into a new array; an empty array is returned when
     * either index is past the end.
     */
    public TaalTrack[] getRaagItems(Activity activity) {
        TaalTrack[] array = {};
        if (raagGroups.size() <= groupIndex) {
            // Error
            logMissingItem(activity, "getRaagItems1");
        } else if (raagGroups.get(groupIndex).size() <= subIndex) {
            // Error
            logMissingItem(activity, "getRaagItems2");
        } else {
            array = raagGroups.get(groupIndex).get(subIndex).toArray(new TaalTrack[]{});
        }
        return array;
    }

    public TaalTrack[] getTaalItems(Activity activity) {
        TaalTrack[] array = {};
        if (taals.size() <= groupIndex) {
            // Error
            logMissingItem(activity, "getTaalItems");
        } else {
            array = taals.get(groupIndex).toArray(new TaalTrack[]{});

        }
        return array;
    }

    /**
     * Returns 0 both for a missing entry and for a stored index of 0, so callers cannot tell the
     * two apart by the value.
     */
    public int getFirstRaagIndex(Activity activity) {
        int index = 0;
        if (firstRaagIndexGroups.size() <= groupIndex) {
            // Error
            logMissingItem(activity, "getFirstRaagIndex1");
        } else {
            if (firstRaagIndexGroups.get(groupIndex).size() <= subIndex) {
                // Error
                logMissingItem(activity, "getFirstRaagIndex2");
            } else {
                index = firstRaagIndexGroups.get(groupIndex).get(subIndex);
            }
        }
        return index;
    }

    public int getFirstRaagIndexOfGroup(Activity activity) {
        int index = 0;
        if (firstRaagIndices.size() <= groupIndex) {
            // Error
            logMissingItem(activity, "getFirstRaagIndex1");
        } else {
            index = firstRaagIndices.get(groupIndex);
        }
        return index;
    }




    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        engineParams = new float[8];
        // Unlock flags come from the private settings.xml preferences and default to false when
        // absent.
        SharedPreferences sharedPref = getSharedPreferences("settings.xml", Context.MODE_PRIVATE);

        studioUnlocked = sharedPref.getBoolean("StudioUnlocked", false);
        proUnlocked = sharedPref.getBoolean("ProUnlocked", false);
        Log.d("****************** ", "sharedPref.getBoolean " + sharedPref.getBoolean("ProUnlocked", false));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Clearing the flag ends the audio loop after its current pass.
        audioRunning = false;
    }
}
