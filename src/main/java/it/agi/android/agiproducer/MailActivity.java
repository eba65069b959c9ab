/*
 * Edits one mail and either keeps it in the local database or sends it through ApiUtil. The mail
 * comes from the database when the id extra is non-zero; otherwise it is built new from the title
 * and text extras. Every handler shares the mail object and the stored flag. readFields copies the
 * edit boxes into the mail, and save inserts the mail the first time and updates it after that. A
 * send saves first, posts the mail's JSON in the background, and on success marks the mail sent
 * and saves again. Picked attachments are copied into app storage and kept on the mail as absolute
 * paths.
 */
package it.agi.android.agiproducer;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.agi.android.agiproducer.dialogs.DialogErrorFragment;
import it.agi.android.agiproducer.entities.Mail;
import it.agi.android.agiproducer.utils.ApiUtil;
import it.agi.android.agiproducer.utils.DBUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;

/**
 * Writes, keeps in the local database and sends a news mail.
 */
public class MailActivity extends AppCompatActivity {

    /**
     * Intent extra keys. A non-zero id loads a stored mail; without one, the title and text seed a
     * new mail.
     */
    public static final String ARG_MAIL_ID = "MailActivity.ARG_MAIL_ID";
    public static final String ARG_MAIL_TITLE = "MailActivity.ARG_MAIL_TITLE";
    public static final String ARG_MAIL_TEXT = "MailActivity.ARG_MAIL_TEXT";

    private static final int REQUEST_ATTACHMENT = 1;

    private Mail mail;
    /**
     * True once the mail has a database row, so save chooses update over insert. It is set when
     * the mail is loaded by id and after the first insert.
     */
    private boolean stored;

    private EditText emailView;
    private EditText titleView;
    private EditText textView;
    private LinearLayout attachmentsContainer;
    private Button attachButton;
    private Button saveButton;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail);

        emailView = (EditText) findViewById(R.id.mail_email);
        titleView = (EditText) findViewById(R.id.mail_title);
        textView = (EditText) findViewById(R.id.mail_text);
        attachmentsContainer = (LinearLayout) findViewById(R.id.mail_attachments);
        attachButton = (Button) findViewById(R.id.mail_attach);
        saveButton = (Button) findViewById(R.id.mail_save);
        sendButton = (Button) findViewById(R.id.mail_send);

        // A missing extra reads as 0, which is treated as a new mail.
        long id = getIntent().getLongExtra(ARG_MAIL_ID, 0);
        if (id != 0) {
            mail = DBUtil.getInstance().mailDao().find(id);
            stored = true;
        } else {
            mail = new Mail(getIntent().getStringExtra(ARG_MAIL_TITLE), getIntent().getStringExtra(ARG_MAIL_TEXT));
        }

        emailView.setText(mail.getEmail());
        titleView.setText(mail.getTitle());
        textView.setText(mail.getText());
        showAttachments();

        // A sent mail opens read-only, with its fields disabled and its attach, save and send
        // buttons hidden, so this screen offers no way to change or resend it.
        if (mail.isSent()) {
            emailView.setEnabled(false);
            titleView.setEnabled(false);
            textView.setEnabled(false);
            attachButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        }

        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Accepts any MIME type but only openable content, so that copyAttachment can read
                // it as a stream.
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, REQUEST_ATTACHMENT);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // readFields must run before save so that the database receives the current
                // edit-box contents.
                readFields();
                save();
                finish();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                readFields();
                // readFields trims the address, so whitespace-only input counts as empty and
                // blocks the send.
                if (mail.getEmail().isEmpty()) {
                    emailView.setError(getString(R.string.error_field_required));
                    emailView.requestFocus();
                } else {
                    // Saving before the send keeps the edits in the database even if the send
                    // fails.
                    save();
                    new SendMailTask().execute();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or a null result intent leaves the mail unchanged.
        if (requestCode == REQUEST_ATTACHMENT && resultCode == RESULT_OK && data != null) {
            try {
                // The path is added only after the copy succeeds. On IOException nothing is added
                // and an error dialog is shown instead.
                mail.getAttachments().add(copyAttachment(data.getData()));
                showAttachments();
            } catch (IOException e) {
                e.printStackTrace();
                DialogErrorFragment.newInstance(getString(R.string.mail_error_title), getString(R.string.mail_error_attachment))
                        .show(getSupportFragmentManager(), "DialogErrorFragment");
            }
        }
    }

    /**
     * Copies the picked content into files/attachments/<mail id>/ and returns the copy's absolute
     * path. The provider's DISPLAY_NAME is used when the query returns a row; otherwise the URI's
     * last path segment names the file.
     */
    private String copyAttachment(Uri uri) throws IOException {
        String name = uri.getLastPathSegment();
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            cursor.close();
        }

        File dir = new File(getFilesDir(), "attachments/" + mail.getId());
        dir.mkdirs();
        // getName drops any directory part of the name so the copy lands directly in dir. An
        // existing file with the same name there is overwritten by FileOutputStream.
        File file = new File(dir, new File(name).getName());

        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }

        return file.getAbsolutePath();
    }

    /**
     * Rebuilds the list from scratch on each call, with one TextView per stored path showing the
     * file name and its size as formatted by ApiUtil.
     */
    private void showAttachments() {
        attachmentsContainer.removeAllViews();
        for (String path : mail.getAttachments()) {
            File file = new File(path);
            TextView item = new TextView(this);
            item.setText(file.getName() + " (" + ApiUtil.getInstance().humanReadableByteCount(file.length(), false) + ")");
            attachmentsContainer.addView(item);
        }
    }

    private void readFields() {
        // Only the address is trimmed; the title and text keep their whitespace.
        mail.setEmail(emailView.getText().toString().trim());
        mail.setTitle(titleView.getText().toString());
        mail.setText(textView.getText().toString());
    }

    private void save() {
        mail.updateDate();
        if (stored) {
            DBUtil.getInstance().mailDao().update(mail);
        } else {
            DBUtil.getInstance().mailDao().insert(mail);
            stored = true;
        }
    }

    /**
     * Posts mail.toJSON() off the main thread. The send button is disabled while the task runs, so
     * one tap gives one request.
     */
    public class SendMailTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sendButton.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ApiUtil.getInstance().send(mail.toJSON());
                return true;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            sendButton.setEnabled(true);

            // Only a successful send flags the mail as sent, saves it again and closes the screen.
            // A failure leaves the mail editable and shows an error dialog.
            if (sent) {
                mail.setSent(true);
                save();
                finish();
            } else {
                DialogErrorFragment.newInstance(getString(R.string.mail_error_title), getString(R.string.mail_error_send))
                        .show(getSupportFragmentManager(), "DialogErrorFragment");
            }
        }
    }
}
