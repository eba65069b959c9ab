package it.agi.android.agiproducer;

import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import it.agi.android.agiproducer.dialogs.DialogErrorFragment;
import it.agi.android.agiproducer.utils.ApiUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Access request form, sent with ApiUtil.register.
 */
public class RequestAccessActivity extends AppCompatActivity {

    private EditText mNameView;
    private EditText mSurnameView;
    private EditText mEmailView;
    private EditText mCompanyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_access);

        mNameView = (EditText) findViewById(R.id.request_access_name);
        mSurnameView = (EditText) findViewById(R.id.request_access_surname);
        mEmailView = (EditText) findViewById(R.id.request_access_email);
        mCompanyView = (EditText) findViewById(R.id.request_access_company);

        Button sendButton = (Button) findViewById(R.id.request_access_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSend();
            }
        });
    }

    private void attemptSend() {
        View focusView = null;

        if (isMissing(mCompanyView))
            focusView = mCompanyView;
        if (isMissing(mEmailView)) {
            focusView = mEmailView;
        } else if (!mEmailView.getText().toString().contains("@")) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
        }
        if (isMissing(mSurnameView))
            focusView = mSurnameView;
        if (isMissing(mNameView))
            focusView = mNameView;

        if (focusView != null) {
            focusView.requestFocus();
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("name", mNameView.getText().toString());
            params.put("surname", mSurnameView.getText().toString());
            params.put("email", mEmailView.getText().toString());
            params.put("company", mCompanyView.getText().toString());
            new RegisterTask(params).execute();
        }
    }

    private boolean isMissing(EditText field) {
        field.setError(null);
        if (TextUtils.isEmpty(field.getText().toString())) {
            field.setError(getString(R.string.error_field_required));
            return true;
        }
        return false;
    }

    public class RegisterTask extends AsyncTask<Void, Void, Boolean> {

        private final Map<String, String> mParams;

        RegisterTask(Map<String, String> params) {
            mParams = params;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ApiUtil.getInstance().register(mParams);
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
                DialogErrorFragment.newInstance("Attenzione", "Non è stato possibile inviare la richiesta. Riprova più tardi").show(getSupportFragmentManager(), "DialogErrorFragment");
            }
        }
    }
}
