/*
 * Shows who is logged in and offers log-out. The name comes from ApiUtil's user when a username is
 * stored in preferences; otherwise a no-user text is shown. Log-out first unbinds the device in
 * the background, then clears the stored login and the premium flag. It then restarts
 * LoginActivity as a fresh task with the login form requested.
 */
package it.agi.android.agiproducer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.agi.android.agiproducer.utils.ApiUtil;
import it.agi.android.agiproducer.utils.PrefUtil;

import java.io.IOException;

import org.json.JSONException;

/**
 * Options screen: the logged user and the log-out.
 */
public class OptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option);

        TextView user = (TextView) findViewById(R.id.option_user);
        if (!PrefUtil.getInstance().getUsername().isEmpty())
            user.setText(getString(R.string.option_user, ApiUtil.getInstance().user().getName()));
        else
            user.setText(R.string.option_no_user);

        Button logout = (Button) findViewById(R.id.option_logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new LogoutTask().execute();
            }
        });
    }

    public class LogoutTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // A failed unbind is only logged; the local log-out in onPostExecute runs anyway.
            try {
                ApiUtil.getInstance().unbindDevice();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Empty strings are what getUsername returns when nothing is stored, so onCreate then
            // shows the no-user text.
            PrefUtil.getInstance().setLogin("", "");
            PrefUtil.getInstance().setPremium(false);

            Intent intent = new Intent(OptionActivity.this, LoginActivity.class);
            intent.putExtra(LoginActivity.LOGIN_FORM_NEEDED, true);
            // NEW_TASK together with CLEAR_TASK drops every activity in the task, so back cannot
            // return to logged-in screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }
}
