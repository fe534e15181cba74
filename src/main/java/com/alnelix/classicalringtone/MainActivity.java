/*
 * Shows a list of bundled raw audio clips, plays a preview when a row is tapped and, from a
 * per-row dialog, copies the chosen clip to shared storage and makes it the default ringtone,
 * notification or alarm sound, or a picked contact's custom ringtone. Each write runs in an
 * AsyncTask that holds the activity only weakly and reads the static selectedRowItem, so that
 * field must be set before a task starts. Permission and system-settings screens take the user
 * away, so the pending action letter and row id are saved in the "optionSetRingtone" preferences
 * and onResume replays them once the rights are present. A successful write posts an AdEvent on
 * EventBus, which this activity receives between onStart and onStop and turns into an interstitial
 * ad.
 */
package com.alnelix.classicalringtone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.alnelix.classical_ringtone.R;
import com.alnelix.classicalringtone.events.AdEvent;
import com.yodo1.mas.Yodo1Mas;
import com.yodo1.mas.banner.Yodo1MasBannerAdListener;
import com.yodo1.mas.banner.Yodo1MasBannerAdView;
import com.yodo1.mas.error.Yodo1MasError;
import com.yodo1.mas.interstitial.Yodo1MasInterstitialAd;
import com.yodo1.mas.interstitial.Yodo1MasInterstitialAdListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
	// xin quyen recorder
	private static final int REQUEST_PERMISSION_REC = 888;
	/**
	 * Request codes passed to requestPermissions and matched in onRequestPermissionsResult.
	 * REQUEST_PERMISSION_REC asks for recording plus both storage rights, while
	 * REQUEST_PERMISSION_REC_WRITE asks for recording alone.
	 */
	private static final  int REQUEST_PERMISSION_REC_WRITE = 999;
	private static final  int REQUEST_CONTACT_PERMISSION = 1001;
	private static final int REQUEST_STORAGE_PERMISSIONS = 1002;
	/**
	 * Bound to the main looper, so adTickTask runs on the UI thread and may touch the dialogs
	 * directly.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
    // view hien thi danh sach ringtone
	private ListView mListView;
    // ke thua ads
    private Yodo1MasBannerAdView bannerAdView;
    /**
     * Created in onCreate and read by initAds to pick the privacy flags for the ad SDK. It stays
     * null when onCreate stops early on a storage-state error.
     */
    private AppPreferences ageVerifier;
	// thong tin cac dien thoai tren ListView
	List<RingtoneItem> mListRowItems;
	/**
	 * Draws mListRowItems; code below changes a row's selected flag and then calls
	 * notifyDataSetChanged so the list shows which row is playing.
	 */
	private RingtoneListAdapter adapter;
	// Tieu de, ten file ringtone
	String[] rowTitles, rowContent;
	/**
	 * Title view inside the action dialog, reset to the quoted clip name each time
	 * showRingtoneOptions runs.
	 */
	private TextView txtDialogTitle;
	// storagePermission la co quyen
	public static boolean storagePermission = false;
	/**
	 * Static flags recomputed by checkAllPermissions on each onResume; below API level M they are
	 * all set to true without asking. While canSetRingtone is false, the dialog buttons call
	 * checkStoragePermissions instead of writing anything.
	 */
	public static boolean canSetRingtone = false;
	public static boolean contactsPermission = false;
	/**
	 * Per-instance flags; startRecorder needs both of these together with canSetRingtone before it
	 * opens the recorder.
	 */
	private boolean recordAudioPermission = false;
	private boolean writeSettingsPermission = false;
	/**
	 * The row that the background tasks copy and name. It is static so the static task classes can
	 * read it without holding the activity; showRingtoneOptions and playPreview set it, and it
	 * stays null until a row is tapped.
	 */
	private static RingtoneItem selectedRowItem;

    /**
     * Built once in onCreate and shown again as needed; onDestroy dismisses the action and rate
     * dialogs and sets those fields to null.
     */
    androidx.appcompat.app.AlertDialog conextMenuDialog;
    androidx.appcompat.app.AlertDialog quitDialog;
    androidx.appcompat.app.AlertDialog rateusDialog;

    // mediaplayer
	MediaPlayer mp ;
	/**
	 * Starts at -1, which matches no index-based row id, so the first preview resets the player.
	 * It is also saved as rowSelected before the user is sent to a permission or settings screen.
	 */
	private int selectedRowID = -1;
	private View conextMenuDialogView;
	private View quitDialogView;
	/**
	 * Parallel to rowTitles: rowRaw gives each row's raw resource id by index.
	 */
	TypedArray rowIcons, rowRaw;
	/**
	 * Store id placed in the share text and opened by rateApp; previews and copies use
	 * getPackageName() instead.
	 */
	private final static String packageName = "com.example.classical_ringtone";
    // for recorder
    private String pendingAction;

	/**
	 * State for adTickTask: each 100 ms tick adds one to adTickCount, so a count of 30 is about
	 * three seconds of ticks.
	 */
	private int adTickCount = 0;
	private boolean adTickEnabled = false;
	/**
	 * Re-posted by onAdTick, so the ticks form a chain on the main handler.
	 */
	private final Runnable adTickTask = new Runnable() {
		@Override
		public void run() {
			onAdTick();
		}
	};

	/**
	 * Removes any queued tick first, so at most one stays pending, then counts. Once adTickEnabled
	 * is set and the count reaches 30, it ends the chain, resets both fields, shows the
	 * interstitial and cancels the action dialog; otherwise it queues itself again 100 ms later.
	 * While adTickEnabled is false, the count still grows and the tick is re-queued.
	 */
	public void onAdTick() {
		handler.removeCallbacks(adTickTask);
		adTickCount = adTickCount + 1;
		if(adTickEnabled && adTickCount >= 30) {
			handler.removeCallbacks(adTickTask);
			adTickEnabled = false;
			adTickCount = 0;
			showInterstitialAd();
			conextMenuDialog.cancel();
		} else {
			handler.postDelayed(adTickTask, 100);
		}
	}

	/**
	 * Rate, share, the recorder and the music list have actions. Any item closes the drawer and
	 * counts as handled.
	 */
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        //Method to handle item clicks in navigation view

        int id = item.getItemId();

        if (id == R.id.nav_rate_us)
        {
            rateApp();
        }
        else if (id == R.id.nav_share)
        {
            shareApp();
        }
        else if (id == R.id.nav_record)
        {
            // startRecorder may only save a pending action and ask for rights rather than open the
            // recorder.
            startRecorder();
        }
        else if (id == R.id.nav_music_list)
        {
            openRingtoneList();
        }
        //Closing drawer on item click
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

	/**
	 * Builds the toolbar and drawer, then continues only if external storage is mounted
	 * read-write; any other state shows a dialog whose OK button closes the app, and setup stops
	 * there. After that it builds the rows from parallel resource arrays, creates the three
	 * dialogs once, counts the launch, prepares one MediaPlayer reused for every preview, drops
	 * any saved pending action and starts the ads.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);

		navigationView.setNavigationItemSelectedListener(MainActivity.this);

		// The three checks cover read-only media, media shared over USB, and every other state
		// that is not a read-write mount.
		String ext = Environment.getExternalStorageState();
		if (ext.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			showErrorDialog(getResources().getText(R.string.sdcard_readonly));
			// Returning here skips all remaining setup, including the list, dialogs, player and
			// ads.
			return;
		}
		if (ext.equals(Environment.MEDIA_SHARED)) {
			showErrorDialog(getResources().getText(R.string.sdcard_shared));
			return;
		}
		if (!ext.equals(Environment.MEDIA_MOUNTED)) {
			showErrorDialog(getResources().getText(R.string.no_sdcard));
			return;
		}
        // Must exist before initAds runs, because initAds reads the stored age to choose the COPPA
        // and GDPR flags.
        ageVerifier = new AppPreferences(this);
        ageVerifier.setDefaultYearOld(18);

		// registerForActivityResult must be called before the activity is started, which is why it
		// happens in onCreate; a RESULT_OK result sets storagePermission.
		permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(ActivityResult result)
			{
				if (result.getResultCode() == RESULT_OK)
				{
					Log.d("3310", "Storage permission granted");
					storagePermission = true;
				}
			}
		});

	mListRowItems = new ArrayList<>();
    // Ten cua moi dong
    rowTitles = getResources().getStringArray(R.array.arr_ringtone_title_list);
    // ten file moi dong
    rowContent = getResources().getStringArray(R.array.arr_ringtone_filename_list);
    // icon
    rowIcons = getResources().obtainTypedArray(R.array.arr_icon_list);
    // cho nay se la file ringtone
    rowRaw = getResources().obtainTypedArray(R.array.arr_ringtone_resID_list);

    // them ten ,id, vao tung dong cua listView
    for (int i = 0; i < rowTitles.length; i++)
    {
      // Row id equals its array index, so rowContent and rowRaw need at least as many entries as
      // rowTitles. The resource id passed here is later used as a raw resource id through
      // getResourceId().
      RingtoneItem row = new RingtoneItem(rowTitles[i], rowContent[i], i, rowRaw.getResourceId(i,-1), false);
      mListRowItems.add(row);
    }
    // set listview dien thoai cho view
    mListView = findViewById(R.id.ringtoneList);

    // gan list view cho adapter
    adapter = new RingtoneListAdapter(this, R.layout.item, mListRowItems);
    // The list view shows rows through this adapter; later code changes items in mListRowItems and
    // then calls notifyDataSetChanged to redraw them.
    mListView.setAdapter(adapter);

    LayoutInflater inflater = getLayoutInflater();

      // Khai bao la Dialog
      androidx.appcompat.app.AlertDialog.Builder conextMenuDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
      // App title and list items
      FrameLayout frameView = new FrameLayout(this);
      // Kept in a field so showRingtoneOptions can look up the dialog's buttons each time the
      // dialog opens.
      conextMenuDialogView = inflater.inflate(R.layout.context_menu_dialog, null);
      txtDialogTitle = conextMenuDialogView.findViewById(R.id.txtDialogTitle);
      conextMenuDialogBuilder.setView(conextMenuDialogView);

      // Created once and reused; showRingtoneOptions only changes the title and reattaches the
      // button listeners.
      conextMenuDialog = conextMenuDialogBuilder.create();

        ////////////// for quit dialog
        androidx.appcompat.app.AlertDialog.Builder quitDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        // showExitDialog reuses this view and wires its buttons each time the dialog is shown.
        quitDialogView = inflater.inflate(R.layout.exit_dialog, null);
        quitDialogBuilder.setView(quitDialogView);
        quitDialog = quitDialogBuilder.create();

    // for rated Dialog

    androidx.appcompat.app.AlertDialog.Builder rateusDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
    View rateDialogView = inflater.inflate(R.layout.rate_us_dialog, null);
    rateusDialogBuilder.setView(rateDialogView);
    rateusDialog = rateusDialogBuilder.create();

    // Adds one to the launch counter; getOpenAppCount reads it back for logging in showExitDialog.
    incrementOpenAppCount();
    // init sound playser
    mp = new MediaPlayer();

    // code nay xu ly su kien khi play xong audio thi bo chon
    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    {
      @Override
      public void onCompletion(MediaPlayer mp)
      {
        Log.d("3310_RINGTONE", " PLayer is completed");
        // When a preview ends, no row stays marked as playing, and reset() returns the player to
        // idle so the same row can play again.
        mp.reset();
        for (int j = 0; j < mListRowItems.size(); j++)
        {
          mListRowItems.get(j).setSelected(false);
        }
          adapter.notifyDataSetChanged();
      }
    });

    // Runs on every fresh creation, so a pending action saved by an earlier instance is dropped
    // rather than replayed by the first onResume.
    clearPreferences();
    // init ads
    initAds();
	}
    //
	private void incrementOpenAppCount() {
		// Reads the stored launch count, using 0 if absent, adds one and saves it with apply(),
		// which writes in the background; a stored 4 becomes 5.
		int openedAppCount = getSharedPreferences("classicRingtoneData",MODE_PRIVATE).getInt("openAppCount",0);
		openedAppCount++;
		SharedPreferences.Editor editor = getSharedPreferences("classicRingtoneData", MODE_PRIVATE).edit();
		editor.putInt("openAppCount", openedAppCount);
		editor.apply();
	}


	/**
	 * Recomputes the permission flags on each onResume. On M and above it records RECORD_AUDIO,
	 * then stops and shows the write-settings dialog if the app may not change system settings,
	 * leaving the storage and contact flags as they were. Otherwise it sets storagePermission and
	 * canSetRingtone from the storage check, requesting storage access if it is missing, and then
	 * sets contactsPermission.
	 */
	private void checkAllPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Log.d("3310_RINGTONE", "checkAllPermissionWhenStartActivity()");
			final int record = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
			if (record != PackageManager.PERMISSION_GRANTED) {
				recordAudioPermission = false;
			} else {
				recordAudioPermission = true;
			}
			// Settings.System.canWrite is the right that
			// RingtoneManager.setActualDefaultRingtoneUri needs; without it nothing further is
			// checked on this pass.
			if (!Settings.System.canWrite(getApplicationContext())) {
				this.showWriteSettingsDialog();
				return;
			}
			writeSettingsPermission = true;

			// check storage permission
			if (hasStoragePermissions()) {
				storagePermission = true;
				Log.d("3310_RINGTONE", " Storage permission is Granted");
				// canSetRingtone becomes true only when storage access and the write-settings
				// right are both present.
				if (Settings.System.canWrite(MainActivity.this)) {
					canSetRingtone = true;
					Log.d("3310_RINGTONE", " canSetRingtone = true");
				}
			} else {
				canSetRingtone = false;
				storagePermission = false;
				this.requestStoragePermission();
			}

			// check contact permission
			contactsPermission = false;
			// checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so the
			// sum equals PERMISSION_GRANTED only when both are granted; for example 0 + -1 = -1
			// fails.
			if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_CONTACTS)
					+ ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
				contactsPermission = true;
			} else {
				contactsPermission = false;
			}
		} else {
			canSetRingtone = true;
			contactsPermission = true;
			recordAudioPermission = true;
			storagePermission = true;
		}
	}

	/**
	 * Sets writeSettingsPermission when the system-settings right is held, and always below M.
	 * Otherwise it opens the explanation dialog and leaves the flag as it was.
	 */
	public void checkWriteSettingPermission2() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(getApplicationContext())) {
				writeSettingsPermission = true;
			} else {
				showWriteSettingsDialog();
			}
		} else {
			writeSettingsPermission = true;
		}
		Log.d("3310_RINGTONE", "checkWriteSettingPermission() = " + writeSettingsPermission);
	}

    /**
     * Asks for what startRecorder lacks. With neither recording nor canSetRingtone it requests
     * recording plus both storage rights; with only recording missing it requests recording alone.
     * Both branches return at once, and the answer arrives in onRequestPermissionsResult. If
     * recording is already held, or the device is below M, it checks the write-settings right and,
     * if that is missing, marks start_recorder as pending before showing the settings dialog.
     */
    private void requestRecorderPermissions()
    {
        if (!recordAudioPermission && !canSetRingtone)
        {
            Log.e("recorder", "step 0");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_REC);
                return;
            }

        } else if (!recordAudioPermission && canSetRingtone)
        {
            Log.e("recorder new", "step 1");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_REC_WRITE);
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this))
        {
            pendingAction = "start_recorder";
            // Row 0 is saved as rowSelected by openWriteSettings, because onResume replays an
            // action only when rowSelected is non-empty.
            selectedRowID = 0;
            showWriteSettingsDialog();
        }
    }

		// code xin quyen storage runtime
	private void checkStoragePermissions()
	{
		// Used when a dialog button finds canSetRingtone false. With storage access it moves on to
		// the write-settings check. Without it, it shows a persistent Snackbar whose button asks
		// again if the system says a rationale is due; otherwise it asks directly.
		Log.d("3310_RINGTONE", "checkStoragePermissionsForSetRingtone_v2()");
		Log.d("3310_RINGTONE", "isReadWriteStoragePermissionGranted() = " + hasStoragePermissions());
		if (hasStoragePermissions())
		{
			storagePermission = true;
			// da co quyen storage
			// kiem tra quyen he thong de thiet lap ringtone
			checkWriteSettingPermission2();

		}
		else
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Provide an additional rationale to the user. This would happen if the user denied the
				// previous request to access the Storage of the device.
				// Display a SnackBar with an explanation and a button to trigger the request.
				Log.d("3310_RINGTONE", "Snackbar.make(MainActivity...)  ");
				Snackbar.make(findViewById(android.R.id.content), R.string.snackbar_storage_permission_remind, Snackbar.LENGTH_INDEFINITE).setAction(R.string.snackbar_storage_permission_btn, new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						requestStoragePermission();
					}
				}).show();
			}
			else
			{
				// cap quyen lan dau tien
				requestStoragePermission();
			}
		}
	}

	/**
	 * Asks for both contact rights together. The answer returns under REQUEST_CONTACT_PERMISSION,
	 * where a grant opens the contact picker. Below M nothing is asked.
	 */
	private void requestContactsPermission()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, REQUEST_CONTACT_PERMISSION);
		}
	}

	/**
	 * From R on this only logs, since hasStoragePermissions already reports true there. Below R it
	 * asks for read and write external storage under REQUEST_STORAGE_PERMISSIONS.
	 */
	private void requestStoragePermission()
	{
		Log.d("3310_RINGTONE", "requestReadWriteStoragePermission()");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			Log.d("3310_RINGTONE", "requestReadWriteStoragePermission() => (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ");
		}
		else
		{
			// bat dau xin quyen
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSIONS);
		}
	}

	/**
	 * Non-cancelable, so OK is the only way out; it calls finishAffinity, which finishes this
	 * activity and those below it in the task with the same affinity.
	 */
	private void showErrorDialog(CharSequence message) {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getText(R.string.alert_title_failure))
				.setMessage(message)
				.setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finishAffinity();
					}
				})
				.setCancelable(false)
				.show();
	}

	/**
	 * Opens SelectRingtoneActivity when storage access is known. Otherwise it saves
	 * start_music_list with row 0, so onResume clears that record and calls back here once
	 * storagePermission is true. It does not request any permission itself.
	 */
	private void openRingtoneList() {
		if(storagePermission)
		{
            Intent intent = new Intent(MainActivity.this,SelectRingtoneActivity.class);
            startActivity(intent);
		}else
		{
            savePreference("lastChoice","start_music_list");
            savePreference("rowSelected", String.valueOf(0));
		}
	}

	// ham bat su kien set q ringtone
	// method start select vi tri da roi vao
	public void showRingtoneOptions(RingtoneItem rowItem)
	{
        // Opening the options stops a running preview and unmarks every row, so the list does not
        // show a playing row behind the dialog.
        if(mp != null && mp.isPlaying() )
        {
            mp.stop();
            mp.reset();
            for (int j = 0; j < mListRowItems.size(); j++)
            {
                mListRowItems.get(j).setSelected(false);
            }
            adapter.notifyDataSetChanged();
        }
        // thiet lp tieu de cua dialog bang ten ringtone
        String titleToSet = "\"" + rowItem.getName() + "\" ";
        // The title is the clip name in double quotes followed by a space.
        txtDialogTitle.setText(titleToSet);
        // show dialog
        conextMenuDialog.show();
        // update select row

        MainActivity.selectedRowItem = rowItem;
        // The buttons and the background tasks read these two fields when a button is tapped, not
        // when the dialog opens.
        selectedRowID = rowItem.getId();

        // Set ringtone
        Button btnSetRingtone = conextMenuDialogView.findViewById(R.id.btnSetRingtone);

        //Set Notification Button
        Button btnSetNotificationRing = conextMenuDialogView.findViewById(R.id.btnSetNotification);

        //Set Alarm
        Button btnSetAlarmRing = conextMenuDialogView.findViewById(R.id.btnSetAlarm);

        //Assign to contact
        Button btnSetRingtoneForContact = conextMenuDialogView.findViewById(R.id.btnAssignToContact);

        //dialog button click listener
        // set ringtone
        btnSetRingtone.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v)
            {
                // setOnClickListener replaces the listener set on the previous opening, so each
                // button acts on the row chosen last. Each button closes the dialog and sets its
                // action letter. The r and c buttons also save the letter with the row id for
                // onResume; n and a only set pendingAction, which reaches preferences if
                // openWriteSettings runs later.
                conextMenuDialog.cancel();
                pendingAction = "r";
                savePreference("lastChoice", pendingAction);
                savePreference("rowSelected", String.valueOf(selectedRowID));

                // With canSetRingtone the copy starts at once; otherwise checkStoragePermissions
                // asks for rights, and onResume replays the saved action afterwards.
                if (canSetRingtone) assignRingtone(RingtoneManager.TYPE_RINGTONE);
                else
                {
                    checkStoragePermissions();
                }
            }
        });
        btnSetNotificationRing.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                conextMenuDialog.cancel();
                // Nothing is saved here, so a replay after a permission screen depends on
                // openWriteSettings storing pendingAction.
                pendingAction = "n";
                if (canSetRingtone) assignRingtone(RingtoneManager.TYPE_NOTIFICATION);
                else
                {
                    checkStoragePermissions();
                }
            }
        });
        btnSetAlarmRing.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                conextMenuDialog.cancel();
                pendingAction = "a";
                if (canSetRingtone) assignRingtone(RingtoneManager.TYPE_ALARM);
                else
                {
                    checkStoragePermissions();
                }
            }
        });
        // in case assign ringtone to contact

        btnSetRingtoneForContact.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                conextMenuDialog.cancel();
                pendingAction = "c";
                savePreference("lastChoice", pendingAction);
                savePreference("rowSelected", String.valueOf(selectedRowID));

				// Needs canSetRingtone and both contact rights; if only the contact rights are
				// missing, the picker opens from onRequestPermissionsResult once they are granted.
				if (canSetRingtone)
				{
					if(contactsPermission) pickContact();
					else requestContactsPermission();
				}
				else
                {
                    checkStoragePermissions();
				}
            }
        });
    }

    // ham ham play audio demo cho cac dong
    public void playPreview(RingtoneItem rowItem)
    {
        // Toggles playback for one row using the shared player. A tap on a row other than
        // selectedRowID stops and resets the player and unmarks all rows, so the next check starts
        // the new clip; a second tap on the playing row stops it. For example, tapping row 2 while
        // row 1 plays resets the player, then starts row 2 and marks it.
        Log.d("3310_RINGTONE"," rowItem getID= " + rowItem.getId());
        if(selectedRowID != rowItem.getId())
        {
            Log.d("3310_RINGTONE"," rowIdSelected != rowItem.getId() ");
            if(mp.isPlaying()) mp.stop();
            mp.reset();
            for (int j = 0; j < mListRowItems.size(); j++)
            {
                mListRowItems.get(j).setSelected(false);
            }
        }

        if(!mp.isPlaying())
        {
            try {
                Log.d("3310_RINGTONE","    mediaPlayer.start();");
                // The clip is addressed as an android.resource URI built from the package name and
                // the row's raw resource id. The player is idle after reset, which setDataSource
                // requires. prepare() is synchronous, so loading happens on the UI thread.
                mp.setDataSource(MainActivity.this, Uri.parse("android.resource://"+ getPackageName() + "/"+ rowItem.getResourceId()));
                mp.prepare();
                mp.start();
                rowItem.setSelected(true);
                adapter.notifyDataSetChanged();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else{
            Log.d("3310_RINGTONE","    mediaPlayer.stop();");
            rowItem.setSelected(false);
            mp.stop();
            mp.reset();
            adapter.notifyDataSetChanged();
        }
        // Recorded even after a stop, so a third tap on the same row skips the reset branch and,
        // the player being idle, starts the clip again.
        MainActivity.selectedRowItem = rowItem;
        selectedRowID = rowItem.getId();
    }

	/**
	 * Shows a non-cancelable spinner, starts SetRingtoneTask with the RingtoneManager type and
	 * clears the saved action at once, so onResume does not replay it. The task reads
	 * selectedRowItem, so a row must have been chosen first. The spinner is dismissed by the
	 * task's onPostExecute or by onDestroy.
	 */
	public void assignRingtone(int type)
	{
		progressDialog = new ProgressDialog(MainActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(R.string.progress_dialog_saving);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
		new MainActivity.SetRingtoneTask(MainActivity.this).execute(type);
		clearPreferences();
	}
    /**
     * Copies the selected raw clip into the public Ringtones folder, finds or adds its MediaStore
     * row, and sets it as the default sound for the type passed to execute. Only a WeakReference
     * to the activity is kept, so the running task does not hold a destroyed activity, and both
     * phases return early when the reference is cleared.
     */
    private static class SetRingtoneTask extends AsyncTask<Integer,Void,Boolean> {
        private WeakReference<MainActivity> activityRef;

        SetRingtoneTask(MainActivity activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Integer... params)
        {
            // If the activity is gone before the task runs, nothing is written and the result is
            // false.
            MainActivity activity = activityRef.get();
            if(activity == null)
            {
                Log.e("3310_RINGTONE", "Cannot get context in asynctask");
                return false;
            }
            Log.i("3310_RINGTONE", "doInBackground... for Set ringtone");
            File sdRoot;
            File dstFile;
            // Android 11
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
               // From R on the folder comes from getExternalStoragePublicDirectory; below R it is
               // the storage root plus /Ringtones. In both cases the file name is the row's path
               // string.
               sdRoot =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
               dstFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), selectedRowItem.getPath());
            } else
            {
                // Android < 11
                sdRoot = new File(Environment.getExternalStorageDirectory() + "/Ringtones");
                dstFile = new File(Environment.getExternalStorageDirectory() + "/Ringtones", selectedRowItem.getPath());
            }

            try
            {
                // If the folder is still missing after mkdirs, the FileOutputStream constructor
                // throws FileNotFoundException, an IOException that is logged below; the existence
                // check then decides whether to go on.
                sdRoot.mkdirs();
                try (InputStream ins = activity.getResources().openRawResource(selectedRowItem.getResourceId());
                     OutputStream os = new FileOutputStream(dstFile))
                {
                    // The clip is read into one buffer sized by available() and written in one
                    // call. try-with-resources closes both streams even when a write fails.
                    byte[] buffer = new byte[ins.available()];
                    ins.read(buffer);
                    os.write(buffer);
                }
                // scanFile works asynchronously and its callback only logs. The code below does
                // not wait for it and inserts the MediaStore row itself when findRingtoneUri finds
                // none.
                MediaScannerConnection.scanFile(activity,new String[]{dstFile.toString()} , null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("3310_RINGTONE", "Scanned " + path + ":");
                                Log.i("3310_RINGTONE","-> uri=" + uri);
                            }
                        });
            } catch (IOException e)
            {
                Log.w("3310_RINGTONE", "doInBackground...=> Error writing " + dstFile, e);
            }
            try
            {
                // Continues after a write error as long as a file is at the destination, such as a
                // copy left by an earlier run.
                if(dstFile.exists())
                {
                    // lay ID cua file audio do neu no da trong database thi se return id cua file do
                    Log.i("3310_RINGTONE", "file PATH: " + dstFile.getAbsolutePath());
                    // findRingtoneUri matches on the DATA path and IS_RINGTONE, so a clip set
                    // before reuses its existing MediaStore row instead of adding another.
                    Uri targetUri = activity.findRingtoneUri(dstFile.getAbsolutePath());
                    Log.i("3310_RINGTONE", "targetUri: " + targetUri);
                    if(targetUri == null)
                    {
                        // The row is flagged as ringtone, notification and alarm, so the same file
                        // serves all three types; IS_MUSIC is false.
                        ContentValues values = new ContentValues();

                        values.put(MediaStore.MediaColumns.DATA, dstFile.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.TITLE, "NOKIA - " + selectedRowItem.getName());
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
                        values.put(MediaStore.MediaColumns.SIZE, dstFile.length());
                        values.put(MediaStore.Audio.Media.ARTIST, activity.getString(R.string.app_name));
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                        values.put(MediaStore.Audio.Media.IS_ALARM, true);
                        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                        Log.i("3310_RINGTONE", "finished create ContentValue");

                        // getContentUriForPath picks the audio table that matches this path. If it
                        // returns null, no row is inserted and targetUri stays null.
                        Uri externalUri = MediaStore.Audio.Media.getContentUriForPath( dstFile.getAbsolutePath());
                        if (externalUri != null) {
                            Log.i("3310_RINGTONE"," insert to database => mCr.insert(uri, values); ");
                            targetUri = activity.getContentResolver().insert(externalUri, values);
                            Log.i("3310_RINGTONE"," insert to database => mCr.insert(uri, values); ");
                        }
                    }

                        if (RingtoneManager.getValidRingtoneUri(activity.getBaseContext()) != null) {

                            RingtoneManager ringtoneManager = new RingtoneManager(activity.getBaseContext());
                            ringtoneManager.setStopPreviousRingtone(true);
                            Log.i("3310_RINGTONE", " ringtoneManager.setStopPreviousRingtone(true);");
                        }

                    // params[0] is the type chosen in assignRingtone, for example
                    // RingtoneManager.TYPE_ALARM. This call needs the write-settings right; any
                    // exception here is caught below and the result is false.
                    RingtoneManager.setActualDefaultRingtoneUri(activity.getBaseContext(), params[0], targetUri);
                    Log.i("3310_RINGTONE", "set ringtone type = " +params[0]);
                    return true;
                } else
                {
                    Log.e("3310_RINGTONE", "file ringtone DOES NOT exist");
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                Log.e("3310_RINGTONE","Loi xay ra trong qua trinh insert ringtone DB");
                Log.e("3310_RINGTONE", Objects.requireNonNull(e.getMessage()));
            }
            return false;
        }
        /**
         * Runs on the UI thread once the background work ends.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            MainActivity activity = activityRef.get();
            if(activity == null)
            {
                return;
            }
            // The spinner shown by assignRingtone is dismissed on both success and failure, unless
            // onDestroy already dismissed it.
            if (activity.progressDialog != null) activity.progressDialog.dismiss();
            if(result)
            {
                Log.i("3310_RINGTONE", "set ringtone successfully");
                Toast.makeText(activity.getBaseContext(), R.string.successfulInfo, Toast.LENGTH_LONG).show();
                // dem nguoc 3s hien quang cao
                new CountDownTimer(3000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                    @Override
                    public void onFinish() {
                        Log.i("3310_RINGTONE", "showInterstitialAds");
                        EventBus.getDefault().post(new AdEvent(AdEvent.AdEventKind.SHOW_INTERSTITIAL_ADS));
                    }
                }.start();
            }
            else {
                Log.e("3310_RINGTONE", "error when assign ringtone");
                Toast.makeText(activity.getBaseContext(), R.string.failInfo, Toast.LENGTH_LONG).show();
            }
        }
    }

	/**
	 * Takes the picked phone-number URI, copies the selected clip to a media/ringtone folder under
	 * the storage root, and makes sure a MediaStore ringtone row exists for it. It then follows
	 * the phone row to its raw contact and then its contact, and writes the row's URI into that
	 * contact's CUSTOM_RINGTONE. Each failed step ends with false; only an update that changes at
	 * least one row returns true.
	 */
	private static class AssignContactTask extends AsyncTask<Uri,Void,Boolean> {
        private WeakReference<MainActivity> activityRef;

        AssignContactTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Uri... uri)
        {
            MainActivity activity = activityRef.get();
            if(activity == null) return false;
            // lay noi dung contentResolver
            ContentResolver contentResolver = activity.getContentResolver();

            Uri ringtone_uri = uri[0];
            // Unlike SetRingtoneTask, the folder is built from getExternalStorageDirectory on
            // every API level.
            String externalDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/media/ringtone";
            File directory = new File(externalDirectory);
            directory.mkdirs();
            File dstFile = new File(directory, selectedRowItem.getPath());

            // The clip is opened through the resource URI with openAssetFileDescriptor. If that
            // fails, the copy is skipped, and only a file already at the destination lets the task
            // continue.
            Uri audioUri = Uri.parse("android.resource://" + activity.getPackageName() + "/" + selectedRowItem.getResourceId());
            AssetFileDescriptor ringtoneFd = null;
            try
            {
                ringtoneFd = contentResolver.openAssetFileDescriptor(audioUri, "r");
            }
            catch (FileNotFoundException e)
            {
            }

            if (ringtoneFd != null)
            {
                try
                {
                    int byteReaded;
                    // Copies in 1024-byte chunks until read returns -1, writing only the bytes
                    // read; a 2500-byte clip goes out as 1024, 1024 and 452.
                    byte[] buf = new byte[1024];
                    try (FileInputStream fileInputStream = ringtoneFd.createInputStream();
                         OutputStream outputStream = new FileOutputStream(dstFile))
                    {
                        byteReaded = fileInputStream.read(buf);

                        while (byteReaded != -1)
                        {
                            outputStream.write(buf, 0, byteReaded);
                            byteReaded = fileInputStream.read(buf);
                        }
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            // ghi file ringtone vao storage
            if (dstFile.exists())
            {
                // lay ID cua file audio do neu no da trong database thi se return id cua file do
                Log.i("assign", "file PATH: " + dstFile.getAbsolutePath());
                Uri targetUri = activity.findRingtoneUri(dstFile.getAbsolutePath());
                Log.i("assign", "targetUri: " + targetUri);

                if (targetUri == null)
                {
                    // tai thu muc khong co file -> tao file
                    // columns bat buoc
                    @SuppressLint("Recycle") Cursor cursor = contentResolver.query(uri[0], null, null, null, null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, dstFile.getAbsolutePath());
                            values.put(MediaStore.MediaColumns.TITLE, "NOKIA - " + selectedRowItem.getName());
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                            values.put(MediaStore.MediaColumns.SIZE, dstFile.length());
                            values.put(MediaStore.Audio.Media.ARTIST, activity.getString(R.string.app_name));
                            // neu la file ringtone thi cong them boolean
                            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

                            // A null result leaves targetUri null, which makes the check below
                            // return false.
                            Uri newUri = contentResolver.insert(MediaStore.Audio.Media.getContentUriForPath(dstFile.getAbsolutePath()), values);
                            Log.i("assign", "new ringtone URi: " + newUri);
                            if (newUri != null)
                                targetUri = newUri;
                        }
                        cursor.close();
                    }
                }
                if (targetUri != null) // kha nang cao k khi nao == null
                {
                    // The phone row gives RAW_CONTACT_ID, and the raw contact row gives
                    // contact_id. CUSTOM_RINGTONE is then written on the contact, which needs the
                    // contact rights requested by requestContactsPermission.
                    Cursor cursor = activity.getContentResolver().query(ringtone_uri, null, null, null, null);
                    if (cursor != null)
                    {
                        if (cursor.getCount() > 0)
                        {
                            // luu y can phai co quyen de lay
                            String raw_column = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID;
                            cursor.moveToFirst();
                            String rawContactID = cursor.getString(cursor.getColumnIndex(raw_column));
                            Uri rawContactUri = Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, rawContactID);
                            cursor.close();

                            Cursor contact = activity.getContentResolver().query(rawContactUri, null, null, null, null);
                            boolean success;
                            if (contact != null) {
                                if (contact.getCount() > 0) {
                                    contact.moveToFirst(); // chuyen con tro the seek bar den = 0
                                    try {
                                        String person_id_string = "contact_id";
                                        String ContactID = contact.getString(contact.getColumnIndex(person_id_string));
                                        // A null contact_id throws at equals and is caught below,
                                        // so both an empty and a missing id lead to false.
                                        if (!ContactID.equals("")) {
                                            Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, ContactID);
                                            ContentValues values = new ContentValues();
                                            values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, targetUri.toString());
                                            // update returns the number of rows changed; zero
                                            // means the id matched no contact, and the result is
                                            // false.
                                            if (contentResolver.update(lookupUri, values, null, null) > 0) {
                                                success = true;
                                            } else success = false;
                                        } // the contact doesn't have a contact_id
                                        else {
                                            success = false;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        success = false;
                                    }
                                } // the number isn't in my contacts
                                else success = false;
                                contact.close();
                            } // contact not found
                            else success = false;
                            return success;
                        } // no contacts found
                        else return false;
                    } // cursor doesn't work
                    else return false;
                } // new ringtone dosen't exist in db
                else return false;
            } // new stringtone doesn't exist in storage
            return false;
        }

        /**
         * Same ending as SetRingtoneTask: it dismisses the spinner if present, shows a toast, and
         * after a success posts the ad event 3000 ms later.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            MainActivity activity = activityRef.get();
            if(activity == null) return;
            if (activity.progressDialog != null) activity.progressDialog.dismiss();
            if(result)
            {
                Log.i("assign", "assign successfully");
                Toast.makeText(activity.getBaseContext(), R.string.successfulInfo, Toast.LENGTH_LONG).show();
                // dem nguoc 3s hien quang cao
                new CountDownTimer(3000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                    @Override
                    public void onFinish() {
                        Log.i("3310_RINGTONE", "showInterstitialAds");
                        EventBus.getDefault().post(new AdEvent(AdEvent.AdEventKind.SHOW_INTERSTITIAL_ADS));
                    }
                }.start();
            }
            else {
                Log.i("3310_RINGTONE", "error when assign contact ringtone");
                Toast.makeText(activity.getBaseContext(), R.string.failInfo, Toast.LENGTH_LONG).show();
            }
        }
    }


	/**
	 * Writes empty strings rather than removing the keys, so readPreference then returns ""
	 * instead of null; onResume treats an empty rowSelected as nothing pending.
	 */
	private void clearPreferences()
    {
        SharedPreferences pref = getSharedPreferences("optionSetRingtone", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("lastChoice", "");
        edit.putString("rowSelected","");
        edit.apply();
        Log.i("assign debug", "clear data sharePreference");
        Log.i("assign debug", "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");

    }

    /**
     * Request code for the contact picker, matched in onActivityResult.
     */
    private static final int PICK_REQUEST = 100;
    /**
     * Spinner shared by both tasks. Each start replaces the field, and onPostExecute dismisses
     * whichever dialog the field holds at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Clears the saved action before opening the picker, so coming back from it does not rerun the
     * contact step in onResume. The phone content type makes the result a phone data row, which
     * AssignContactTask reads RAW_CONTACT_ID from.
     */
    private void pickContact() {
        clearPreferences();
        Intent contactPickerIntent = new Intent( Intent.ACTION_PICK, Uri.parse("content://contacts"));
        contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE); // Show phone numbers
        startActivityForResult(contactPickerIntent, PICK_REQUEST);
    }

    /**
     * Only a RESULT_OK answer to PICK_REQUEST starts the assignment; a cancelled picker changes
     * nothing.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        super.onActivityResult(reqCode, resultCode, data);
        if (reqCode == PICK_REQUEST)
            if (resultCode == RESULT_OK) {
                clearPreferences();
                Uri root = data.getData(); // user's ringtone
                assignRingtoneToContact(root); // try to write ringtone to contacts.db
            }
    }
    private void assignRingtoneToContact(Uri root)
    {
        // Same spinner pattern as assignRingtone, with the picked URI passed to AssignContactTask.
        progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new AssignContactTask(MainActivity.this).execute(root);
        clearPreferences();
    }

    private void shareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The share text is the localized message followed by the store page address for
        // packageName, sent through a chooser with an empty title.
        String shareBody = getBaseContext().getString(R.string.content_for_share) + "https://play.google.com/store/apps/details?id=" + packageName;
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getBaseContext().getString(R.string.title_for_share_content));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(shareIntent, ""));
    }

    private void rateApp() {
        openAppStore(packageName);
    }

    private void startRecorder()
    {
        // Opens Recorder only when recording, canSetRingtone and the write-settings right are all
        // held, passing was_get_content_intent false, an empty file_name and action_type record.
        // Otherwise it saves start_recorder with row 0, so onResume can return here, and asks for
        // the missing rights.
        if(recordAudioPermission && canSetRingtone && writeSettingsPermission)
        {
            clearPreferences();
            Intent intent = new Intent(this, Recorder.class);
            intent.putExtra("was_get_content_intent", false);
            intent.putExtra("file_name", "");
            intent.putExtra("action_type", "record");
            startActivity(intent);
        }
        else
        {
            // kiem tra xem thua cai nao thi xin quyen cai do.
            pendingAction = "start_recorder";
            savePreference("lastChoice", pendingAction);
            savePreference("rowSelected", String.valueOf(0));
            requestRecorderPermissions();
        }
    }

    private boolean hasStoragePermissions()
    {
        // From R on this reports true without checking, so storage is never requested there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            return true;
        }
        // Below R the two check results are added, and the sum equals PERMISSION_GRANTED only when
        // both are granted.
        return ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) +
                ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

	/**
	 * Registered in onCreate; its callback sets storagePermission on RESULT_OK.
	 */
	private ActivityResultLauncher<Intent> permissionLauncher;

	private AlertDialog writeSettingsDialog;
	/**
	 * Both the OK button and a cancel by back or outside tap lead to openWriteSettings, so closing
	 * the dialog still sends the user to the settings screen while the right is missing.
	 */
	private void showWriteSettingsDialog()
	{
		// One dialog at a time: onResume reaches here twice while the right is missing.
		if (writeSettingsDialog != null && writeSettingsDialog.isShowing()) return;
		// hien ra dialog de update quyen goi dien
		writeSettingsDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.permission_write_setting_dialog_title)
				.setMessage(R.string.permission_write_setting_dialog_content)
				.setPositiveButton(R.string.permission_write_setting_dialog_confirm_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openWriteSettings();
                    }
                })
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						openWriteSettings();
					}
				})
				.show();
	}

	private void openWriteSettings()
	{
		// Does nothing when the right is already held or the device is below M.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this))
		{
			Toast.makeText(this, R.string.please_turn_on, Toast.LENGTH_LONG).show();
			// luu xem dag o man hinh nao
			savePreference("lastChoice",pendingAction);
			savePreference("rowSelected", String.valueOf(selectedRowID));
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse("package:" + getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onStop, so only a started activity receives AdEvent posts; posts made while
		// it is stopped do not reach it.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Delivered on the main thread because of ThreadMode.MAIN; AdEvent kinds other than
	 * SHOW_INTERSTITIAL_ADS are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(AdEvent event) {
		if (event.kind == AdEvent.AdEventKind.SHOW_INTERSTITIAL_ADS) {
			showInterstitialAd();
		}
	}

	private int getOpenAppCount()
    {
		// Reads the launch counter written by incrementOpenAppCount, giving 0 if it was never
		// saved.
		SharedPreferences prefs = getSharedPreferences("classicRingtoneData", MODE_PRIVATE);
		return prefs.getInt("openAppCount", 0);
	}

	/**
	 * Shows the reused exit dialog and sets its three button listeners on each call. Exit ends the
	 * whole process with System.exit(0) instead of finishing the activity, so onDestroy does not
	 * run.
	 */
	private void showExitDialog() {
		Log.i("3310_RINGTONE", "Open App count = " + getOpenAppCount());
		quitDialog.show();
		Button btnExit = quitDialogView.findViewById(R.id.btnExit);
		Button btnCancel = quitDialogView.findViewById(R.id.btnCancel);
		ImageButton btnMoreApp = quitDialogView.findViewById(R.id.appPromoteBtn);

		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.exit(0);
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quitDialog.cancel();
			}
		});

		btnMoreApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAppStore("com.example.promotedgame");
			}
		});
	}

	private void openAppStore(String pkg) {
		// Tries the market: scheme first, which only an installed store app handles. The flags
		// keep the store out of this task's history and open it as its own document task.
		Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
		appStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		try {
			startActivity(appStoreIntent);
	} catch (ActivityNotFoundException e) {
			// When no activity accepts the market: link, the same package id is opened as a store
			// web page instead.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkg)));
		}
	}

    /**
     * Writes only the keys "lastChoice" and "rowSelected"; any other key is ignored. Each call
     * commits separately with apply().
     */
    private void savePreference(String keyString, String valueString)
    {
        SharedPreferences pref = getSharedPreferences("optionSetRingtone", MODE_PRIVATE);
        SharedPreferences.Editor edit;
        switch (keyString)
        {
            case "lastChoice":
                edit = pref.edit();
                edit.putString("lastChoice", valueString);
                edit.apply();
                break;
            case "rowSelected":
                edit = pref.edit();
                edit.putString("rowSelected", valueString);
                edit.apply();
                break;
        }
    }

    /**
     * Returns null for a key never written or for an unknown key, and "" after clearPreferences.
     */
    private String readPreference(String keyString)
    {
        SharedPreferences pref = getSharedPreferences("optionSetRingtone", MODE_PRIVATE);
        switch (keyString)
        {
            case "lastChoice":
                return pref.getString("lastChoice", null);
            case "rowSelected":
                return pref.getString("rowSelected", null);
        }
        return null;
    }
    private Uri findRingtoneUri(String path)
    {
        // Looks in the external audio table for a row whose DATA path matches exactly and whose
        // IS_RINGTONE is 1, and returns EXTERNAL_CONTENT_URI with that row's _ID appended, so id
        // 42 gives a URI ending in /42. With no match or no cursor it returns null, and the tasks
        // then insert a new row.
        Cursor cursor = this.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, // Ringtone storage URI
                null, // Get all columns
                MediaStore.MediaColumns.DATA + " = ? AND " // find ringtone based on path
                        + MediaStore.Audio.Media.IS_RINGTONE + " = ?", // find them from Ringtones
                new String[] {path, "1"},
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String idColumn = MediaStore.Audio.Media._ID;
                String id = cursor.getString(cursor.getColumnIndexOrThrow(idColumn));
                Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,id);
                cursor.close();
                return uri;
            }
            cursor.close();
        }
        return null;
    }

    /**
     * Chooses the privacy flags from the stored age: 13 or under turns COPPA and GDPR on, and an
     * age above 13 or a missing ageVerifier turns them off. CCPA is set on in all three cases. It
     * then starts the SDK, loads the banner and requests the first interstitial.
     */
    void initAds()
    {
        if (ageVerifier != null)
        {
            if (ageVerifier.getUserYearOld() <= 13)
            {
                Yodo1Mas.getInstance().setCOPPA(true);
                Yodo1Mas.getInstance().setGDPR(true);
            }
            else
            {
                Yodo1Mas.getInstance().setCOPPA(false);
                Yodo1Mas.getInstance().setGDPR(false);
            }
        }
        else
        {
            Yodo1Mas.getInstance().setCOPPA(false);
            Yodo1Mas.getInstance().setGDPR(false);
        }

        Yodo1Mas.getInstance().setCCPA(true);
        Yodo1Mas.getInstance().init(MainActivity.this, "YOUR_YODO1_APP_KEY", new Yodo1Mas.InitListener() {
            @Override
            public void onMasInitSuccessful() {
                Log.d("3310_RINGTONE", "Yodo1 Ads   => Init Successful");
            }

            @Override
            public void onMasInitFailed(Yodo1MasError error) {
                Log.e("3310_RINGTONE", "Yodo1 Ads  => onMasInitFailed : " + error.getMessage());

            }
        });

        // The banner view comes from the activity layout, so initAds must run after
        // setContentView.
        bannerAdView = findViewById(R.id.yodo1_mas_banner);
        bannerAdView.setAdListener(new Yodo1MasBannerAdListener() {
            @Override
            public void onBannerAdLoaded(Yodo1MasBannerAdView bannerAdView) {
                Log.i("3310_RINGTONE", "Yodo1 onBannerAdLoaded()");

            }

            @Override
            public void onBannerAdFailedToLoad(Yodo1MasBannerAdView bannerAdView, Yodo1MasError error)
            {
                Log.e("3310_RINGTONE", "Yodo1 onBannerAdFailedToLoad " + error.getMessage());
            }

            @Override
            public void onBannerAdOpened(Yodo1MasBannerAdView bannerAdView) {

            }

            @Override
            public void onBannerAdFailedToOpen(Yodo1MasBannerAdView bannerAdView, Yodo1MasError error) {

            }

            @Override
            public void onBannerAdClosed(Yodo1MasBannerAdView bannerAdView) {

            }
        });
        bannerAdView.loadAd();

        // The first interstitial is requested here, and the listener requests another after one is
        // closed or fails to open, so a new one is loading for the next showInterstitialAd call.
        Yodo1MasInterstitialAd.getInstance().loadAd(MainActivity.this);
        Yodo1MasInterstitialAd.getInstance().setAdListener(new Yodo1MasInterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded(Yodo1MasInterstitialAd yodo1MasInterstitialAd) {
                Log.i("3310_RINGTONE", "Yodo1 Interstitial onInterstitialAdLoaded() ");
            }

            @Override
            public void onInterstitialAdFailedToLoad(Yodo1MasInterstitialAd yodo1MasInterstitialAd, Yodo1MasError error) {
                Log.e("3310_RINGTONE", "Yodo1 Interstitial onInterstitialAd Failed To Load() " + error.getMessage());
            }

            @Override
            public void onInterstitialAdOpened(Yodo1MasInterstitialAd yodo1MasInterstitialAd) {

            }

            @Override
            public void onInterstitialAdFailedToOpen(Yodo1MasInterstitialAd yodo1MasInterstitialAd, Yodo1MasError error) {
                yodo1MasInterstitialAd.loadAd(MainActivity.this);

            }

            @Override
            public void onInterstitialAdClosed(Yodo1MasInterstitialAd yodo1MasInterstitialAd) {
                    yodo1MasInterstitialAd.loadAd(MainActivity.this);
            }
        });
    }

    /**
     * Called from onEvent after a successful write and from onAdTick.
     */
    void showInterstitialAd() {
            Yodo1MasInterstitialAd.getInstance().showAd(MainActivity.this);
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer; otherwise it opens the exit dialog instead of
        // finishing the activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            showExitDialog();
        }
    }

    @Override
    protected void onResume()
    {
        // Runs the permission checks on every return, including after the settings and permission
        // screens, and then replays a pending action saved in "optionSetRingtone". A saved
        // music-list request is handled first and returns. Otherwise, when canSetRingtone holds,
        // the saved letter chooses a default-sound write, the contact flow or the recorder.
        super.onResume();
        Log.d("3310_RINGTONE", " on onResume() ------------------------------------------");
        checkWriteSettingPermission2();
        // Dang xin quyen de ghi ringtone
        checkAllPermissions();
        // Co quyen storage
        if(storagePermission)
        {
            // muon vao danh sach nhac thi xin quyen
            String rowId = readPreference("rowSelected");
            // The saved row id only marks that an action is pending; its value is not used to pick
            // the row, which comes from the static selectedRowItem.
            if(rowId != null && !rowId.equals(""))
            {
                String actionSelect = readPreference("lastChoice");
                if (actionSelect != null)
                {
                    // danh sach nhac
                    if(actionSelect.equals("start_music_list"))
                    {
                        Log.i("3310_RINGTONE", "start Music list");
                        // Cleared before opening so the next onResume does not open the list
                        // again.
                        clearPreferences();
                        openRingtoneList();
                        return;
                    }
                }
            }
        }
        if (canSetRingtone)
        {
            Log.i("3310_RINGTONE", " onResume() => canSetRingtone = true");
            {
                // xem co su dung assign ringtone contact hay la thay ringtone k
                String rowId = readPreference("rowSelected");
                if (rowId != null && !rowId.equals(""))
                {
                    String actionSelect = readPreference("lastChoice");
                    if (actionSelect != null)
                    {
                        switch (actionSelect)
                        {
                            case "r":
                            case "a":
                            case "n":
                                // nhac thong bao chi dat khi da co dong duoc chon
                                if (actionSelect.equals("n") && selectedRowItem == null) break;
                                Log.i("3310_RINGTONE", "choose set ringtone/ noti / alarm");
                                int type;
                                // Maps the saved letter to a RingtoneManager type.
                                switch (actionSelect)
                                {
                                    case "r":
                                        type = RingtoneManager.TYPE_RINGTONE;
                                        break;
                                    case "n":
                                        type = RingtoneManager.TYPE_NOTIFICATION;
                                        break;
                                    case "a":
                                        type = RingtoneManager.TYPE_ALARM;
                                        break;
                                    default:
                                        type = 0;
                                        break;
                                }
                                // assignRingtone clears the saved pair, so this replay happens
                                // only once.
                                assignRingtone(type);
                                break;
                            case "c":
                                Log.i("3310_RINGTONE", "assign contact choose");
                                // pickContact clears the saved pair. If the contact rights are
                                // missing, the pair stays until the answer arrives, where a grant
                                // opens the picker and a denial clears it.
                                if(contactsPermission)pickContact();
                                else requestContactsPermission();
                                break;
                            case "start_recorder":
                                Log.i("3310_RINGTONE", "start Recorder");
                                // Cleared first; startRecorder saves start_recorder again if
                                // rights are still missing, so the replay repeats on later resumes
                                // while they stay missing.
                                clearPreferences();
                                startRecorder();
                                break;
                        }
                    } else Log.i("3310_RINGTONE", " action select type to set = null");
                } else Log.i("3310_RINGTONE", " rowId = null");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The player and the dialogs are released in one try block, so an exception in one step
        // skips the rest and is only printed; super.onDestroy still runs afterwards. The static
        // selectedRowItem and the static permission flags keep their values.
        try{
            // giai phong sound player
            if (this.mp != null)
            {
                if (this.mp.isPlaying() || this.mp.isLooping())
                {
                    this.mp.stop();
                }
                this.mp.release();
                this.mp = null;
            }

            if (this.conextMenuDialog != null)
            {
               this.conextMenuDialog.dismiss();
                this.conextMenuDialog = null;
            }
            if(this.progressDialog != null)
            {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
            if(this.rateusDialog != null)
            {
                this.rateusDialog.dismiss();
                this.rateusDialog = null;
            }
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }

        super.onDestroy();
        Log.i("3310_RINGTONE", " on onDestroy");
    }

    @Override
    protected void onPause() {
        // khi pause stop mathc keo dai lau thi reset
        if (mp != null) {
            try {
                if (mp.isPlaying()) {
                    mp.stop();
                }
                mp.reset();
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        super.onPause();
        Log.i("3310", " on PAUSE");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Handles the answers to the four request codes. Each case first checks that some result
        // arrived; an empty array, which the system gives when a request is interrupted, leaves
        // the state unchanged.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case REQUEST_PERMISSION_REC:
                if (grantResults.length > 0)
                {
                    // The indices follow the order of the array sent with REQUEST_PERMISSION_REC:
                    // record, write storage, read storage.
                    boolean recordAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean writeAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean readAccepted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    if (recordAccepted && writeAccepted && readAccepted)
                    {
                        Log.i("recorder per", " 3 permission accepted");
                        recordAudioPermission = true;
                        canSetRingtone = true;
                        // If the write-settings right is already known, the recorder opens at
                        // once. Otherwise requestRecorderPermissions skips both request branches,
                        // since recording and canSetRingtone are now true, and goes on to the
                        // settings dialog.
                        if (writeSettingsPermission) startRecorder();
                        else requestRecorderPermissions();
                    }
                    else
                    {
                        Toast.makeText(this, "Cannot record audio",
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case REQUEST_PERMISSION_REC_WRITE:

                if (grantResults.length > 0)
                {
                    boolean recordAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (recordAccepted)
                    {
                        // Only the flag is set here; the recorder opens on the following onResume
                        // through the saved start_recorder action.
                        recordAudioPermission = true;
                    } else
                    {
                        // A denial drops the saved action, so onResume does not act on it again.
                        this.clearPreferences();
                    }
                }
                break;
            case REQUEST_CONTACT_PERMISSION:
                if (grantResults.length > 0)
                {
                    // Both results must be granted: 0 + 0 equals PERMISSION_GRANTED, and any
                    // denial makes the sum negative.
                    if (grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    {
                        contactsPermission = true;
                        pickContact();
                    }
                    else
                    {
                        // Permission Denied
                        // Display a SnackBar with an explanation and a button to trigger the request.
                        clearPreferences();
                        contactsPermission = false;

                        Snackbar.make(findViewById(android.R.id.content), R.string.snackbar_read_contact_permission_remind, Snackbar.LENGTH_INDEFINITE).setAction(R.string.snackbar_storage_permission_btn, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // Request contacts permission.
                                requestContactsPermission();
                            }
                        }).show();
                    }
                }
                break;

            case REQUEST_STORAGE_PERMISSIONS:
                if (grantResults.length > 0) {
                    final String[] PERMISSIONS_STORAGE = {
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    };
                    Map<String, Integer> perms = new HashMap<>();
                    // Initial
                    perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                    perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                    // Fill with results
                    for (int i = 0; i < permissions.length; i++)
                    {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    // The decision re-checks the live permission state rather than the returned
                    // results. The Snackbar button asks again with the same code, so a retry is
                    // handled by this same case.
                    if (hasStoragePermissions())
                    {
                        storagePermission = true;
                    }
                    else
                    {
                        // Display a SnackBar with an explanation and a button to trigger the request.
                        Snackbar.make(findViewById(android.R.id.content), R.string.snackbar_storage_permission_remind, Snackbar.LENGTH_INDEFINITE).setAction(R.string.snackbar_storage_permission_btn, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // Request storage permission.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                {
                                    requestPermissions(PERMISSIONS_STORAGE, REQUEST_STORAGE_PERMISSIONS);
                                }
                            }
                        }).show();
                    }
                }
                break;

            default:
                break;
        }
    }
}
