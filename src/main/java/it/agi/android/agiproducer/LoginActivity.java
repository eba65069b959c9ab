/*
 * Runs the app's login screen. It hides the form behind a spinner and checks for an app update,
 * then after a short delay shows the form (or an offline notice) and, unless a form was asked for,
 * starts a login at once. Credentials come from saved preferences or from an email query parameter
 * in the launching link. attemptLogin validates them and starts UserLoginTask, which refreshes
 * user data in the background and, in auto or form mode, also signs in and binds the device. The
 * task's integer result is handled on the UI thread: it either opens MainActivity with the
 * credentials saved, or shows an error, and the mAuthTask field keeps to one login task at a time.
 */
package it.agi.android.agiproducer;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.cognitoidentityprovider.model.PasswordResetRequiredException;

import it.agi.android.agiproducer.dialogs.DialogErrorFragment;
import it.agi.android.agiproducer.dialogs.DialogRequestFragment;
import it.agi.android.agiproducer.models.UpdateInfo;
import it.agi.android.agiproducer.utils.AnalyticsUtils;
import it.agi.android.agiproducer.utils.ApiUtil;
import it.agi.android.agiproducer.utils.PrefUtil;
import it.agi.android.agiproducer.utils.UUIDHandler;

import java.io.IOException;

import org.json.JSONException;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Intent extra key; when true, the form is shown after the update check and nothing is
     * submitted until the user acts.
     */
    public static final String LOGIN_FORM_NEEDED = "LoginActivity.LOGIN_FORM_NEEDED";
    /**
     * Milliseconds between the update check ending (or an optional update being declined) and the
     * form appearing.
     */
    private static final int SPLASH_DELAY = 1000;
    /**
     * Result codes returned by UserLoginTask.doInBackground and switched on in its onPostExecute.
     */
    private static final int LOGIN_DONE = 0;
    private static final int LOGIN_INCORRECT = 1;
    private static final int LOGIN_FAILED_TO_BIND = 2;
    private static final int LOGIN_CHANGE_PASSWORD = 3;

    /**
     * True only when both a saved username and password exist; it turns on field validation and
     * makes the task perform a real login call.
     */
    boolean autoLogin;
    /**
     * Read from LOGIN_FORM_NEEDED; when false, login starts by itself after the update check, and
     * the back-free button clears it.
     */
    private boolean needFormUi;

    /**
     * Non-null while a login task runs; attemptLogin returns early in that case, and onPostExecute
     * and onCancelled set it back to null.
     */
    private UserLoginTask mAuthTask = null;

    /**
     * Result of api.updateUser(), written on the background thread and read in onPostExecute to
     * choose between a password error and a dialog.
     */
    private String message;
    // UI references.
    private EditText mUsernameView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mTextProgressView;
    private View mLoginFormView;
    private TextView mLoginResetPassword;
    private View mLoginOffline;
    private Button mButtonRegister;
    private Button mButtonBackFree;

    /**
     * Email query parameter of the launching intent's data URI, if there is one.
     */
    private String email;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Log.i("qwe","qwertyuiop");

        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null)actionBar.hide();

        if (getIntent().getData() != null)
            email = getIntent().getData().getQueryParameter("email");

        // Set up the login form.
        mUsernameView = (EditText) findViewById(R.id.login_username);
        mPasswordView = (EditText) findViewById(R.id.login_password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mEmailSignInButton = (Button) findViewById(R.id.login_button);
        mEmailSignInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mUsernameView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                attemptLogin();
            }
        });

        // The trial button opens the wizard only while no trial is recorded in preferences;
        // trialUrl is used as a format string filled with the device id.
        if (!PrefUtil.getInstance().getTrial())
            findViewById(R.id.trial_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LoginActivity.this, TrialWizardActivity.class);
                    intent.putExtra("url", String.format(ApiUtil.getInstance().trialUrl(), UUIDHandler.getDeviceId(LoginActivity.this.getApplicationContext())));
                    startActivity(intent);
                }
            });
        else
            findViewById(R.id.trial_button).setEnabled(false);

        mLoginResetPassword = (TextView) findViewById(R.id.login_reset_password);
        mLoginResetPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                intent.putExtra("url", ApiUtil.getInstance().resetUrl());
                startActivity(intent);
            }
        });


        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);
        mTextProgressView = findViewById(R.id.login_progress_text);
        mLoginOffline = findViewById(R.id.login_offline);

        mButtonRegister = (Button) findViewById(R.id.login_button_request_access);
        mButtonRegister.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RequestAccessActivity.class);
                startActivity(intent);
            }
        });
        mButtonBackFree = (Button) findViewById(R.id.login_button_back_free);
        mButtonBackFree.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears form mode and skips validation; with no saved credentials (autoLogin
                // false) the task then refreshes data without calling login.
                needFormUi = false;
                attemptLogin(false);
            }
        });


        needFormUi = getIntent().getBooleanExtra(LOGIN_FORM_NEEDED, false);

        String username = PrefUtil.getInstance().getUsername();
        String password = PrefUtil.getInstance().getPassword();

        // The link's email is shown first, but saved credentials below overwrite it.
        if(email!= null && !email.equals("")) {
            mUsernameView.setText(email);
        }

        // Both stored values must be non-empty to enable autoLogin; they go into the fields
        // because attemptLogin reads the credentials from there.
        if (!username.isEmpty() && !password.isEmpty()) {
            mUsernameView.setText(username);
            mPasswordView.setText(password);

            autoLogin = true;

        } else autoLogin = false;

        // The form stays hidden behind the spinner until CheckForUpdates finishes and calls
        // showUI.
        hideUI();

        new CheckForUpdates().execute();
    }

    private void showUI() {

        // showProgress(false) makes the form visible; the network check then either keeps it or
        // swaps it for the offline view.
        showProgress(false);

        if (isNetworkAvailable()) {

            mLoginOffline.setVisibility(View.INVISIBLE);
            mLoginFormView.setVisibility(View.VISIBLE);
            mButtonRegister.setVisibility(View.VISIBLE);
            mButtonBackFree.setVisibility(View.VISIBLE);

        } else {
            mLoginOffline.setVisibility(View.VISIBLE);
            mLoginFormView.setVisibility(View.INVISIBLE);
            mButtonRegister.setVisibility(View.INVISIBLE);
            mButtonBackFree.setVisibility(View.INVISIBLE);
        }
    }

    private void hideUI() {

        // The offline view is hidden here because showProgress never touches it.
        mLoginOffline.setVisibility(View.INVISIBLE);
        mLoginFormView.setVisibility(View.INVISIBLE);
        mButtonRegister.setVisibility(View.INVISIBLE);
        mButtonBackFree.setVisibility(View.INVISIBLE);

        showProgress(true);
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        attemptLogin(true);
    }

    /**
     * Returns silently while a task runs or when offline. needCheck false skips validation only
     * for form mode; autoLogin still forces it.
     */
    private void attemptLogin(boolean needCheck) {
        if (mAuthTask != null || !isNetworkAvailable())
            return;

        // Reset errors.
        mUsernameView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mUsernameView.getText().toString();
        String password = mPasswordView.getText().toString();

        // The lowercased email is what the task sends and what setLogin later stores.
        email = email.toLowerCase();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (autoLogin || (needFormUi && needCheck)) {

            // An empty password passes; a non-empty one must be longer than four characters, so
            // "abcd" fails and "abcde" passes.
            if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
                mPasswordView.setError(getString(R.string.error_invalid_password));
                focusView = mPasswordView;
                cancel = true;
            }


            // Check for a valid email address.
            if (TextUtils.isEmpty(email)) {
                mUsernameView.setError(getString(R.string.error_field_required));
                focusView = mUsernameView;
                cancel = true;
            } else if (!isEmailValid(email)) {
                mUsernameView.setError(getString(R.string.error_invalid_email));
                focusView = mUsernameView;
                cancel = true;
            }

        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();

        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);
            // Setting mAuthTask before execute makes repeated taps return early until the task
            // ends.
            mAuthTask = new UserLoginTask(email, password);
            mAuthTask.execute((Void) null);
        }
    }


    private boolean isEmailValid(String email) {
        // Only looks for an '@', so "a@" passes.
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        // The form and both buttons take the opposite visibility to the spinner and its text; the
        // offline view is left as it is.
        mProgressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mTextProgressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mLoginFormView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        mButtonRegister.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        mButtonBackFree.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected())
            return true;
        return false;
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Lowercased email and password captured when the attempt started; onPostExecute saves
         * these on success.
         */
        private final String mUsername;
        private final String mPassword;

        UserLoginTask(String username, String password) {
            mUsername = username;
            mPassword = password;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            int ret;

            ApiUtil api = ApiUtil.getInstance();

            try {

                message = api.updateUser();

                api.updateCategories();
                api.updateFCM();

                // Without saved credentials or form mode, no login is made and the result is
                // LOGIN_DONE once the refresh succeeds.
                if (autoLogin || needFormUi) {
                    api.login(mUsername, mPassword);
                    message = api.updateUser();
                    api.updateCategories();
                    // IO or JSON errors from updateFCM or bindDevice are only printed and the
                    // result stays LOGIN_DONE; only a false bindDevice gives LOGIN_FAILED_TO_BIND.
                    try {
                        api.updateFCM();
                        if (!api.bindDevice())
                            return LOGIN_FAILED_TO_BIND;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                ret = LOGIN_DONE;

            } catch (PasswordResetRequiredException e) {

                ret = LOGIN_CHANGE_PASSWORD;

            } catch (AmazonClientException | IOException | JSONException e) {
                ret = LOGIN_INCORRECT;
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(final Integer status) {
            // Runs on the UI thread; the guard is cleared first so a new attempt can start in
            // every case. The switch has no default, as doInBackground returns only these four
            // codes.
            mAuthTask = null;

            switch (status) {
                case LOGIN_DONE:

                    AnalyticsUtils.getInstance(getApplicationContext()).logEvent("User","Login", UUIDHandler.getDeviceId(getApplicationContext()));

                    // Storing the credentials that worked sets autoLogin on the next launch;
                    // premium is the inverse of the refreshed user's producer-free flag.
                    PrefUtil.getInstance().setLogin(mUsername, mPassword);
                    PrefUtil.getInstance().setSender(ApiUtil.getInstance().user().getName());
                    PrefUtil.getInstance().setPremium(!ApiUtil.getInstance().user().isProducerFree());

                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);

                    // Passes an article id received by this activity on to MainActivity.
                    if (getIntent().hasExtra(ArticleActivity.ARG_ARTICLE_ID)) {
                        intent.putExtra(ArticleActivity.ARG_ARTICLE_ID, getIntent().getStringExtra(ArticleActivity.ARG_ARTICLE_ID));
                    }

                    startActivity(intent);
                    finish();
                    break;

                case LOGIN_INCORRECT: {
                    showProgress(false);
                    // A null or empty message is treated as a wrong password; otherwise a dialog
                    // reports the user as not active.
                    if (message == null || message.equals("")) {
                        mPasswordView.setError(getString(R.string.error_incorrect_password));
                        mPasswordView.requestFocus();
                    } else {
                        DialogErrorFragment.newInstance("Attenzione", "L'utente non è attivo").show(getSupportFragmentManager(), "DialogErrorFragment");
                    }
                    break;
                }

                case LOGIN_FAILED_TO_BIND:

                    // The form comes back, and the dialog tells the user they are logged in on
                    // another device.
                    showProgress(false);
                    DialogErrorFragment.newInstance("Attenzione", "Gentile cliente, risulti già loggato su un altro device. Esegui il log-out dal menù opzioni").show(getSupportFragmentManager(), "DialogErrorFragment");

                    break;
                case LOGIN_CHANGE_PASSWORD:

                    showProgress(false);
                    // Dismissing this dialog opens changePasswordUrl in the web view.
                    DialogErrorFragment.newInstance("Attenzione", "Gentile cliente, è necessario effettuare l'accesso dal sito web per reimpostare la password", false, new DialogErrorFragment.OnDialogErrorListener() {
                        @Override
                        public void onDismiss() {
                            Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                            intent.putExtra("url", ApiUtil.getInstance().changePasswordUrl());
                            startActivity(intent);
                        }
                    }).show(getSupportFragmentManager(), "DialogErrorFragment");

                    break;
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the guard and shows the form again.
            mAuthTask = null;
            showProgress(false);
        }
    }

    /**
     * Fetches update info in the background; on an IO or JSON error it yields null, which
     * onPostExecute handles like an up-to-date result.
     */
    public class CheckForUpdates extends AsyncTask<Void, Void, UpdateInfo> {

        @Override
        protected UpdateInfo doInBackground(Void... params) {

            UpdateInfo info = null;

            try {

                info = ApiUtil.getInstance().checkUpdates();

            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            return info;
        }

        @Override
        protected void onPostExecute(final UpdateInfo info) {

            if (info != null && !info.isUpToDate()) {

                // For a required update, dismissing the dialog opens the download URL, and the
                // form is neither shown nor submitted in this branch; the same holds when an
                // optional update is confirmed.
                if (info.isRequired()) {
                    DialogErrorFragment.newInstance("Attenzione", "E' disponibile un nuovo aggiornamento mandatorio, verrai indirizzato alla pagina per il download", false, new DialogErrorFragment.OnDialogErrorListener() {
                        @Override
                        public void onDismiss() {
                            Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                            intent.putExtra("url", info.getUrl());
                            startActivity(intent);
                        }
                    }).show(getSupportFragmentManager(), "DialogErrorFragment");
                } else {

                    DialogRequestFragment.newInstance("Attenzione", "E' disponibile un nuovo aggiornamento, vuoi essere indirizzato alla pagina per il download?", new DialogRequestFragment.OnDialogRequestListener() {
                        @Override
                        public void onConfirmed() {
                            Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                            intent.putExtra("url", info.getUrl());
                            startActivity(intent);
                        }

                        @Override
                        public void onCanceled() {
                            // Declining an optional update continues as if the app were up to
                            // date, after SPLASH_DELAY.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showUI();
                                    if (!needFormUi)
                                        attemptLogin();

                                }
                            }, SPLASH_DELAY);
                        }
                    }).show(getSupportFragmentManager(), "DialogRequestFragment");

                }
            } else {
                // Up to date or check failed: after SPLASH_DELAY, show the UI and log in straight
                // away unless the form is needed.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        showUI();

                        if (!needFormUi)
                            attemptLogin();
                    }
                }, SPLASH_DELAY);
            }

        }


    }

}
