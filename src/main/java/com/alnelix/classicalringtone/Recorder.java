package com.alnelix.classicalringtone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alnelix.classical_ringtone.R;
import com.alnelix.classicalringtone.audio.AudioCapture;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Recorder.java
 *
 *
 * Audio recorder screen: records audio and plays it back.
 */
public class Recorder extends androidx.appcompat.app.AppCompatActivity{
  
  private void checkAudioPermission() {
    // Below API 23 this is always false, so hasPermission becomes true without a check.
    final boolean recordPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && androidx.core.content.b_2.a(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED;
    if (recordPermission) {
      hasPermission = false;
    }
    else {
      hasPermission = true;
    }    
  }

  private void joinQuietly(Thread t)
  {
    if (t != null && t.isAlive()) {
      try {
        // Blocks the caller until the thread ends; an interrupt ends the wait early and is not
        // passed on.
        t.join();
      } catch (InterruptedException e) {}
    }
  }

  private long nowMillis() {
    // Monotonic clock, so differences are unaffected by wall-clock changes; only differences are
    // meaningful.
    return System.nanoTime() / 1000000L;
  }
  private String stackTraceOf(Exception ex) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    ex.printStackTrace(pw);
    return sw.toString();
  }

  private Thread recordThread = null;
  private Thread pendingThread = null;
  private Thread finishThread = null;

  private boolean hasPermission = false;

  private AudioCapture capture;
  private double elapsedSeconds;
  private long startTime;
  private boolean recording;
  private boolean cancelled;
  private String errorMessage;
  private PcmPlayer player;
  private boolean ready;
  private TextView timerText;
  private Runnable timerTicker = new Runnable() {
    @Override
    public void run() {
      // Only reposts itself every 100 ms; it does nothing else.
      handler.postDelayed(timerTicker, 100);
    }
  };
  private Handler handler;

  ImageButton recordButton;
  ImageButton stopButton;
  ImageButton playButton;
  Button doneButton, discardButton;

  private void setRecordButtonVisible(boolean val){
    if (val)
      recordButton.setVisibility(View.VISIBLE);
    else
      recordButton.setVisibility(View.INVISIBLE);
  }

  private File outputFile;
  private String filePath;
  private String sourcePath;
  private boolean active;
  private String statusText = "";

  // This is the main function that creates all objects/controls displayed on
  // the screen for user interaction.

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_recorder);

    capture = null;
    ready = false;

    // Bound to the UI thread's looper, so runnables posted from the record thread run on the UI
    // thread.
    handler = new Handler();
    handler.postDelayed(timerTicker, 100);

    playButton = findViewById(R.id.btn_play_recorded);
    recordButton = findViewById(R.id.btn_record);
    stopButton = findViewById(R.id.btn_stop_recording);
    discardButton = findViewById(R.id.btn_discard_recording);
    doneButton =  findViewById(R.id.btn_done_recording);

    recordButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View sender) {
        // Any earlier player is stopped and released before a new recording replaces it.
        if (player != null) {
          if (player.isPlaying() || player.isPaused()) {
            player.stop();
          }
          player.release();
          player = null;
        }

        startRecording();
      }
    });

    stopButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View sender) {
        // Stopping works by clearing this flag, which the progress listener returns on its next
        // report.
        recording = false;
      }
    });

    playButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View sender) {
        player.stop();
        player.play();
      }
    });

    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

      }
    });

    discardButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The record thread reads cancelled only after capture returns.
        recording = false;
        cancelled = true;
      }
    });

  }
  
  private void startRecording() {// Start recording on a background thread and update the timer text.
    outputFile = null;
    filePath = null;
    sourcePath = null;

    // startTime is reused by the listener as the time of the last timer update.
    startTime = nowMillis();
    recording = true;
    cancelled = false;

    timerText = findViewById(R.id.txt_timer);
    final AudioCapture.CaptureProgressListener listener = new AudioCapture.CaptureProgressListener() {
      @Override
      public boolean reportProgress(double elapsed) {
        final long now = nowMillis();
        // Throttles timer updates to at most one per 5 ms, since startTime moves to now after
        // each.
        if (now - startTime > 5 ) {
          elapsedSeconds = elapsed;
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // 65.25 s shows as 1:05.25; %05.2f pads the seconds to five characters.
              int minutes = (int) (elapsedSeconds / 60);
              float seconds = (float) (elapsedSeconds - minutes * 60);
              timerText.setText(String.format("%d:%05.2f", minutes, seconds));
            }
          });
          startTime = now;
        }
        return recording;
      }
    };

    recordThread = new Thread() {
      @Override
      public void run() {
        try {
          Log.i("recorder","mRecordAudioThread in try");
          capture = AudioCapture.record(listener);
          Log.i("recorder","mRecordAudioThread in try 2");
          if (capture == null) {
            final Runnable runnable = new Runnable() {
              @Override
              public void run() {
                showResultDialog(new Exception(), getResources().getText(R.string.record_error));
              }
            };
            // Dialogs are posted to the UI thread because this runs on the record thread.
            handler.post(runnable);
            Log.i("recorder","mRecordAudioThread in try 3");
            return;
          }
          // A player exists only after a successful capture; on error or null the thread returns
          // first.
          player = new PcmPlayer(Recorder.this.capture);
          Log.i("recorder","new SamplePlayer(mSoundFile)");

        } catch (final Exception e) {
          Log.i("recorder","mRecordAudioThread in catch");
          e.printStackTrace();
          errorMessage = e.toString();
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
          });

          final Runnable runnable = new Runnable() {
            @Override
            public void run() {
              showResultDialog(e, getResources().getText(R.string.record_error));
            }
          };

          handler.post(runnable);
          return;
        }
        Log.i("recorder","mAlertDialog.dismiss()");
        if( cancelled ) {
          Log.i("recorder","cancel record");
        } else {
          Log.i("recorder","mCancelRecording = "+ cancelled);
          final Runnable runnable = new Runnable() {
            @Override
            public void run() {
              Log.i("recorder","finishOpeningSoundFile()");
            }
          };

          handler.post(runnable);
        }
      }
    };
    recordThread.start();
  }
  
  private void showResultDialog(Exception exception, CharSequence message) {
    CharSequence title;
    if (exception != null) {
      Log.e("3310", "Error: " + message);
      Log.e("3310", stackTraceOf(exception));
      title = getResources().getText(R.string.alert_title_failure);
      // On failure the caller receives RESULT_CANCELED.
      setResult(RESULT_CANCELED, new Intent());
    } else {
      Log.v("3310", "Success: " + message);
      title = getResources().getText(R.string.alert_title_success);
    }
    // The dialog cannot be dismissed otherwise, so OK is the only way out and always finishes the
    // activity.
    new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(
                    R.string.alert_ok_button,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int whichButton) { finish(); }
                    })
            .setCancelable(false)
            .show();
  }

  @Override
  protected void onDestroy() {
    // called in the UI thread.
    Log.v("3310", "Recorder activity OnDestroy");
    // try to shutdown all threads cleanly
    active = false;
    // Cleared before the joins so the progress listener reports false; the joins then block the UI
    // thread until each thread ends.
    recording = false;
    joinQuietly(pendingThread);
    joinQuietly(recordThread);
    joinQuietly(finishThread);
    pendingThread = null;
    recordThread = null;
    finishThread = null;

    if (player != null) {
      // Stopped only while playing or paused, but released in every case.
      if (player.isPlaying() || player.isPaused()) {
        player.stop();
      }
      player.release();
      player = null;
    }

    super.onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    // 999 matches the code used in onResume; only the first result is checked, as one permission
    // is requested.
    if (requestCode == 999 && grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      hasPermission =true;
    }

  }

  // Activity life-cycle
  @Override
  protected void onResume() {
    Log.v("recorder", "Recorder activity onResume");
    checkAudioPermission();
    if(!hasPermission){
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Activity.requestPermissions exists only from API 23, hence the guard.
        requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 999);
      }
    }
    else{
      // A denial changes nothing here; the check repeats on the next resume.
      setRecordButtonVisible(true);
    }
    super.onResume();
  }
}
