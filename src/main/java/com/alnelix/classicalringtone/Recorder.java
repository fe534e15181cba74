/*
 * An activity that records audio, plays it back and saves it as a ringtone, alarm, notification,
 * music clip or contact ringtone. onResume checks the record permission, and the record button
 * starts an AudioCapture on a background thread. Its progress listener updates the timer text and
 * returns the recording flag, so the stop, discard and onDestroy handlers end capture by clearing
 * that flag. After a capture, Done opens SaveAudioDialog, whose reply Message reaches saveHandler.
 * That handler writes the WAV, registers it with MediaStore and either sets a default sound or
 * starts a contact pick, which onActivityResult completes using savedUri. Each result dialog
 * finishes the activity when OK is pressed.
 */
package com.alnelix.classicalringtone;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alnelix.classical_ringtone.R;
import com.alnelix.classicalringtone.audio.AudioCapture;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Recorder.java
 *
 *
 * Audio recorder screen: records audio and plays it back.
 */
public class Recorder extends androidx.appcompat.app.AppCompatActivity{

  /**
   * The intent's action_type extra, "record" when MainActivity starts this screen.
   */
  static String audioSource;

  /**
   * A suffix for names made from a source file: the save time.
   */
  static String getFileNameSuffix() {
    // Formats the current time down to the second, with an underscore between the date and time
    // parts. Locale.US keeps the digits ASCII.
    return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
  }

  // Indexed by SaveAudioDialog's arg1 codes: 0 sound clip, 1 alarm, 2 notification, 3 default
  // ringtone, 4 contact.
  private static final String[] SAVE_FOLDERS = {Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_ALARMS,
          Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_RINGTONES};
  /**
   * The arrays run in parallel with SAVE_FOLDERS, so the same use index picks the folder, the
   * MediaStore flag and the ringtone type. Uses 3 and 4 both go to the ringtones folder.
   */
  private static final String[] SAVE_FLAGS = {MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.IS_ALARM,
          MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE};
  /**
   * A 0 means no system default is set: the clip (0) is only stored, and the contact case (4) sets
   * a per-contact ringtone instead.
   */
  private static final int[] RINGTONE_TYPES = {0, RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION,
          RingtoneManager.TYPE_RINGTONE, 0};
  /**
   * The request code that onActivityResult matches for the contact pick.
   */
  private static final int PICK_CONTACT = 100;
  /**
   * Set by saveRecording and read by onActivityResult, so it must hold the new row's URI before
   * the contact pick returns.
   */
  private Uri savedUri;

  // Receives SaveAudioDialog's Message: arg1 is the use, obj the name typed.
  private final Handler saveHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      // Runs on the main looper, so saving and its dialogs happen on the UI thread.
      saveRecording(msg.obj.toString(), msg.arg1);
      return true;
    }
  });

  
  private void checkAudioPermission() {
    // Below API 23 the permission is granted at install, so it is treated as present.
    final boolean recordPermissionMissing = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
    if (recordPermissionMissing) {
      hasPermission = false;
    }
    else {
      hasPermission = true;
    }    
  }

  private void joinQuietly(Thread t)
  {
    // Waits with no timeout, and an interrupt is swallowed, so the caller blocks until the thread
    // ends.
    if (t != null && t.isAlive()) {
      try {
        t.join();
      } catch (InterruptedException e) {}
    }
  }

  private long nowMillis() {
    // A monotonic clock in milliseconds, meaningful only as differences between two readings.
    return System.nanoTime() / 1000000L;
  }
  private String stackTraceOf(Exception ex) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    ex.printStackTrace(pw);
    return sw.toString();
  }

  /**
   * Started by startRecording and joined in onDestroy.
   */
  private Thread recordThread = null;
  private Thread pendingThread = null;
  private Thread finishThread = null;

  private boolean hasPermission = false;

  private AudioCapture capture;
  /**
   * Written on the capture thread and read by the UI runnable that formats the timer.
   */
  private double elapsedSeconds;
  private long startTime;
  /**
   * The capture keeps going while this is true, because the progress listener returns it. The
   * stop, discard and onDestroy handlers clear it from the UI thread.
   */
  private boolean recording;
  /**
   * Set by discard, and checked by Done and after the capture ends, so a discarded take is never
   * offered for saving.
   */
  private boolean cancelled;
  private String errorMessage;
  private PcmPlayer player;
  private boolean ready;
  private TextView timerText;
  private Runnable timerTicker = new Runnable() {
    @Override
    public void run() {
      // Only reposts itself every 100 ms, until onDestroy removes it; it does nothing else.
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
    audioSource = getIntent().getStringExtra("action_type");

    capture = null;
    ready = false;

    // Created on the UI thread in onCreate, so runnables that the capture thread posts here run on
    // the UI thread.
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
        // An old player is stopped and released before a new take, since the capture thread builds
        // a fresh player for each recording.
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
        // Only clears the flag; the capture thread sees it the next time it reports progress.
        recording = false;
      }
    });

    playButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View sender) {
        // No player exists before a recording has finished.
        if (player == null) {
          return;
        }
        player.stop();
        player.play();
      }
    });

    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only a finished recording that was not discarded is offered for saving.
        if (capture == null || recording || cancelled) {
          return;
        }
        // The file_name extra is the default name in the dialog, and "Recording" is used when it
        // is absent or empty.
        String fileName = getIntent().getStringExtra("file_name");
        if (fileName == null || fileName.isEmpty()) {
          fileName = "Recording";
        }
        // The Message targets saveHandler; the dialog fills arg1 with the use and obj with the
        // name.
        new SaveAudioDialog(Recorder.this, getResources(), fileName, Message.obtain(saveHandler)).show();
      }
    });

    discardButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        recording = false;
        cancelled = true;
      }
    });

  }
  
  private void startRecording() {// Start recording on a background thread and update the timer text.
    // Clears the paths of any earlier save so a new take starts without them.
    outputFile = null;
    filePath = null;
    sourcePath = null;

    // startTime is reused as the time of the last timer update, so the first update waits for the
    // throttle.
    startTime = nowMillis();
    recording = true;
    cancelled = false;

    timerText = findViewById(R.id.txt_timer);
    final AudioCapture.CaptureProgressListener listener = new AudioCapture.CaptureProgressListener() {
      @Override
      public boolean reportProgress(double elapsed) {
        final long now = nowMillis();
        // Throttles timer updates to those more than 5 ms after the last one; every report still
        // returns the recording flag.
        if (now - startTime > 5 ) {
          elapsedSeconds = elapsed;
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // For an elapsed time of 63.2 s, minutes is 1 and seconds is 3.2, which prints as
              // "1:03.20" because %05.2f pads to five characters.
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
          // Runs off the UI thread. The capture and player fields are assigned here and later read
          // by UI handlers.
          capture = AudioCapture.record(listener);
          Log.i("recorder","mRecordAudioThread in try 2");
          if (capture == null) {
            final Runnable runnable = new Runnable() {
              @Override
              public void run() {
                // A bare Exception is passed only so the dialog takes its failure path and logs a
                // trace.
                showResultDialog(new Exception(), getResources().getText(R.string.record_error));
              }
            };
            handler.post(runnable);
            Log.i("recorder","mRecordAudioThread in try 3");
            return;
          }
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
        // A discarded take only logs; the capture and player are still kept.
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
  
  /**
   * Saves the capture as <name>.wav in the public folder of the use, adds it to MediaStore, and
   * sets it as the default sound of that use, or hands it to the contact that the user picks.
   */
  private void saveRecording(String name, int use) {
    try {
      // The use must be 0 to 4; the array lookup then picks the public folder, which is created if
      // it is missing.
      File folder = Environment.getExternalStoragePublicDirectory(SAVE_FOLDERS[use]);
      folder.mkdirs();
      outputFile = new File(folder, name + ".wav");
      filePath = outputFile.getAbsolutePath();
      capture.writeWav(outputFile);
      ContentValues values = new ContentValues();
      // The absolute file path in DATA ties the MediaStore row to the written file.
      values.put(MediaStore.MediaColumns.DATA, filePath);
      values.put(MediaStore.MediaColumns.TITLE, name);
      values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
      values.put(MediaStore.MediaColumns.SIZE, outputFile.length());
      values.put(SAVE_FLAGS[use], true);
      // getContentUriForPath picks the MediaStore table that matches the file's location.
      savedUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(filePath), values);
      if (savedUri == null) {
        // A null insert becomes an IOException so that it shows the same failure dialog as a write
        // error.
        throw new IOException("MediaStore did not take " + filePath);
      }
    } catch (IOException e) {
      showResultDialog(e, getResources().getText(R.string.failInfo));
      return;
    }
    // For the contact use, saving stops here, and the result dialog comes from onActivityResult
    // after the pick.
    if (use == 4) {
      Intent intent = new Intent(Intent.ACTION_PICK);
      intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
      startActivityForResult(intent, PICK_CONTACT);
      return;
    }
    if (RINGTONE_TYPES[use] != 0) {
      // Only alarm, notification and ringtone uses reach this call, with the savedUri just
      // inserted.
      RingtoneManager.setActualDefaultRingtoneUri(this, RINGTONE_TYPES[use], savedUri);
    }
    showResultDialog(null, getResources().getText(R.string.successfulInfo));
  }

  /**
   * A picked phone row: its contact gets the saved recording as CUSTOM_RINGTONE.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Other request codes and a cancelled pick are ignored, leaving the activity open with no
    // dialog.
    if (requestCode != PICK_CONTACT || resultCode != RESULT_OK) {
      return;
    }
    boolean updated = false;
    // Reads the contact id from the picked phone row.
    Cursor cursor = getContentResolver().query(data.getData(),
            new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID}, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, savedUri.toString());
        // Builds the contact URI by appending that id to the contacts table URI.
        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, cursor.getString(0));
        // Counts as success only when at least one contact row changed.
        updated = getContentResolver().update(contactUri, values, null, null) > 0;
      }
      cursor.close();
    }
    if (updated) {
      showResultDialog(null, getResources().getText(R.string.successfulInfo));
    } else {
      // Reached when the cursor is null or empty, or when no row was updated.
      showResultDialog(new Exception("contact not updated"), getResources().getText(R.string.failInfo));
    }
  }

  private void showResultDialog(Exception exception, CharSequence message) {
    CharSequence title;
    // On failure the result is set to RESULT_CANCELED; success leaves the result untouched.
    if (exception != null) {
      Log.e("3310", "Error: " + message);
      Log.e("3310", stackTraceOf(exception));
      title = getResources().getText(R.string.alert_title_failure);
      setResult(RESULT_CANCELED, new Intent());
    } else {
      Log.v("3310", "Success: " + message);
      title = getResources().getText(R.string.alert_title_success);
    }
    // The dialog can't be cancelled, so OK is the only way out, and it finishes the activity.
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
    // Stops the self-reposting ticker so it no longer runs after destruction.
    handler.removeCallbacks(timerTicker);
    // Cleared before the joins so the capture listener asks AudioCapture to stop when it next
    // reports.
    recording = false;
    joinQuietly(pendingThread);
    joinQuietly(recordThread);
    joinQuietly(finishThread);
    pendingThread = null;
    recordThread = null;
    finishThread = null;

    // The player is released after the joins, because the capture thread may still be assigning it
    // until it ends.
    if (player != null) {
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

    // 999 matches the request made in onResume; a denial leaves hasPermission false.
    if (requestCode == 999 && grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      hasPermission =true;
    }

  }

  // Activity life-cycle
  @Override
  protected void onResume() {
    Log.v("recorder", "Recorder activity onResume");
    // Rechecked on each resume. The record button is made visible here only when the permission is
    // held.
    checkAudioPermission();
    if(!hasPermission){
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 999);
      }
    }
    else{
      setRecordButtonVisible(true);
    }
    super.onResume();
  }
}
