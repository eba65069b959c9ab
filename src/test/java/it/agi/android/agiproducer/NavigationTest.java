/*
 * Checks the main screen's drawer and back handling. Each drawer item must start its activity, the
 * help, trial and wizard items with a url on the test server, and the search and home items swap
 * the main fragment. Back first closes an open drawer; only a second back asks before exiting, and
 * confirming finishes the screen.
 */
package it.agi.android.agiproducer;

import android.app.Activity;
import android.content.Intent;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;

import it.agi.android.agiproducer.fragments.AdvancedSearchFragment;
import it.agi.android.agiproducer.fragments.MainArticlesFragment;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drawer navigation and the exit confirmation on back. */
public class NavigationTest extends AppTestCase {

    @Test
    @SuppressWarnings("unchecked")
    public void drawerItemsOpenTheirScreens() throws Exception {
        MainActivity main = enter("", "");
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The three arrays are read by the same index, so an item, its screen and its url path
        // must sit at the same position; null skips the url check.
        int[] ids = {R.id.drawer_option_user, R.id.drawer_option_settings, R.id.drawer_option_support, R.id.drawer_help_button,
                R.id.drawer_alert_button, R.id.drawer_accedi_premium, R.id.drawer_trial_premium, R.id.drawer_funzionalità_premium};
        Class<?>[] screens = {OptionActivity.class, OptionActivity.class, RequestSupportActivity.class, WebViewActivity.class,
                AlertActivity.class, LoginActivity.class, TrialWizardActivity.class, TrialWizardActivity.class};
        String[] urls = {null, null, null, "/web/help", null, null, "/web/trial?device=", "/web/wizard"};
        for (int i = 0; i < ids.length; i++) {
            while (shadowOf(app).getNextStartedActivity() != null) ;
            main.findViewById(ids[i]).performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertStarted(intent, (Class<? extends Activity>) screens[i]);
            // startsWith leaves the rest of the url free, such as the value after the trial path's
            // device parameter.
            assertTrue(urls[i] == null || intent.getStringExtra("url").startsWith("http://localhost:8089" + urls[i]));
        }
        main.findViewById(R.id.drawer_option_search).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof AdvancedSearchFragment);
        main.findViewById(R.id.drawer_option_home).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof MainArticlesFragment);
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeExiting() throws Exception {
        MainActivity main = enter("", "");
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        // Calls computeScroll on each poll so the drawer's closing slide moves on between checks.
        waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DialogRequestFragment"));
        main.onBackPressed();
        click(dialog(main, "DialogRequestFragment"), R.id.dialog_request_btn_confirm);
        assertTrue(main.isFinishing());
    }
}
