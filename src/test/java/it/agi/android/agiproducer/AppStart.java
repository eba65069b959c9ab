/*
 * Launches the app the way the system does and prints where it lands. It starts the StubServer,
 * resolves the package's launch intent to its activity class and sets that activity up. It then
 * follows each started activity until MainActivity, waits for the article list to fill and prints
 * each title. Unlike AppTestCase, it resets neither the server nor the API singleton.
 */
package it.agi.android.agiproducer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

import static it.agi.android.agiproducer.AppTestCase.idle;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the stand-in server, then the launcher activity as Android starts it; the app goes its own
 * way to the main screen, and what the main screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the resolved component, so the test follows whatever the
        // manifest declares; the cast is unchecked, hence the suppression.
        Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        Robolectric.buildActivity(launcher, launch).setup();

        Intent next = null;
        // Intermediate screens are printed and skipped. waitForStartedActivity throws if nothing
        // starts within 300 idle steps.
        while (next == null || !next.getComponent().getClassName().equals(MainActivity.class.getName())) {
            next = waitForStartedActivity(app);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.fragment_articles_recyclerview);
        // Gives up after 300 idle steps and looks the list up again on each one; the count printed
        // below is whatever the adapter then holds.
        for (int i = 0; i < 300 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            idle();
            list = (RecyclerView) main.findViewById(R.id.fragment_articles_recyclerview);
        }

        System.out.println("Schermata: " + main.getClass().getSimpleName() + " (" + list.getAdapter().getItemCount() + " articoli)");
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Binds each position into a fresh holder rather than reading laid-out rows, so rows
            // off screen are printed too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            System.out.println("  " + ((TextView) holder.itemView.findViewById(R.id.recyclerview_article_title)).getText());
        }
    }

    /**
     * Takes one started intent per successful poll; between polls each idle sleeps 20 ms and
     * advances the main looper by 100 ms.
     */
    private static Intent waitForStartedActivity(Application app) {
        for (int i = 0; i < 300; i++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                System.out.println("Avviata: " + intent.getComponent().getShortClassName());
                return intent;
            }
            idle();
        }
        throw new IllegalStateException("nessuna schermata avviata");
    }
}
