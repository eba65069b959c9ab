/*
 * Drives the log-in screen and its start-up update check against the test server. startLogin opens
 * the screen, form waits for the form to show, type fills both fields and presses the button, and
 * refused and error read the error that validation puts on a field. Each test sets the server's
 * answers (versions, one-off failures, bound devices, push configs), and page opens a
 * WebViewActivity to read the URL it loaded. The last test reads ApiUtil's private token field
 * through reflection while it moves the shadow clock.
 */
package it.agi.android.agiproducer;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

import it.agi.android.agiproducer.fragments.MainArticlesFragment;
import it.agi.android.agiproducer.utils.ApiUtil;
import it.agi.android.agiproducer.utils.PrefUtil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start and update check, log in, session upkeep and their rules. */
public class LoginTest extends AppTestCase {

    /**
     * Download page URL that both kinds of update dialog are expected to open.
     */
    private static final String DOWNLOAD = "http://localhost:8089/web/download";

    /**
     * Passes LOGIN_FORM_NEEDED in the intent and returns once the form is VISIBLE, so callers can
     * type at once.
     */
    private LoginActivity form() throws Exception {
        final LoginActivity login = startLogin(new Intent().putExtra(LoginActivity.LOGIN_FORM_NEEDED, true));
        waitFor(() -> login.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        return login;
    }

    private static void type(Activity a, String user, String pass) {
        ((EditText) a.findViewById(R.id.login_username)).setText(user);
        ((EditText) a.findViewById(R.id.login_password)).setText(pass);
        a.findViewById(R.id.login_button).performClick();
    }

    /**
     * Gives null when the field has no error, so a failed assertEquals shows null instead of
     * throwing.
     */
    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * Asserts that the message is set on the given field and that the form stays visible, which
     * means the log-in did not go ahead.
     */
    private static void refused(Activity a, String user, String pass, int field, int message) {
        type(a, user, pass);
        assertEquals(a.getString(message), error(a, field));
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_form).getVisibility());
    }

    /**
     * Launches the web screen with the given intent and returns the last URL its WebView loaded,
     * as recorded by the Robolectric shadow.
     */
    private String page(Intent intent) {
        WebViewActivity web = launch(WebViewActivity.class, intent);
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void aRequiredUpdateLeadsOnlyToTheDownloadPage() throws Exception {
        // With this version pair the update is required. The error dialog can't be cancelled, and
        // its button opens the download page.
        server.setVersions("2.1", "2.1");
        DialogFragment d = dialog(startLogin(null), "DialogErrorFragment");
        assertFalse(d.isCancelable());
        click(d, R.id.dialog_error_btn);
        assertEquals(DOWNLOAD, page(nextStarted(WebViewActivity.class)));
        // Runs the looper 40 more times and then expects no further screen to start, so a required
        // update never goes on to the main screen.
        for (int i = 0; i < 40; i++)
            idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anOptionalUpdateAsksAndAFailedCheckGoesOn() throws Exception {
        // With this pair the update is optional. Confirming opens the download page, cancelling
        // goes on to MainActivity, and one failed update check also goes on.
        server.setVersions("2.1", "1.5");
        click(dialog(startLogin(null), "DialogRequestFragment"), R.id.dialog_request_btn_confirm);
        assertEquals(DOWNLOAD, page(nextStarted(WebViewActivity.class)));
        click(dialog(startLogin(null), "DialogRequestFragment"), R.id.dialog_request_btn_cancel);
        nextStarted(MainActivity.class);
        server.failNext("update", 1);
        startLogin(null);
        nextStarted(MainActivity.class);
    }

    @Test
    public void withoutNetworkOnlyTheOfflineNoticeShows() throws Exception {
        // With no active network, only the offline notice may show; the form and the back-to-free
        // button stay INVISIBLE.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LoginActivity login = startLogin(null);
        waitFor(() -> login.findViewById(R.id.login_offline).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.login_button_back_free).getVisibility());
    }

    @Test
    public void logInFromAccediSavesItAndTheNextStartLogsInAutomatically() throws Exception {
        enter("", "").findViewById(R.id.drawer_accedi_premium).performClick();
        final LoginActivity login = launch(LoginActivity.class, nextStarted(LoginActivity.class));
        waitFor(() -> login.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        // The user name is typed with capitals. The saved name must be all lower case, the account
        // must be premium, and the server must have the device bound to it.
        type(login, "Premium@AGI.it", "premium1");
        nextStarted(MainActivity.class);
        assertEquals("premium@agi.it", PrefUtil.getInstance().getUsername());
        assertTrue(PrefUtil.getInstance().getPremium());
        assertTrue(server.boundDevices().containsKey("premium@agi.it"));
        // Asserts that no string resource with that name exists in the app package.
        assertEquals(0, app.getResources().getIdentifier("aws_secret_key", "string", app.getPackageName()));
        // After a restart, the log-in screen must move straight to MainActivity using the saved
        // log-in, and the user's data must be loaded again.
        startApp();
        startLogin(null);
        nextStarted(MainActivity.class);
        assertEquals("Mario Rossi", ApiUtil.getInstance().user().getName());
    }

    @Test
    public void theFormChecksItsFieldsAndShowsEachFailedLogIn() throws Exception {
        final LoginActivity login = form();
        // Three local checks: an empty user name, a user name without '@', and a password that is
        // too short.
        refused(login, "", "premium1", R.id.login_username, R.string.error_field_required);
        refused(login, "premium.agi.it", "premium1", R.id.login_username, R.string.error_invalid_email);
        refused(login, "premium@agi.it", "prem", R.id.login_password, R.string.error_invalid_password);

        // A wrong password is only rejected by the server, so the test waits for the field error
        // instead of reading it at once.
        type(login, "premium@agi.it", "wrongpass");
        assertEquals(login.getString(R.string.error_incorrect_password), waitFor(() -> error(login, R.id.login_password)));

        // Binding this account to another device first makes its log-in end in an error dialog
        // whose text mentions the other device. The dialog must go away once its button is
        // clicked.
        server.boundDevices().put("free@agi.it", "another-device");
        type(login, "free@agi.it", "freeuser");
        DialogFragment d = dialog(login, "DialogErrorFragment");
        assertTrue(((TextView) d.getDialog().findViewById(R.id.dialog_error_text)).getText().toString().contains("altro device"));
        click(d, R.id.dialog_error_btn);
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("DialogErrorFragment") == null);

        // This account must change its password. The dialog can't be cancelled, its button opens
        // the change-password page, and the saved user name stays empty.
        type(login, "reset@agi.it", "resetme");
        d = dialog(login, "DialogErrorFragment");
        assertFalse(d.isCancelable());
        click(d, R.id.dialog_error_btn);
        assertEquals("http://localhost:8089/web/change-password", page(nextStarted(WebViewActivity.class)));
        assertEquals("", PrefUtil.getInstance().getUsername());

        // An inactive account gets the server's message shown in the error dialog.
        type(login, "inactive@agi.it", "inactive");
        d = dialog(login, "DialogErrorFragment");
        assertEquals("L'utente non è attivo", ((TextView) d.getDialog().findViewById(R.id.dialog_error_text)).getText().toString());
    }

    @Test
    public void withoutAUserMainGoesBackToLogInAndLogInResendsThePushConfig() throws Exception {
        // Opening MainActivity with no user must redirect to LoginActivity.
        launch(MainActivity.class, new Intent(app, MainActivity.class));
        nextStarted(LoginActivity.class);
        String id = FirebaseInstanceId.getInstance().getId();
        JSONObject rules = new JSONObject("{\"categories\":[\"/network/agi\"],\"keywords\":[\"borsa\"],\"breaking\":true}");
        // Stores a push config with an old token under this device's id. After log-in, the server
        // must hold the same rules together with the current Firebase token.
        server.pushConfigs().put(id, new JSONObject().put("device_id", id).put("token", "old").put("rules", rules));
        enter("premium@agi.it", "premium1");
        JSONObject sent = server.pushConfigs().get(id);
        assertEquals(rules.toString(), sent.getJSONObject("rules").toString());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), sent.opt("token"));
    }

    @Test
    @Config(instrumentedPackages = "it.agi.android.agiproducer.utils.ApiUtil")
    public void theTokenIsRefreshedOnlyAfterFifteenMinutes() throws Exception {
        MainActivity main = enter("premium@agi.it", "premium1");
        // The field is private, so it is read through reflection; the Config annotation adds
        // ApiUtil to instrumentedPackages for this test.
        Field token = ApiUtil.class.getDeclaredField("token");
        token.setAccessible(true);
        Object first = token.get(ApiUtil.getInstance());
        // After 14 minutes a reload keeps the same token. Two more minutes, 16 in all, must give a
        // new one, so the limit lies between the two.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(14));
        reload(main);
        assertEquals(first, token.get(ApiUtil.getInstance()));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        reload(main);
        assertNotEquals(first, token.get(ApiUtil.getInstance()));
    }

    /**
     * Waits for a filled list, calls loadArticlesData directly, and expects the adapter to be
     * empty right after the call and filled again later. This shows that each reload fetches the
     * list anew.
     */
    private static void reload(MainActivity main) throws Exception {
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.fragment_articles_recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        ((MainArticlesFragment) main.getSupportFragmentManager().findFragmentByTag("MainArticlesFragment")).loadArticlesData();
        assertEquals(0, list.getAdapter().getItemCount());
        waitFor(() -> list.getAdapter().getItemCount() > 0);
    }
}
