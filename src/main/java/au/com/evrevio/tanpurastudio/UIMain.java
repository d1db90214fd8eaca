/*
 * Shows a spinner of the app's instruments and a list of the chosen instrument's visible tracks,
 * and plays a tapped track through the app's engine wrapper. While the screen is resumed, a timer
 * turns the volume meter to follow the engine's level. The screen keeps no choice of its own: the
 * instrument and track indexes live in TanpuraApp's groupIndex and subIndex. The screen also uses
 * shownTracks, which must be refilled together with the list adapter so that row positions still
 * match tracks. The timer is created in onResume and cancelled in onPause.
 */
package au.com.evrevio.tanpurastudio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The main screen: choose an instrument, tap one of its visible tracks to play it, and the
 * VolumeMeter follows the engine's level.
 */
public class UIMain extends Activity {
    private ListView trackList;
    private VolumeMeter volumeMeter;
    /**
     * Holds the tracks in the same order as the list rows, so a row position picks its track
     * directly; hidden tracks are left out, so positions here can differ from positions in the
     * full list.
     */
    private ArrayList<TaalTrack> shownTracks = new ArrayList<>();
    /**
     * A new Timer is made on each resume, because a cancelled java.util.Timer cannot schedule
     * again.
     */
    Timer timer;

    /**
     * Lists the visible tracks of the current instrument.
     */
    private void showTracks() {
        TanpuraApp app = (TanpuraApp) getApplication();
        ArrayList<String> names = new ArrayList<>();
        // Clearing before the refill keeps rows and tracks aligned: for a full list [A, hidden B,
        // C] the rows are A and C, and row 1 picks C.
        shownTracks.clear();
        for (TaalTrack track : app.getTaalItems(this)) {
            if (track.visible) {
                shownTracks.add(track);
                names.add(track.name);
            }
        }
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uimain);
        final TanpuraApp app = (TanpuraApp) getApplication();
        Spinner instrumentSpinner = findViewById(R.id.instrumentSpinner);
        trackList = findViewById(R.id.trackList);
        volumeMeter = findViewById(R.id.volumeMeter);

        instrumentSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, app.instrumentNames));
        // Restores the instrument kept on the app, so returning to this screen shows the same
        // instrument.
        instrumentSpinner.setSelection(app.groupIndex);
        instrumentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                app.groupIndex = position;
                // The old track index belonged to the previous instrument, so it is reset to that
                // instrument's first track.
                app.subIndex = 0;
                showTracks();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // subIndex is the track's place in the instrument's whole list, hidden tracks included.
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TaalTrack track = shownTracks.get(position);
                // Tapping row 1 of the example above (A, C from [A, hidden B, C]) sets subIndex to
                // 2; indexOf gives -1 if the track is not in the fresh array.
                app.subIndex = Arrays.asList(app.getTaalItems(UIMain.this)).indexOf(track);
                // The engine parameters include the group and sub indexes, so they are refreshed
                // before the file is set and played.
                app.updateEngineParams();
                app.engineWrapper.setFile(track.index);
                app.engineWrapper.play();
            }
        });
        // First fill, for the instrument the app already has selected.
        showTracks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        final TanpuraApp app = (TanpuraApp) getApplication();
        // Polls the engine's level every 20 ms on the UI thread, as LoadingActivity polls the
        // loader.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The level is scaled to degrees: a level of 0.25 turns the meter 90
                        // degrees, a quarter turn.
                        volumeMeter.setAngle(app.engineWrapper.getLevel() * 360);
                    }
                });
            }
        }, 0, 20);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the ticks while the screen is hidden, so no meter updates are posted.
        timer.cancel();
    }
}
