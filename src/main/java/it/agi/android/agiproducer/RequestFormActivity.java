/*
 * Base for request forms. A subclass maps parameter names to EditTexts with addField and wires a
 * button with setSendButton, both after setContentView. On tap, every field is checked, errors are
 * shown and the first bad field is focused. When no field has an error, the values go to the
 * subclass's send in an AsyncTask. The screen then closes with a toast on success or shows an
 * error dialog on failure.
 */
package it.agi.android.agiproducer;

import android.os.AsyncTask;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import it.agi.android.agiproducer.dialogs.DialogErrorFragment;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * A request form: every field required, the e-mail checked like LoginActivity's, sent in an AsyncTask.
 */
public abstract class RequestFormActivity extends AppCompatActivity {

    /**
     * LinkedHashMap keeps insertion order, so fields are checked, and focus chosen, in the order
     * they were added.
     */
    private final Map<String, EditText> fields = new LinkedHashMap<>();

    /**
     * Runs on the AsyncTask's background thread. Throwing IOException or JSONException reports
     * failure to the user.
     */
    protected abstract void send(Map<String, String> params) throws IOException, JSONException;

    protected void addField(String name, int id) {
        fields.put(name, (EditText) findViewById(id));
    }

    protected void setSendButton(int id) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSend();
            }
        });
    }

    private void attemptSend() {
        View focusView = null;
        Map<String, String> params = new HashMap<>();

        for (Map.Entry<String, EditText> field : fields.entrySet()) {
            EditText view = field.getValue();
            String value = view.getText().toString();
            // Clears any old error first so that a corrected field loses its mark.
            view.setError(null);
            if (TextUtils.isEmpty(value)) {
                view.setError(getString(R.string.error_field_required));
            } else if (field.getKey().equals("email") && !value.contains("@")) {
                view.setError(getString(R.string.error_invalid_email));
            }
            // Keeps the first field, in map order, that has an error.
            if (view.getError() != null && focusView == null)
                focusView = view;
            // Values are collected even for invalid fields, but the map is sent only when no field
            // has an error.
            params.put(field.getKey(), value);
        }

        if (focusView != null) {
            focusView.requestFocus();
        } else {
            new SendRequestTask(params).execute();
        }
    }

    public class SendRequestTask extends AsyncTask<Void, Void, Boolean> {

        private final Map<String, String> mParams;

        SendRequestTask(Map<String, String> params) {
            mParams = params;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                send(mParams);
                return true;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            if (sent) {
                Toast.makeText(getApplicationContext(), R.string.request_sent, Toast.LENGTH_LONG).show();
                finish();
            } else {
                // The dialog title and message are fixed text here rather than string resources.
                DialogErrorFragment.newInstance("Attenzione", "Non è stato possibile inviare la richiesta. Riprova più tardi").show(getSupportFragmentManager(), "DialogErrorFragment");
            }
        }
    }
}
