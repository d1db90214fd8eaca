/*
 * Shows loading progress while a TanpuraLoader works, then either opens UIMain or reports missing
 * files. onResume starts the loader, or skips loading when the application already holds a loaded
 * engine. onCreate starts a timer that hands refreshProgress to the UI thread every 20 ms.
 * Completion is recorded in the shared TanpuraApp.loadComplete flag, which onResume of a later
 * instance consults.
 */
package au.com.evrevio.tanpurastudio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends android.support.v7.app.AppCompatActivity {
    public ProgressBar progressBar = null;
    private TextView statusLabel;
    private TextView debugText;
    /**
     * Created with this activity as its argument when the activity object is constructed, so a new
     * loader comes with each activity instance.
     */
    private TanpuraLoader loader = new TanpuraLoader(this);
    public boolean checkOnResume = false;
    /**
     * Set once the timer is cancelled and a final action taken, so ticks already queued on the UI
     * thread do nothing more.
     */
    boolean finishing = false;
    Timer timer;

    /**
     * Runs on the UI thread on every timer tick. Once the loader is finished it either shows the
     * missing-files dialog or marks loading complete and switches to UIMain; until then it copies
     * the loader's progress into the bar and the status text.
     */
    public void refreshProgress() {
        AlertDialog alertDialog;
        try {
            if (loader.isFinished()) {
                TanpuraApp app = (TanpuraApp) getApplication();
                // Takes the dialog branch when isReady() returns true or at least one missing file
                // was recorded.
                if (loader.isReady() || loader.missingFiles.size() != 0) {
                    if (finishing) {
                        return;
                    }
                    // Show the error only once and stop polling
                    finishing = true;
                    timer.cancel();
                    alertDialog = new AlertDialog.Builder(LoadingActivity.this).create();
                    alertDialog.setTitle("Error");
                    StringBuilder stringBuilder = new StringBuilder();
                    // Each name is followed by a tab, so files a and b appear after the colon as
                    // a, tab, b, tab.
                    for (String str : loader.missingFiles) {
                        stringBuilder.append(str);
                        stringBuilder.append("\t");
                    }
                    alertDialog.setMessage("Missing files:" + stringBuilder.toString());
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } else if (!finishing) {
                    finishing = true;
                    timer.cancel();
                    // The flag on the application lets onResume of a later instance go straight to
                    // UIMain.
                    app.loadComplete = true;
                    Log.d("LOAD", "COMPLETED.");
                    startActivity(new Intent(LoadingActivity.this, UIMain.class));
                    this.finish();
                }
            } else {
                if (progressBar != null) {
                    progressBar.setProgress((int) loader.getProgressValue());
                }
                if (debugText != null) {
                    int left;
                    float progressValue = (float) loader.getProgressValue();
                    // The percentage shown is capped at 100 even if the loader reports more.
                    if (progressValue > 100.0F) {
                        progressValue = 100.0F;
                    }
                    // The limit is read as seconds remaining: above 60 it is shown as whole
                    // minutes by truncation (150 gives 2 minutes), below 1 no time is shown,
                    // otherwise the seconds themselves.
                    int progressLimit = (int) loader.getProgressLimit();
                    if (progressLimit > 60) {
                        left = (int) (progressLimit / 60.0F);
                        debugText.setText(((int) progressValue) + "% completed, " + left + " minutes left");
                    } else if (progressLimit < 1) {
                        debugText.setText(((int) progressValue) + "% completed ");
                    } else {
                        debugText.setText(((int) (progressValue)) + "% completed, " + progressLimit + " seconds left");
                    }

                }
            }

        } catch (Exception e) {
            // The exception is printed and swallowed, so a failure in one tick does not propagate
            // out of the UI-thread runnable.
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        statusLabel = findViewById(R.id.statusLabel);
        progressBar = findViewById(R.id.loadingProgress);
        progressBar.getProgressDrawable().setColorFilter(0xFF444444, android.graphics.PorterDuff.Mode.MULTIPLY);
        debugText = findViewById(R.id.debugText);

        // The Timer runs its task on a background thread, so each tick is posted with
        // runOnUiThread before any view is touched; the first tick is immediate, then one every 20
        // ms.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshProgress();
                    }
                });
            }
        }, 0, 20);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_loading, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling so no further ticks are posted for this destroyed activity.
        timer.cancel();
        if (loader != null && loader.isRunning()) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!isFinishing() && loader != null && loader.isRunning()) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TanpuraApp app = (TanpuraApp) getApplication();
        // An already loaded engine means loading is skipped: the audio thread is started if it is
        // not running and the main screen opens at once.
        if (app.loadComplete && app.engineWrapper != null) {
            if (!app.engineRunning) {
                app.startAudioThread();
            }
            startActivity(new Intent(LoadingActivity.this, UIMain.class));
            finish();
        } else if (checkOnResume) {

            // Check for errors
            if (app.loadComplete || loader != null && !loader.isReady() && loader.missingFiles.size() == 0) {
                app.loadComplete = true;

                Log.d("LOAD", "COMPLETED.");

                startActivity(new Intent(LoadingActivity.this, UIMain.class));
                finish();
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(
                        LoadingActivity.this).create();
                alertDialog.setTitle("Error");
                StringBuilder sb = new StringBuilder();
                for (String s : loader.missingFiles)
                    sb.append(s).append("\t");
                alertDialog.setMessage("Missing files:" + sb.toString());
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        } else if (!loader.isRunning()) {
            loader.startLoading();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
