/*
 * Robolectric tests of the loading screen. Most tests start the launcher through StartApp.load and
 * then check several things: the catalogue's wav files in the files folder, the two instruments,
 * which tracks are visible, playback of each track, and the handover to UIMain. Other tests cover
 * the failure path, where a dialog lists files that could not be copied, and a new loading screen
 * after a finished load. The rest cover the settings menu, the progress timer being cancelled on
 * destroy, and the wording of the progress text. Every test ends the audio loop afterwards so that
 * one test's engine thread does not run into the next.
 */
package au.com.evrevio.tanpurastudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    @After
    public void endAudio() throws Exception {
        // Calls the app's onTerminate and waits until engineRunning turns false.
        StartApp.stopAudio();
    }

    @Test
    public void loadsCatalogueFilesAndEngineThenOpensMain() throws Exception {
        Activity loading = StartApp.load();
        TanpuraApp app = (TanpuraApp) loading.getApplication();

        for (String name : new String[] {"Miraj_SaDha.wav", "Miraj_SaPa.wav", "Tanjore_SaMa.wav", "Tanjore_SaPa.wav"}) {
            assertTrue(name, new File(app.getFilesDir(), name).exists());
        }
        assertEquals(2, app.instrumentNames.size());
        assertTrue(app.instrumentNames.contains("Miraj") && app.instrumentNames.contains("Tanjore"));
        for (TaalTrack track : app.taals.get(app.instrumentNames.indexOf("Tanjore"))) {
            // The expected visibility is "name is not Sa Ma", so in Tanjore only Sa Ma is hidden.
            assertEquals(track.name, !track.name.equals("Sa Ma"), track.visible);
        }
        for (TaalTrack track : app.taals.get(app.instrumentNames.indexOf("Miraj"))) {
            assertTrue(track.visible);
            app.engineWrapper.setFile(track.index);
            // play must return true for every Miraj track; the file name labels a failing one.
            assertTrue(track.fileName, app.engineWrapper.play());
        }
        assertTrue(app.loadComplete && app.engineRunning);
        assertEquals(UIMain.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsFilesThatCannotBeCopied() throws Exception {
        // A file where the files folder should be: every copy fails and the first file stays missing.
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        // Replaces the folder with a plain file at the same path, so nothing can be copied into
        // it.
        assertTrue(filesDir.delete() && filesDir.createNewFile());

        Activity loading = StartApp.load();

        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message is the prefix followed by each missing path, every path ending in a tab;
        // here only one path is listed.
        assertEquals("Missing files:" + filesDir.getPath() + "/Miraj_SaDha.wav\t", message);
        assertNull(shadowOf(loading).getNextStartedActivity());
        assertFalse(((TanpuraApp) loading.getApplication()).loadComplete);
    }

    @Test
    public void resumeAfterLoadRestartsAudioAndOpensMain() throws Exception {
        StartApp.load();
        TanpuraApp app = (TanpuraApp) RuntimeEnvironment.getApplication();
        // The audio is stopped after a full load, so the next loading screen must restart the
        // engine itself rather than find it running.
        StartApp.stopAudio();

        Activity again = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        assertTrue(app.engineRunning);
        // Having already loaded, the screen finishes at once and goes straight to UIMain.
        assertTrue(again.isFinishing());
        assertEquals(UIMain.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuHasSettings() {
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).create().get();
        // The PopupMenu only supplies a real Menu for the activity to fill.
        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();

        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem settings = menu.findItem(R.id.action_settings);
        assertNotNull(settings);
        assertTrue(activity.onOptionsItemSelected(settings));
    }

    @Test
    public void leavingStopsTheProgressTimer() {
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).create();

        controller.destroy();

        // java.util.Timer throws IllegalStateException when scheduling on a cancelled timer, so
        // this passes only if destroying the screen cancelled it.
        assertThrows(IllegalStateException.class, () -> controller.get().timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void progressTextShowsPercentAndTimeLeft() throws Exception {
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).create().get();
        // loader is private, so reflection reaches it to set progress directly.
        Field field = LoadingActivity.class.getDeclaredField("loader");
        field.setAccessible(true);
        TanpuraLoader loader = (TanpuraLoader) field.get(activity);
        TextView text = activity.findViewById(R.id.debugText);

        // Per these expectations, 150 percent shows as 100 and fills the bar, and 150 seconds
        // reads as 2 minutes.
        loader.loaderThread.setProgress(150.0, 150.0);
        activity.refreshProgress();
        assertEquals("100% completed, 2 minutes left", text.getText().toString());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.loadingProgress)).getProgress());

        // The percent drops its fraction (40.7 shows as 40), and 60 seconds is still given in
        // seconds.
        loader.loaderThread.setProgress(40.7, 60.0);
        activity.refreshProgress();
        assertEquals("40% completed, 60 seconds left", text.getText().toString());

        // With half a second left, no time is shown and the text ends after "completed ".
        loader.loaderThread.setProgress(10.0, 0.5);
        activity.refreshProgress();
        assertEquals("10% completed ", text.getText().toString());
    }
}
