/*
 * Tests of TanpuraApp's engine loop, catalogue queries and settings. Most tests load through the
 * launcher first and then set groupIndex and subIndex, which every catalogue query reads. Lookups
 * past the end must answer 0 or an empty value and log one message under the MISSING tag; the
 * tests compare those messages in call order. Other tests cover a reload from a changed files
 * folder, unlock flags read from preferences in onCreate, and the fixed slot order of the static
 * engineParams array. Each test ends the audio loop afterwards.
 */
package au.com.evrevio.tanpurastudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TanpuraAppTest {

    @After
    public void endAudio() throws Exception {
        StartApp.stopAudio();
    }

    /**
     * Collects the messages logged under MISSING, in order, so a test can see exactly which
     * lookups fell out of range.
     */
    private static List<String> missingItemLogs() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MISSING")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void renderLoopFollowsGainsAndEndsOnTerminate() throws Exception {
        TanpuraApp app = (TanpuraApp) StartApp.load().getApplication();
        app.engineWrapper.setFile(app.taals.get(0).get(0).index);
        app.engineWrapper.play();
        // Waits until playback gives a clear level before the gains are changed.
        assertTrue(StartApp.waitFor(() -> app.engineWrapper.getLevel() > 0.3f));

        app.leftGain = 0.0f;
        app.rightGain = 0.0f;
        // With both gains at zero the level must reach exactly zero, which shows the loop applies
        // the gains while running.
        assertTrue(StartApp.waitFor(() -> app.engineWrapper.getLevel() == 0.0f));

        app.onTerminate();
        // engineRunning turns false only once the render loop has ended.
        assertTrue(StartApp.waitFor(() -> !app.engineRunning));
    }

    @Test
    public void catalogueQueries() throws Exception {
        Activity activity = StartApp.load();
        TanpuraApp app = (TanpuraApp) activity.getApplication();
        int tanjore = app.instrumentNames.indexOf("Tanjore");

        app.groupIndex = tanjore;
        app.subIndex = 1;
        assertEquals("Tanjore", app.getGroupInstrumentName(activity));
        // Tanjore has two tracks, so the count and the item array agree at 2.
        assertEquals(2, app.getTaalCount(activity));
        assertEquals(2, app.getTaalItems(activity).length);
        assertEquals(app.taals.get(tanjore).get(1).name, app.getSubInstrumentName(activity));
        assertEquals("Sa Pa", app.taals.get(tanjore).get(app.getFirstRaagIndexOfGroup(activity)).name);
        // Both expected indexes are built from the group, sub and third argument, with fixed
        // numbers.
        assertEquals(tanjore * 90 + 9, app.currentIndex());
        assertEquals(211, app.flatIndex(2, 3, 4));
        // The loader makes each instrument's raag lists empty.
        assertEquals(0, app.getRaagCount(activity));
        assertEquals(0, app.getRaagItems(activity).length);
        assertEquals(0, app.getFirstRaagIndex(activity));
        // Each raag query on an empty list logs one message, ending in 2, in call order.
        assertEquals(List.of("updateRaagCount2", "getRaagItems2", "getFirstRaagIndex2"), missingItemLogs());
    }

    @Test
    public void lookupsPastTheEndAnswerEmptyAndLog() throws Exception {
        Activity activity = StartApp.load();
        TanpuraApp app = (TanpuraApp) activity.getApplication();

        // Both instruments have two tracks, so subIndex 2 is one past the last; groupIndex 2 is
        // likewise past the two instruments.
        app.subIndex = 2;
        assertEquals("", app.getSubInstrumentName(activity));
        app.groupIndex = 2;
        assertEquals(0, app.getTaalCount(activity));
        assertEquals("", app.getGroupInstrumentName(activity));
        assertEquals("", app.getSubInstrumentName(activity));
        assertEquals(0, app.getTaalItems(activity).length);
        assertEquals(0, app.getRaagCount(activity));
        assertEquals(0, app.getRaagItems(activity).length);
        assertEquals(0, app.getFirstRaagIndex(activity));
        assertEquals(0, app.getFirstRaagIndexOfGroup(activity));
        // Messages come one per failing lookup in call order; getFirstRaagIndexOfGroup logs the
        // same message as getFirstRaagIndex.
        assertEquals(List.of("getInstrumentName2", "updateTaalCount", "getInstrumentName", "getInstrumentName1",
                "getTaalItems", "updateRaagCount1", "getRaagItems1", "getFirstRaagIndex1", "getFirstRaagIndex1"),
                missingItemLogs());
    }

    @Test
    public void reloadReadsTheCatalogueAgain() throws Exception {
        Activity activity = StartApp.load();
        TanpuraApp app = (TanpuraApp) activity.getApplication();
        // Emptying the lists forces the reload to rebuild them, and deleting a file checks that it
        // is reported.
        app.instrumentNames.clear();
        app.taals.clear();
        app.firstRaagIndexGroups.clear();
        File gone = new File(app.getFilesDir(), "Tanjore_SaPa.wav");
        assertTrue(gone.delete());
        TanpuraLoader loader = new TanpuraLoader(activity);

        loader.startReload();

        // One first-raag entry per instrument, so a size of 2 marks the reload as done.
        assertTrue(StartApp.waitFor(() -> app.firstRaagIndexGroups.size() == 2));
        assertEquals(List.of(gone.getPath()), loader.missingFiles);
        assertEquals(2, app.instrumentNames.size());
        // Miraj still has both tracks; only the deleted Tanjore file is reported missing.
        assertEquals(2, app.taals.get(app.instrumentNames.indexOf("Miraj")).size());
    }

    @Test
    public void unlockFlagsComeFromPreferences() {
        TanpuraApp app = (TanpuraApp) RuntimeEnvironment.getApplication();
        assertFalse(app.studioUnlocked || app.proUnlocked);

        // commit writes synchronously, so onCreate reads the new value at once.
        app.getSharedPreferences("settings.xml", Context.MODE_PRIVATE).edit().putBoolean("ProUnlocked", true).commit();
        app.onCreate();

        assertTrue(app.proUnlocked);
        assertFalse(app.studioUnlocked);
    }

    @Test
    public void engineParamsFillEightSlots() {
        TanpuraApp app = (TanpuraApp) RuntimeEnvironment.getApplication();
        app.droneEnabled = true;
        app.pitchCoeff = 1.5f;
        app.tempoSetting = 120;
        app.variantIndex = 1;
        app.subIndex = 2;
        app.groupIndex = 3;
        app.rightGain = 0.25f;
        app.leftGain = 0.75f;

        app.updateEngineParams();
        // Slot order: drone flag as 1 or 0, pitch, tempo, variant, sub index, group index, right
        // gain, left gain.
        assertArrayEquals(new float[] {1, 1.5f, 120, 1, 2, 3, 0.25f, 0.75f}, TanpuraApp.engineParams, 0);

        app.droneEnabled = false;
        app.updateEngineParams();
        // Turning the drone off writes 0 to the first slot.
        assertEquals(0.0f, TanpuraApp.engineParams[0], 0);
    }
}
