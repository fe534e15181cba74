/*
 * Robolectric tests that drive the Recorder screen through its buttons, with fake microphone input
 * from ShadowAudioRecord and fake content providers. The launch helper builds the activity with
 * the same extras as the real caller, and fills the controller and recorder fields that every
 * other helper and tearDown read. The tests read private fields of Recorder by name through
 * ReflectionHelpers (recordThread, capture, player, handler, timerTicker), so renaming those
 * fields breaks these tests. Permission must be granted before launch, because the record button's
 * visibility is decided as the screen starts.
 */
package com.alnelix.classicalringtone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alnelix.classical_ringtone.R;
import com.alnelix.classicalringtone.audio.AudioCapture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until launch runs; tearDown skips the shutdown while it is null.
     */
    private ActivityController<Recorder> controller;
    private Recorder recorder;

    /** The phone's microphone: a 440 Hz tone, a little slower than real time. */
    public static final ShadowAudioRecord.AudioRecordSource TONE = new ShadowAudioRecord.AudioRecordSource() {
        // Sample counter kept across reads so the sine wave carries on without a jump; it lives in
        // the one static TONE object, so it is never reset between tests.
        private int t;

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++, t++) {
                // Amplitude 8000 out of 32767 at a 44100 Hz sample rate: at t = 25 the angle is
                // 2π·440·25/44100 ≈ 1.567 rad, so the sample is about 8000.
                data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 44100));
            }
            try {
                // Each read takes at least 10 ms of wall time, so the record thread advances in
                // real time and the on-screen timer has time to reach a second.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared, so the reading
                // thread can still see it.
                Thread.currentThread().interrupt();
            }
            return size;
        }
    };

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test starts with the tone; a test that needs failing reads replaces the source
        // after this runs.
        ShadowAudioRecord.setSource(TONE);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** As MainActivity.startRecorder starts it. */
    private void launch() {
        Intent intent = new Intent(app, Recorder.class).putExtra("was_get_content_intent", false)
                .putExtra("file_name", "").putExtra("action_type", "record");
        // setup() takes the activity through create, start and resume, so its views and timer
        // exist on return.
        controller = Robolectric.buildActivity(Recorder.class, intent).setup();
        recorder = controller.get();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as timer ticks and whatever the record
        // thread posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        recorder.findViewById(id).performClick();
    }

    private String timer() {
        return ((TextView) recorder.findViewById(R.id.txt_timer)).getText().toString();
    }

    /** Waits for the record thread to end, then runs what it posted. */
    private void awaitRecordThread() throws InterruptedException {
        ((Thread) ReflectionHelpers.getField(recorder, "recordThread")).join();
        // The join comes first so that every post from the record thread is queued before idle
        // runs the queue.
        idle();
    }

    /** Records until the timer shows a second or more. */
    private AudioCapture recordASecond() throws InterruptedException {
        click(R.id.btn_record);
        // Polls at most 500 times, 10 ms apart (about 5 s), until the timer text reads 1 to 9
        // seconds; idle on each pass lets the timer update.
        for (int wait = 0; wait < 500 && !timer().matches("0:0[1-9].*"); wait++) {
            Thread.sleep(10);
            idle();
        }
        click(R.id.btn_stop_recording);
        awaitRecordThread();
        // Read only after the record thread has ended, so the field holds this recording's result.
        return ReflectionHelpers.getField(recorder, "capture");
    }

    @Test
    public void recordStopPlayAndRecordAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.btn_record).getVisibility());
        // Pressing play before anything is recorded must not throw; nothing else is checked here.
        click(R.id.btn_play_recorded);
        AudioCapture first = recordASecond();
        // 44100 frames is one second at the 44100 Hz rate that the WAV test also expects.
        assertTrue(first.getFrameCount() >= 44100);
        // The timer reads minutes:seconds.hundredths, for example 0:01.02.
        assertTrue(timer(), timer().matches("0:0[1-9]\\.\\d\\d"));

        click(R.id.btn_play_recorded);
        PcmPlayer player = ReflectionHelpers.getField(recorder, "player");
        assertTrue(player.isPlaying());

        AudioCapture second = recordASecond();
        assertNotSame(first, second);
        // A new recording replaces both the capture and the player, and the old player is not
        // reused.
        assertNotSame(player, ReflectionHelpers.getField(recorder, "player"));
    }

    @Test
    public void aDiscardedRecordingIsNotOfferedForSaving() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        click(R.id.btn_record);
        // Gives the record thread time to start reading before the discard.
        Thread.sleep(50);
        click(R.id.btn_discard_recording);
        awaitRecordThread();
        click(R.id.btn_done_recording);
        // Done opens no save dialog because the discarded recording is gone.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private SaveAudioDialog done() {
        click(R.id.btn_done_recording);
        // The cast is of the newest dialog of any kind, so each call must open a fresh
        // SaveAudioDialog.
        return (SaveAudioDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void doneSavesTheRecordingForEachUse() throws Exception {
        PhoneProvider media = PhoneProvider.register(MediaStore.AUTHORITY);
        // Phone row 1 belongs to contact 3, whose custom ringtone starts empty, so the pick in the
        // last case can be followed to a contact row.
        PhoneProvider contacts = PhoneProvider.register(ContactsContract.AUTHORITY)
                .row("data/phones/1", ContactsContract.CommonDataKinds.Phone.CONTACT_ID, 3)
                .row("contacts/3", ContactsContract.Contacts.CUSTOM_RINGTONE, "");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        recordASecond();
        SaveAudioDialog cancelled = done();
        // The name field is pre-filled with a default clip name.
        assertEquals("Recording Sound clip", ((EditText) cancelled.findViewById(R.id.editTxtFileName)).getText().toString());
        cancelled.findViewById(R.id.btnCancelDlg).performClick();
        idle();
        assertFalse(cancelled.isShowing());
        assertTrue(media.rows.isEmpty());

        SaveAudioDialog unwritable = done();
        ((EditText) unwritable.findViewById(R.id.editTxtFileName)).setText("no/such/folder");
        unwritable.findViewById(R.id.btnSaveAsSoundClip).performClick();
        idle();
        assertEquals(app.getString(R.string.failInfo), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(media.rows.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Five parallel arrays indexed by use: button, target folder, media flag column and system
        // setting; assign-to-contact reuses the ringtone folder and flag but sets no system
        // setting.
        int[] buttons = {R.id.btnSaveAsSoundClip, R.id.btnSetAlarm, R.id.btnSetNotification, R.id.btnSetDefaultRingtone, R.id.btnAssignToContact};
        String[] folders = {Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_RINGTONES};
        String[] flags = {MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE};
        String[] settings = {null, Settings.System.ALARM_ALERT, Settings.System.NOTIFICATION_SOUND, Settings.System.RINGTONE, null};
        for (int use = 0; use < 5; use++) {
            SaveAudioDialog dialog = done();
            ((EditText) dialog.findViewById(R.id.editTxtFileName)).setText("clip" + use);
            dialog.findViewById(buttons[use]).performClick();
            idle();
            File saved = new File(Environment.getExternalStoragePublicDirectory(folders[use]), "clip" + use + ".wav");
            // More than 44 bytes means the file holds samples past the WAV header.
            assertTrue(saved.length() > 44);
            // lastKey gives the greatest path in the sorted row map, which the test takes to be
            // the row this save inserted.
            String path = media.rows.lastKey();
            ContentValues entry = media.rows.get(path);
            assertEquals(saved.getAbsolutePath(), entry.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("1", entry.getAsString(flags[use]));
            if (settings[use] != null) {
                assertEquals("content://media/" + path, Settings.System.getString(app.getContentResolver(), settings[use]));
            }
            if (use == 4) {
                // Assigning to a contact starts a phone picker; the test answers it with phone row
                // 1, which leads to contact 3.
                Intent pick = shadowOf(recorder).getNextStartedActivityForResult().intent;
                assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
                shadowOf(recorder).receiveResult(pick, Activity.RESULT_OK,
                        new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
                assertEquals("content://media/" + path, contacts.rows.get("contacts/3").getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
            }
            AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.successfulInfo), shadowOf(result).getMessage().toString());
            result.dismiss();
        }
        // OK on the last success message finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(recorder.isFinishing());
    }

    @Test
    public void aRecorderThatFailsShowsTheErrorAndOkCloses() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every read throws, so recording fails at its first read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                throw new IllegalStateException("microphone busy");
            }
        });
        launch();
        click(R.id.btn_record);
        // The thread ends after the failure, and idle then shows the error dialog it posted.
        awaitRecordThread();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.record_error), shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(recorder.isFinishing());
    }

    @Test
    public void closingTheScreenStopsItsTimer() {
        launch();
        Handler handler = ReflectionHelpers.getField(recorder, "handler");
        Runnable ticker = ReflectionHelpers.getField(recorder, "timerTicker");
        // The timer is scheduled as soon as the screen starts, before any recording.
        assertTrue(handler.hasCallbacks(ticker));
        controller.pause().stop().destroy();
        assertFalse(handler.hasCallbacks(ticker));
        // Already destroyed here, so clearing it stops tearDown from destroying it a second time.
        controller = null;
    }

    @Test
    public void withoutTheMicrophoneItAsksAndAGrantShowsRecord() {
        launch();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(recorder).getLastRequestedPermission().requestedPermissions);
        // The permission request uses request code 999.
        assertEquals(999, shadowOf(recorder).getLastRequestedPermission().requestCode);
        assertEquals(View.INVISIBLE, recorder.findViewById(R.id.btn_record).getVisibility());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        recorder.onRequestPermissionsResult(999, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        // The record button shows only after the screen passes through resume again.
        controller.pause().resume();
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.btn_record).getVisibility());
    }
}
