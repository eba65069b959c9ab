/*
 * Drives the account screens through the launcher activity and checks what reaches the StubServer,
 * as well as which activity and which web page each action starts. Small helpers open the log-in
 * form, wait for a view to become visible, fill several fields at once and read the URL a WebView
 * last recorded. Each test relies on AppTestCase to reset the server and the API singleton before
 * it runs. Tests that need a session call enter, either with empty credentials for a guest or with
 * a premium account.
 */
package it.agi.android.agiproducer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import it.agi.android.agiproducer.utils.ApiUtil;
import it.agi.android.agiproducer.utils.PrefUtil;
import it.agi.android.agiproducer.utils.UUIDHandler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Request access, web pages, trial and wizard, options and log-out, support. */
public class AccountScreensTest extends AppTestCase {

    /**
     * Base that every web page the app opens is expected under; each expected URL is this plus a
     * path such as reset, help, wizard or trial.
     */
    private static final String WEB = "http://localhost:8089/web/";

    /**
     * Starts LoginActivity from the launch intent with LOGIN_FORM_NEEDED set to true.
     */
    private LoginActivity form() {
        return startLogin(new Intent().putExtra(LoginActivity.LOGIN_FORM_NEEDED, true));
    }

    /**
     * Returns the view only once it is VISIBLE, polling through waitFor, which fails after 300
     * idle steps. The view is looked up once, before waiting, so it must already be in the layout.
     */
    private static View shown(final Activity a, int id) throws Exception {
        final View view = a.findViewById(id);
        waitFor(() -> view.getVisibility() == View.VISIBLE);
        return view;
    }

    /**
     * Takes alternating ids and texts, e.g. (id1, "a", id2, "b") sets two EditTexts. An odd count
     * throws ArrayIndexOutOfBoundsException when it reaches the last id.
     */
    private static void fill(Activity a, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
    }

    /**
     * The URL is read from Robolectric's WebView shadow, which records what was requested, not a
     * rendered page.
     */
    private static String url(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void requestAccessChecksTheFormAndSendsItToRegister() throws Exception {
        shown(form(), R.id.login_button_request_access).performClick();
        final RequestAccessActivity request = launch(RequestAccessActivity.class, nextStarted(RequestAccessActivity.class));
        // Surname is left empty, so the send click must set an error on that field.
        fill(request, R.id.request_access_name, "Nicolò", R.id.request_access_email, "free@agi.it", R.id.request_access_company, "Rossi Srl");
        request.findViewById(R.id.request_access_send).performClick();
        assertNotNull(((EditText) request.findViewById(R.id.request_access_surname)).getError());

        fill(request, R.id.request_access_surname, "Rossi");
        // The next register call fails once. After its error dialog is dismissed and the looper
        // idles, the server must hold no registration.
        server.failNext("register", 1);
        request.findViewById(R.id.request_access_send).performClick();
        dialog(request, "DialogErrorFragment").dismiss();
        idle();
        assertTrue(server.registrations().isEmpty());

        // With the server working again, the email used so far still yields an error dialog and
        // keeps the activity open. Only after the email is changed does the form go through.
        request.findViewById(R.id.request_access_send).performClick();
        dialog(request, "DialogErrorFragment");
        assertFalse(request.isFinishing());
        fill(request, R.id.request_access_email, "mario@rossi.it");
        request.findViewById(R.id.request_access_send).performClick();
        // Polls until the server records a registration, then compares all four fields joined by
        // spaces.
        JSONObject sent = waitFor(() -> server.registrations().isEmpty() ? null : server.registrations().get(0));
        assertEquals("Nicolò Rossi mario@rossi.it Rossi Srl", sent.getString("name") + " " + sent.getString("surname") + " "
                + sent.getString("email") + " " + sent.getString("company"));
        // On success the activity finishes and the request_sent toast is shown.
        waitFor(request::isFinishing);
        assertEquals(request.getString(R.string.request_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetPasswordAndHelpOpenTheirPages() throws Exception {
        // Reset opens from the log-in form and help from the main screen's drawer. Each starts
        // WebViewActivity with its own page.
        shown(form(), R.id.login_reset_password).performClick();
        assertEquals(WEB + "reset", url(launch(WebViewActivity.class, nextStarted(WebViewActivity.class))));
        enter("", "").findViewById(R.id.drawer_help_button).performClick();
        assertEquals(WEB + "help", url(launch(WebViewActivity.class, nextStarted(WebViewActivity.class))));
    }

    @Test
    public void trialSignUpCarriesTheDeviceIdAndLinksBackToTheLogInForm() throws Exception {
        // For a guest, the premium drawer item starts the trial wizard with the wizard page as its
        // url extra. The welcome dialog's trial button then starts the trial page.
        MainActivity main = enter("", "");
        main.findViewById(R.id.drawer_funzionalità_premium).performClick();
        assertEquals(WEB + "wizard", nextStarted(TrialWizardActivity.class).getStringExtra("url"));

        click(dialog(main, "DialogWelcomeFragment"), R.id.dialog_welcome_btn_trial);
        TrialWizardActivity trial = launch(TrialWizardActivity.class, nextStarted(TrialWizardActivity.class));
        WebView page = (WebView) trial.findViewById(R.id.webview);
        // The trial page URL carries the installation id from UUIDHandler as its device parameter.
        assertEquals(WEB + "trial?device=" + UUIDHandler.getDeviceId(app), shadowOf(page).getLastLoadedUrl());
        // The client intercepts the app's own scheme: it returns true, finishes the wizard and
        // starts the log-in activity, which fills in the email from the query.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "agiproducer://login?email=free@agi.it"));
        assertTrue(trial.isFinishing());
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), app.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        LoginActivity login = startLogin(back);
        assertEquals("free@agi.it", ((EditText) login.findViewById(R.id.login_username)).getText().toString());
        shown(login, R.id.login_form);
        // A plain launch afterwards shows the trial button disabled.
        assertFalse(startLogin(null).findViewById(R.id.trial_button).isEnabled());
    }

    @Test
    public void premiumUsersSeeTheTutorialOnce() throws Exception {
        enter("premium@agi.it", "premium1");
        // On the first premium entry the tutorial on the wizard page starts after the main screen.
        // The second entry starts nothing after the main screen.
        Intent tutorial = nextStarted(TrialWizardActivity.class);
        assertEquals(WEB + "wizard", url(launch(TrialWizardActivity.class, tutorial)));
        enter("premium@agi.it", "premium1");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void logOutShowsTheFormFreesTheAccountAndTheNextStartIsAsGuest() throws Exception {
        enter("premium@agi.it", "premium1").findViewById(R.id.drawer_option_settings).performClick();
        OptionActivity options = launch(OptionActivity.class, nextStarted(OptionActivity.class));
        // The options screen names the signed-in user. Logging out opens the log-in form, clears
        // the premium flag and removes the account from the server's bound devices.
        assertEquals("Utente: Mario Rossi", ((TextView) options.findViewById(R.id.option_user)).getText().toString());
        options.findViewById(R.id.option_logout).performClick();
        shown(launch(LoginActivity.class, nextStarted(LoginActivity.class)), R.id.login_form);
        assertFalse(PrefUtil.getInstance().getPremium());
        assertFalse(server.boundDevices().containsKey("premium@agi.it"));
        // A later plain launch goes straight to the main screen, and the API reports the guest
        // user.
        startLogin(null);
        nextStarted(MainActivity.class);
        assertEquals("Ospite", ApiUtil.getInstance().user().getName());
    }

    @Test
    public void theSupportFormReachesTheServer() throws Exception {
        // The support form is opened from the drawer. The test waits for the server to record the
        // submission, then checks its email and message.
        enter("", "").findViewById(R.id.drawer_option_support).performClick();
        RequestSupportActivity support = launch(RequestSupportActivity.class, nextStarted(RequestSupportActivity.class));
        fill(support, R.id.request_support_name, "Mario Rossi", R.id.request_support_email, "mario@rossi.it", R.id.request_support_message, "Non vedo le notizie");
        support.findViewById(R.id.request_support_send).performClick();
        JSONObject sent = waitFor(() -> server.supports().isEmpty() ? null : server.supports().get(0));
        assertEquals("mario@rossi.it", sent.getString("email"));
        assertEquals("Non vedo le notizie", sent.getString("message"));
    }
}
