/*
 * An end-to-end test of the main screen. It loads through the launcher, opens the UIMain that
 * loading asked for and checks that the rows match the current instrument's visible tracks. It
 * then taps the first row to start playback and sees both the engine level and the meter angle
 * rise. Last, it switches instrument through the spinner and checks that the list and subIndex
 * follow.
 */
package au.com.evrevio.tanpurastudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIMainTest {

    @After
    public void endAudio() throws Exception {
        StartApp.stopAudio();
    }

    /**
     * Checks visible tracks against rows in order, then checks the row count, so no extra rows can
     * slip through.
     */
    private static void assertShowsVisibleTracks(List<TaalTrack> taals, ListAdapter shown) {
        int visible = 0;
        for (TaalTrack track : taals) {
            if (track.visible) {
                assertEquals(track.name, shown.getItem(visible++));
            }
        }
        assertEquals(visible, shown.getCount());
    }

    @Test
    public void tapPlaysTrackAndChoosingInstrumentShowsItsVisibleTracks() throws Exception {
        Activity loading = StartApp.load();
        TanpuraApp app = (TanpuraApp) loading.getApplication();
        Activity main = StartApp.controller(shadowOf(loading).getNextStartedActivity()).setup().get();
        ListView tracks = main.findViewById(R.id.trackList);
        VolumeMeter meter = main.findViewById(R.id.volumeMeter);
        // The meter's angle is private; reading it by reflection shows the screen's timer has
        // called setAngle.
        Field angle = VolumeMeter.class.getDeclaredField("angle");
        angle.setAccessible(true);
        assertEquals(0.0f, app.engineWrapper.getLevel(), 0.0f);

        assertShowsVisibleTracks(app.taals.get(app.groupIndex), tracks.getAdapter());
        tracks.performItemClick(null, 0, 0);

        // Playback starts asynchronously, so the test polls until the level rises above zero.
        assertTrue(StartApp.waitFor(() -> app.engineWrapper.getLevel() > 0));
        assertTrue(StartApp.waitFor(() -> {
            try {
                return angle.getFloat(meter) > 0;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
        // The tap set subIndex to the first row's track, so the app names that track.
        assertEquals(tracks.getAdapter().getItem(0), app.getSubInstrumentName(main));

        // With two instruments at 0 and 1, this picks whichever is not current.
        int other = 1 - app.groupIndex;
        ((Spinner) main.findViewById(R.id.instrumentSpinner)).setSelection(other);
        // The selection listener runs through the main looper, so the test polls until the group
        // changes.
        assertTrue(StartApp.waitFor(() -> app.groupIndex == other));

        assertShowsVisibleTracks(app.taals.get(other), tracks.getAdapter());
        // Choosing an instrument resets the track index to its first track.
        assertEquals(0, app.subIndex);
    }
}
