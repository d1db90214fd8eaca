package au.com.evrevio.tanpurastudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command's host (README): starts the manifest's launcher activity in Robolectric, keeps
 * the main looper going while loading runs, prints what the loading screen and then the next
 * screen show, and ends the audio loop the app's own way. Not a test: surefire's default includes
 * leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** The activity that the launcher intent names, not yet created. */
    static ActivityController<? extends Activity> launcher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return controller(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    static ActivityController<? extends Activity> controller(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent);
    }

    /** Runs the main looper until the condition holds, for a minute at most. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** Runs the main looper until the loading screen is done: it finishes or shows its dialog. */
    static void runLoading(Activity loading) throws Exception {
        waitFor(() -> loading.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    /** Starts the launcher activity and runs it until loading is done. */
    static Activity load() throws Exception {
        Activity loading = launcher().setup().get();
        runLoading(loading);
        return loading;
    }

    /** Ends the audio loop the app's own way and waits for its thread to end. */
    static void stopAudio() throws Exception {
        TanpuraApp app = (TanpuraApp) RuntimeEnvironment.getApplication();
        app.onTerminate();
        waitFor(() -> !app.engineRunning);
    }

    @Test
    public void start() throws Exception {
        ActivityController<? extends Activity> controller = launcher().create();
        Activity loading = controller.get();
        System.out.println("== " + loading.getClass().getSimpleName());
        Thread.sleep(40); // one tick of the screen's 20 ms timer
        shadowOf(Looper.getMainLooper()).idle();
        ProgressBar progressBar = loading.findViewById(R.id.loadingProgress);
        System.out.println("progress bar " + progressBar.getProgress() + ", text: "
                + ((TextView) loading.findViewById(R.id.debugText)).getText());
        controller.start().postCreate(null).resume().visible();
        runLoading(loading);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        Intent next = shadowOf(loading).getNextStartedActivity();
        if (next != null) {
            Activity main = controller(next).setup().get();
            System.out.println("== " + main.getClass().getSimpleName());
            Spinner instruments = main.findViewById(R.id.instrumentSpinner);
            System.out.println("instrument: " + instruments.getSelectedItem());
            ListView tracks = main.findViewById(R.id.trackList);
            for (int i = 0; i < tracks.getAdapter().getCount(); i++) {
                System.out.println("track: " + tracks.getAdapter().getItem(i));
            }
        }
        stopAudio();
    }
}
