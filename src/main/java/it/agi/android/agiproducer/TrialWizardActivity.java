/*
 * Shows the page given in the "url" extra in a WebView with JavaScript enabled. Opening the wizard
 * URL turns the tutorial flag off. Links whose URL starts with "http" load inside the WebView. Any
 * other link goes to the system as ACTION_VIEW with the login-form extra and closes this screen.
 * When the page is not the wizard, such a link also sets the trial flag.
 */
package it.agi.android.agiproducer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.agi.android.agiproducer.utils.ApiUtil;
import it.agi.android.agiproducer.utils.PrefUtil;

/**
 * Trial sign-up page or premium wizard (extra "url"); app links leave the page for the app.
 */
public class TrialWizardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        String url = getIntent().getStringExtra("url");
        if (url.equals(ApiUtil.getInstance().wizardUrl()))
            PrefUtil.getInstance().setTutorial(false);

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both http and https URLs start with "http", so both stay in the page.
                if (url.startsWith("http"))
                    return false;
                if (!getIntent().getStringExtra("url").equals(ApiUtil.getInstance().wizardUrl()))
                    PrefUtil.getInstance().setTrial(true);
                // The system resolves the intent from the link's URI; the extra asks LoginActivity
                // to show its form.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra(LoginActivity.LOGIN_FORM_NEEDED, true));
                finish();
                return true;
            }
        });
        webView.loadUrl(url);
    }
}
