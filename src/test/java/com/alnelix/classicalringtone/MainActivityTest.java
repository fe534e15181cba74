/*
 * Drives MainActivity under Robolectric end to end: each test launches the screen, taps list rows,
 * option-dialog buttons, drawer items or alert buttons, then checks what lands in system settings,
 * the two test providers, toasts, started intents and the ad log. setUp registers one
 * PhoneProvider for media and one for contacts, seeds the contacts one with a phone linked to a
 * raw contact and a contact, runs AsyncTask bodies inline and resets MainActivity's static
 * permission flags. Work posted to the main looper shows its effect only after idle(), so most
 * checks follow one.
 */
package com.alnelix.classicalringtone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alnelix.classical_ringtone.R;
import com.alnelix.classicalringtone.events.AdEvent;
import com.google.android.material.navigation.NavigationView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PhoneProvider media;
    private PhoneProvider contacts;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Running AsyncTask bodies inline where they are executed leaves only main-looper posts
        // for idle() to drain.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        media = PhoneProvider.register(MediaStore.AUTHORITY);
        // Phone 1 points at raw contact 7, which points at contact 3; the assignment tests read
        // contact 3's CUSTOM_RINGTONE back after picking phone 1.
        contacts = PhoneProvider.register(ContactsContract.AUTHORITY)
                .row("data/phones/1", ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 7)
                .row("raw_contacts/7", "contact_id", 3)
                .row("contacts/3", ContactsContract.Contacts.CUSTOM_RINGTONE, "");
        // These flags are static, so without this reset a value set while one test runs would
        // carry into the next.
        MainActivity.storagePermission = false;
        MainActivity.canSetRingtone = false;
        MainActivity.contactsPermission = false;
    }

    @After
    public void tearDown() {
        // A test that has already destroyed its screen sets controller to null, so the screen is
        // not driven through destroy a second time.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void launch() {
        // setup() takes the activity through create, start, resume and visible, so the list is
        // laid out and its rows can be read straight away.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        ListView list = activity.findViewById(R.id.ringtoneList);
        // getChildAt counts visible children, so a position here matches a list position only
        // while the list is scrolled to the top.
        return list.getChildAt(position);
    }

    private void tapOption(int row, int button) {
        // The dialog field is read only after the row tap, since that tap is what shows it; idle()
        // then lets work posted by the button run.
        row(row).performClick();
        activity.conextMenuDialog.findViewById(button).performClick();
        idle();
    }

    /**
     * The tests switch this app op between MODE_ERRORED and MODE_ALLOWED to control whether the
     * activity may change system sounds.
     */
    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getOpPackageName(), mode);
    }

    private List<String> adLog() {
        List<String> lines = new ArrayList<>();
        // The ad code's log lines under this tag are the only record of ad calls the tests read;
        // ShadowLog keeps them until it is reset.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Yodo1Mas")) {
            lines.add(item.msg);
        }
        return lines;
    }

    private Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next one,
        // and null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchListsTheBundledRingtonesOrReportsAMissingCard() {
        launch();
        // Row i must show the i-th entry of the title array, in order.
        String[] titles = app.getResources().getStringArray(R.array.arr_ringtone_title_list);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.txtRingtoneName)).getText().toString());
        }

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The second activity is not kept in controller, so tearDown closes only the first; it
        // needs to run only until its storage check shows the no_sdcard alert.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_sdcard), shadowOf(error).getMessage().toString());
    }

    private boolean showsStop(int position) {
        ImageButton control = row(position).findViewById(R.id.btnPlayPreview);
        // The shadow drawable keeps the resource id it was loaded from, which tells ic_stop apart
        // from ic_play without comparing bitmaps.
        return shadowOf(control.getDrawable()).getCreatedFromResId() == R.drawable.ic_stop;
    }

    @Test
    public void previewPlaysStopsSwitchesAndClearsAtTheEnd() {
        launch();
        DataSource[] sources = new DataSource[2];
        int[] raw = {R.raw.fur_elise, R.raw.canon_in_d};
        for (int i = 0; i < 2; i++) {
            // Each bundled raw clip is registered with a 1500 ms duration and no preparation
            // delay, so the shadow player can prepare it and ends it 1.5 s after it starts.
            sources[i] = DataSource.toDataSource(activity, Uri.parse("android.resource://" + activity.getPackageName() + "/" + raw[i]));
            ShadowMediaPlayer.addMediaInfo(sources[i], new ShadowMediaPlayer.MediaInfo(1500, 0));
        }
        row(0).findViewById(R.id.btnPlayPreview).performClick();
        idle();
        assertTrue(activity.mp.isPlaying());
        assertEquals(sources[0], shadowOf(activity.mp).getDataSource());
        assertTrue(showsStop(0));

        // A second tap on the playing row must stop it and put the play icon back.
        row(0).findViewById(R.id.btnPlayPreview).performClick();
        idle();
        assertFalse(activity.mp.isPlaying());
        assertFalse(showsStop(0));

        // Starting row 0 and then row 1 before idling checks that the newer preview replaces the
        // older one and that only row 1 shows stop.
        row(0).findViewById(R.id.btnPlayPreview).performClick();
        row(1).findViewById(R.id.btnPlayPreview).performClick();
        idle();
        assertEquals(sources[1], shadowOf(activity.mp).getDataSource());
        assertFalse(showsStop(0));
        assertTrue(showsStop(1));

        // Two seconds pass the 1500 ms end, so completion must stop the player and clear the stop
        // icon, and a later tap must still start playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(activity.mp.isPlaying());
        assertFalse(showsStop(1));

        row(1).findViewById(R.id.btnPlayPreview).performClick();
        idle();
        assertTrue(activity.mp.isPlaying());
    }

    @Test
    public void tappingARowOpensItsOptions() {
        launch();
        row(2).performClick();
        assertTrue(activity.conextMenuDialog.isShowing());
        TextView title = activity.conextMenuDialog.findViewById(R.id.txtDialogTitle);
        // Row 2 is the third bundled title; the dialog shows it in quotes followed by a space.
        assertEquals("\"Eine kleine Nachtmusik\" ", title.getText().toString());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm() {
        launch();
        int[] buttons = {R.id.btnSetRingtone, R.id.btnSetNotification, R.id.btnSetAlarm};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] files = app.getResources().getStringArray(R.array.arr_ringtone_filename_list);
        // Rows 0 to 2 go to ringtone, notification and alarm in turn; each must copy its file into
        // the public Ringtones folder, insert a media row with that path flagged as a ringtone,
        // and store that row's uri in the matching setting.
        for (int i = 0; i < 3; i++) {
            tapOption(i, buttons[i]);
            File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), files[i]);
            assertTrue(copy.length() > 1000);
            Uri set = Uri.parse(Settings.System.getString(app.getContentResolver(), settings[i]));
            // The setting's uri path, minus its leading slash, is the key under which
            // PhoneProvider filed the inserted row.
            ContentValues entry = media.rows.get(set.getPath().substring(1));
            assertEquals(copy.getAbsolutePath(), entry.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("1", entry.getAsString(MediaStore.Audio.Media.IS_RINGTONE));
            assertEquals(app.getString(R.string.successfulInfo), ShadowToast.getTextOfLatestToast());
        }
        // The interstitial is not shown at once after a save, but only once the main looper has
        // advanced three seconds.
        assertFalse(adLog().contains("interstitial show"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(adLog().contains("interstitial show"));
    }

    @Test
    public void aRefusedInsertShowsTheFailure() {
        // With inserts throwing, setting a ringtone must show failInfo and leave RINGTONE unset.
        media.refuseInserts = true;
        launch();
        tapOption(0, R.id.btnSetRingtone);
        assertEquals(app.getString(R.string.failInfo), ShadowToast.getTextOfLatestToast());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void aSaveThatEndsAfterTheScreenClosesStillReports() {
        shadowOf(app).grantPermissions(CONTACTS);
        launch();
        // First case: a ringtone save started just before the screen is destroyed must still end
        // in the success toast once the looper drains.
        row(0).performClick();
        activity.conextMenuDialog.findViewById(R.id.btnSetRingtone).performClick();
        controller.pause().stop().destroy();
        idle();
        assertEquals(app.getString(R.string.successfulInfo), ShadowToast.getTextOfLatestToast());

        launch();
        // Second case: a contact pick result that arrives just before destroy must still lead to a
        // successful assignment.
        tapOption(0, R.id.btnAssignToContact);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        controller.pause().stop().destroy();
        // Cleared so tearDown does not drive the already destroyed screen through destroy again.
        controller = null;
        // Resetting toasts makes the check below see only the assignment's toast, not the one left
        // from the first save.
        ShadowToast.reset();
        idle();
        assertEquals(app.getString(R.string.successfulInfo), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Assigning a ringtone to a contact needs both contacts permissions, requested together in
     * this order.
     */
    private static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    @Test
    public void assignToContactAsksForContactsThenWritesThePickedContact() {
        launch();
        tapOption(0, R.id.btnAssignToContact);
        // With neither permission granted, the tap must request both rather than open the picker.
        assertArrayEquals(CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(CONTACTS);
        // The grant is delivered by hand because no permission prompt is shown here; it must lead
        // straight to a pick of phone numbers.
        activity.onRequestPermissionsResult(1001, CONTACTS, new int[]{0, 0});
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());

        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        idle();
        // Phone 1 resolves through raw contact 7 to contact 3, so contact 3's CUSTOM_RINGTONE must
        // point at the media row inserted for fur_elise.mp3.
        Uri ringtone = Uri.parse(contacts.rows.get("contacts/3").getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
        assertTrue(media.rows.get(ringtone.getPath().substring(1)).getAsString(MediaStore.MediaColumns.DATA).endsWith("/media/ringtone/fur_elise.mp3"));
        assertEquals(app.getString(R.string.successfulInfo), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactsNeedBothPermissionsAndADenialShowsTheSnackbar() {
        // Holding only READ_CONTACTS is not enough: the tap still requests, and a result that
        // denies the second permission must show the reminder snackbar.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        launch();
        tapOption(0, R.id.btnAssignToContact);
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        activity.onRequestPermissionsResult(1001, CONTACTS, new int[]{0, -1});
        idle();
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.snackbar_read_contact_permission_remind), snackbar.getText().toString());

        // Once both are granted, the same tap must go straight to the picker.
        shadowOf(app).grantPermissions(CONTACTS);
        controller.pause().resume();
        tapOption(0, R.id.btnAssignToContact);
        assertEquals(Intent.ACTION_PICK, nextStarted().getAction());
    }

    private void savedAction(String action) {
        // Writes what MainActivity reads back on resume, the action code and the row as strings;
        // commit makes the write land before the resume runs.
        app.getSharedPreferences("optionSetRingtone", Context.MODE_PRIVATE).edit()
                .putString("lastChoice", action).putString("rowSelected", "1").commit();
    }

    private String setting(String name) {
        return Settings.System.getString(app.getContentResolver(), name);
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToSettingsAndResumeReplaysTheActionOnce() {
        // With write settings refused, launch shows an alert whose positive button opens this
        // app's write-settings page and shows please_turn_on.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals(app.getString(R.string.please_turn_on), ShadowToast.getTextOfLatestToast());

        // Choosing an alarm while still refused goes through the same alert and must leave
        // ALARM_ALERT unset.
        row(1).performClick();
        activity.conextMenuDialog.findViewById(R.id.btnSetAlarm).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(setting(Settings.System.ALARM_ALERT));

        // Once allowed, the next resume must replay the pending alarm choice; clearing the setting
        // and resuming again must not replay it a second time.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        controller.pause().resume();
        idle();
        assertNotNull(setting(Settings.System.ALARM_ALERT));
        Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, null);
        controller.pause().resume();
        idle();
        assertNull(setting(Settings.System.ALARM_ALERT));
    }

    @Test
    public void resumeReplaysEachSavedAction() {
        shadowOf(app).grantPermissions(CONTACTS);
        launch();
        row(1).performClick();
        // Each saved code r, n and a must be replayed on resume into the ringtone, notification
        // and alarm settings in turn.
        String[][] ringtoneActions = {{"r", Settings.System.RINGTONE}, {"n", Settings.System.NOTIFICATION_SOUND}, {"a", Settings.System.ALARM_ALERT}};
        for (String[] action : ringtoneActions) {
            savedAction(action[0]);
            controller.pause().resume();
            idle();
            assertNotNull(action[0], setting(action[1]));
        }
        // Code c must reopen the contact picker on resume.
        savedAction("c");
        controller.pause().resume();
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // start_music_list must open the music list once and leave an empty stored choice, so the
        // further resume starts nothing.
        savedAction("start_music_list");
        controller.pause().resume();
        assertEquals(SelectRingtoneActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("", app.getSharedPreferences("optionSetRingtone", Context.MODE_PRIVATE).getString("lastChoice", null));
        shadowOf(activity).clearNextStartedActivities();
        controller.pause().resume();
        assertNull(nextStarted());
    }

    /**
     * Shared tail of the store page address; the rate and share checks prefix it with a scheme.
     */
    private static final String STORE = "://play.google.com/store/apps/details?id=com.example.classical_ringtone";

    /** Lets the drawer's slide end: Robolectric draws no frames, so the scroll is stepped by hand. */
    private static DrawerLayout settled(DrawerLayout drawer) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        idle();
        return drawer;
    }

    @Test
    public void drawerRatesAndSharesThenCloses() {
        launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Opened without animation, so the menu actions below start from a fully open drawer.
        drawer.openDrawer(GravityCompat.START, false);
        // With activity checks off, rate starts its first store intent directly, and the drawer
        // must close afterwards.
        nav.getMenu().performIdentifierAction(R.id.nav_rate_us, 0);
        assertEquals("market://details?id=com.example.classical_ringtone", nextStarted().getDataString());
        assertFalse(settled(drawer).isDrawerOpen(GravityCompat.START));

        // With checks on and only the http page resolvable, the first intent cannot be started, so
        // rate must fall back to the http page.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http" + STORE));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        nav.getMenu().performIdentifierAction(R.id.nav_rate_us, 0);
        assertEquals("http" + STORE, nextStarted().getDataString());

        shadowOf(app).checkActivities(false);
        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        // Share wraps a text intent in a chooser, so the text is read from the chooser's
        // EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Listen to classical ringtones: https" + STORE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recordFromTheDrawerAsksForTheMicrophoneThenStartsTheRecorder() {
        launch();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_music_list, 0);
        assertEquals(SelectRingtoneActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Recording needs RECORD_AUDIO; after the grant, the next resume must start Recorder with
        // action_type record and an empty file_name.
        nav.getMenu().performIdentifierAction(R.id.nav_record, 0);
        String[] microphone = {Manifest.permission.RECORD_AUDIO};
        assertArrayEquals(microphone, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(microphone);
        activity.onRequestPermissionsResult(999, microphone, new int[]{0});
        shadowOf(activity).clearNextStartedActivities();
        controller.pause().resume();
        Intent recorder = nextStarted();
        assertEquals(Recorder.class.getName(), recorder.getComponent().getClassName());
        assertEquals("record", recorder.getStringExtra("action_type"));
        assertEquals("", recorder.getStringExtra("file_name"));
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeExit() {
        launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back first closes an open drawer without showing the quit dialog; the next back shows
        // it, cancel hides it, and the promote button opens another app's store page.
        activity.onBackPressed();
        assertFalse(settled(drawer).isDrawerOpen(GravityCompat.START));
        assertFalse(activity.quitDialog.isShowing());

        activity.onBackPressed();
        assertTrue(activity.quitDialog.isShowing());
        activity.quitDialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(activity.quitDialog.isShowing());

        activity.onBackPressed();
        activity.quitDialog.findViewById(R.id.appPromoteBtn).performClick();
        assertEquals("market://details?id=com.example.promotedgame", nextStarted().getDataString());
    }

    @Test
    public void adsFollowTheStoredAgeAndAnAdEventShowsTheInterstitial() {
        launch();
        // With no stored age, the log must show COPPA off, GDPR off, CCPA on and both loads, but
        // no interstitial show until an AdEvent is posted.
        assertTrue(adLog().containsAll(List.of("COPPA=false", "GDPR=false", "CCPA=true", "banner load", "interstitial load")));
        assertFalse(adLog().contains("interstitial show"));
        EventBus.getDefault().post(new AdEvent(AdEvent.AdEventKind.SHOW_INTERSTITIAL_ADS));
        idle();
        assertTrue(adLog().contains("interstitial show"));

        controller.pause().stop().destroy();
        // Storing an age of 13 before relaunch must turn COPPA and GDPR on; resetting the log
        // keeps earlier lines from satisfying the check.
        app.getSharedPreferences("com.alnelix.classicalringtone", Context.MODE_PRIVATE).edit().putInt("userYearOld", 13).commit();
        ShadowLog.reset();
        launch();
        assertTrue(adLog().containsAll(List.of("COPPA=true", "GDPR=true", "CCPA=true")));
    }
}
