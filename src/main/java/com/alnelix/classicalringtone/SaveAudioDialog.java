/*
 * Asks for a file name and for how the saved audio should be used, then reports the choice through
 * the Message passed in by the caller. The name field is prefilled from the base name and
 * Recorder's state. Each action button puts the field's text in obj and a use code in arg1, sends
 * the Message to its target and closes the dialog. Cancel closes the dialog without sending
 * anything.
 */
package com.alnelix.classicalringtone;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alnelix.classical_ringtone.R;

import java.util.ArrayList;

public class SaveAudioDialog extends Dialog {

    private String baseName;
    private EditText fileNameEdit;

    private Button setDefaultButton;
    private Button setAlarmButton;
    private Button setNotificationButton;
    private Button assignContactButton;
    private Button saveClipButton;
    private Button cancelButton;

    private Message message;

    public SaveAudioDialog(Context context, Resources res, String fileName, Message message) {
        super(context);
        setContentView(R.layout.dialog_set_edited_audio_as);
        setTitle(res.getString(R.string.file_save_title));
        items = new ArrayList<String>();

        fileNameEdit = findViewById(R.id.editTxtFileName);

        baseName = fileName;
        this.message = message;
        updateDefaultFileName();

        // arg1 tells the receiver how the saved file is to be used
        setDefaultButton = findViewById(R.id.btnSetDefaultRingtone);
        setDefaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // obj receives the Editable returned by getText(), not a separate String.
                SaveAudioDialog.this.message.obj = fileNameEdit.getText();
                // Code 3 means default ringtone. The other buttons use 1 for alarm, 2 for
                // notification, 4 for contact and 0 for a plain sound clip.
                SaveAudioDialog.this.message.arg1 = 3;
                // Every button shares the caller's single Message, and each send is followed by
                // dismiss().
                SaveAudioDialog.this.message.sendToTarget();
                dismiss();
            }
        });

        setAlarmButton = findViewById(R.id.btnSetAlarm);
        setAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveAudioDialog.this.message.obj = fileNameEdit.getText();
                SaveAudioDialog.this.message.arg1 = 1;
                SaveAudioDialog.this.message.sendToTarget();
                dismiss();
            }
        });

        setNotificationButton = findViewById(R.id.btnSetNotification);
        setNotificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveAudioDialog.this.message.obj = fileNameEdit.getText();
                SaveAudioDialog.this.message.arg1 = 2;
                SaveAudioDialog.this.message.sendToTarget();
                dismiss();
            }
        });

        assignContactButton = findViewById(R.id.btnAssignToContact);
        assignContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveAudioDialog.this.message.obj = fileNameEdit.getText();
                SaveAudioDialog.this.message.arg1 = 4;
                SaveAudioDialog.this.message.sendToTarget();
                dismiss();
            }
        });

        saveClipButton = findViewById(R.id.btnSaveAsSoundClip);
        saveClipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveAudioDialog.this.message.obj = fileNameEdit.getText();
                SaveAudioDialog.this.message.arg1 = 0;
                SaveAudioDialog.this.message.sendToTarget();
                dismiss();
            }
        });

        cancelButton = findViewById(R.id.btnCancelDlg);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing without calling sendToTarget leaves the Message unsent, so the target
                // gets no callback for a cancel.
                dismiss();
            }
        });
    }

    private void updateDefaultFileName() {
        // Recorded audio gets the base name, a space and the localized sound-clip word. Any other
        // source gets the base name, an underscore and Recorder's suffix; for example, "Canon"
        // becomes "Canon_" followed by that suffix.
        if (Recorder.audioSource.equals("record")){
            fileNameEdit.setText(baseName + " " + getContext().getString(R.string.str_sound_clip));
        }
        else {
            fileNameEdit.setText(baseName + "_" + Recorder.getFileNameSuffix());
        }

    }

    private ArrayList<String> items;
}
