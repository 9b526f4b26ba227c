/*
 * Collects an optional e-mail address and a suggestion and hands them to a mail app through an
 * ACTION_SEND intent. afterTextChanged enables the send button only while the suggestion has text.
 * onClick also refuses to send when ShareUtils reports network type 0. When the
 * feedback_with_system_log preference is true (its default), buildLogFile merges the files in the
 * log directory into one text file. That file is attached as a stream, and the merged sources are
 * then deleted.
 */
package panorama.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import com.bravador.util.FileUtils;
import com.bravador.util.MediaStorage;
import com.bravador.util.PreferenceHelper;
import com.bravador.util.ToastHelper;
import panorama.share.platform.ShareUtils;

public class FeedbackActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    private EditText emailEdit;
    private EditText suggestionEdit;
    private CheckBox attachLogBox;
    private Button sendButton;
    private ToastHelper toaster;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_feedback);
		initViews();
		toaster = ToastHelper.getInstance();
		
		super.onCreate(savedInstanceState);
	}

    /**
     * initialize views in activity_feedback.xml.
     */
    private void initViews() {
        emailEdit = (EditText) findViewById(R.id.feedback_email_et);
        suggestionEdit = (EditText) findViewById(R.id.feedback_suggestion_et);
        suggestionEdit.addTextChangedListener(this);
        attachLogBox = (CheckBox) findViewById(R.id.attach_log_checkbox);
        attachLogBox.setOnCheckedChangeListener(new FeedbackLogCheckListener(this));
        // The check is set after the listener is attached, so FeedbackLogCheckListener sees this
        // initial value whenever it changes the box's state.
        attachLogBox.setChecked(true);
        findViewById(R.id.back_butn).setOnClickListener(this);
        sendButton = (Button) findViewById(R.id.send_butn);
        // Stays disabled until afterTextChanged sees a non-empty suggestion.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(this);
    }

    /**
     * send feedback by e-mail.
     * 
     * @param email
     *            user e-mail
     * @param suggestion
     *            user feedback
     * @param isSendLog
     *            whether send feedback with log file
     */
    private void sendFeedback(String email, String suggestion, boolean isSendLog) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@feedback.example" });
        StringBuffer subject = new StringBuffer();
        // For an entered address "x" the subject reads "T#x#1117#contact from product# Suggestion
        // for Panorama"; an empty address gives "T##1117#…".
        subject.append("T#").append(email).append("#1117#contact from product# Suggestion for Panorama");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject.toString());
        intent.putExtra(android.content.Intent.EXTRA_TEXT, suggestion);
        // The message/rfc822 type limits handlers to apps that accept e-mail messages.
        intent.setType("message/rfc822");
        if (isSendLog) {
            File file = buildLogFile();
            // buildLogFile returns null when there was nothing to merge, and then no attachment is
            // added.
            if (file != null && file.exists()) {
                intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
        }
        Intent.createChooser(intent, getResources().getString(R.string.setting_feedback));
        // ActivityNotFoundException means no installed app handles the intent, and the user gets a
        // toast instead.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        	showToast(R.string.setting_no_mail_client);
        }
    }

    /**
     * build log file for feedback.
     * 
     * @return log file
     */
    private File buildLogFile() {
        File logFile = new File(MediaStorage.getLogDir() + "panorama_error_log.txt");
        File logDir = null;
        // A missing file is created; an existing file modified less than an hour ago (3,600,000
        // ms) is returned as it is without merging again; an older one is deleted and created
        // anew.
        if (!logFile.exists()) {
            logDir = new File(MediaStorage.getLogDir());
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (System.currentTimeMillis() - logFile.lastModified() < 3600 * 1000) {
                return logFile;
            } else {
                logFile.delete();
                logDir = new File(MediaStorage.getLogDir());
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Collects every plain file except the merged file itself, and from each subdirectory the
        // last three names in sorted order.
        ArrayList<File> filesToMerge = new ArrayList<File>();
        File[] errorDirs = logDir.listFiles();
        for (File file : errorDirs) {
            if (file.isFile()) {
                if (!file.equals(logFile)) {                    
                    filesToMerge.add(file);
                }
            } else {
                // take the last three entries of each sub directory
                String[] fileNames = file.list();
                Arrays.sort(fileNames);
                int length = fileNames.length;
                // With 5 names i runs 4, 3, 2; with 2 names it runs 1, 0, -1, and the i >= 0 check
                // skips -1.
                for (int i = length - 1; i > length - 4; i--) {
                    if (i >= 0) {
                        filesToMerge.add(new File(file.getAbsoluteFile() + File.separator + fileNames[i]));
                    }
                }
            }
        }
        
        FileWriter writer = null;
        if (filesToMerge.size() != 0) {
            try {
                // Append mode, on a file that was just created, so the merge starts from an empty
                // file.
                writer = new FileWriter(logFile, true);
                for (File file : filesToMerge) {
                    FileInputStream in = null;
                    int count = 0;
                    try {
                        in = new FileInputStream(file);
                        // Each file is copied in 8 KiB chunks, decoded as text with the platform
                        // charset, and followed by a separator line.
                        byte[] buffer = new byte[8 * 1024];
                        while((count = in.read(buffer)) > 0){
                            writer.write(new String(buffer, 0, count));
                        }
                        writer.write("============================================");
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        writer.flush();
                        writer.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // After merging, everything in the log directory except the merged file is deleted
            // recursively, so each source log is merged only once.
            File rawLog = new File(MediaStorage.getLogDir());
            File[] rawLogs = rawLog.listFiles();
            for (File file : rawLogs) {
                String path = file.getAbsolutePath();
                if (!path.equals(logFile.getAbsolutePath())) {
                    FileUtils.deleteRecursively(path);
                }
            }
        } else {
            // With nothing to merge, null is returned and the empty file created above stays on
            // disk.
            logFile = null;
        }
        return logFile;
    }

    /**
     * change SEND button status when user feedback content changed.
     */
    public void afterTextChanged(Editable s) {
        // Runs after each edit of the suggestion, so clearing the text disables sending again.
        if (s.toString().equals("")) {
            sendButton.setEnabled(false);
        } else {
            sendButton.setEnabled(true);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_butn:
            finish();
            break;
        case R.id.send_butn:
            /* send feed back */
            String suggestion = suggestionEdit.getText().toString();
            if (suggestion != null && !suggestion.equals("")) {
            	int networkType = ShareUtils.getNetworkType(this);
            	// Type 0 counts as no network: a toast is shown and break leaves the switch
            	// without sending.
            	if (networkType == 0) {
            		toaster.show(this, R.string.share_network_unavailable, Toast.LENGTH_LONG);
            		break;
            	}
                sendFeedback(emailEdit.getText().toString(), suggestion,
                        PreferenceHelper.getBoolean("feedback_with_system_log", true));
            }
            break;
        default:
            break;
        }
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
