/*
 * Covers writing mails. newMail opens MailActivity from the main screen's add button, type sets a
 * view's text, and results are checked both in MailDao and in what the test server received. list
 * waits for a RecyclerView that has items, and clickItem lays the list out by hand so that a
 * holder exists at the position. The tests cover a send that fails and then succeeds with
 * attachments, saving a mail started from an article, user kinds that get no add button, a main
 * screen built before log-in, and search and reopen in the local tab.
 */
package it.agi.android.agiproducer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import it.agi.android.agiproducer.daos.MailDao;
import it.agi.android.agiproducer.entities.Mail;
import it.agi.android.agiproducer.fragments.MainLocalFragment;
import it.agi.android.agiproducer.models.ArticleListItem;
import it.agi.android.agiproducer.utils.DBUtil;

import static it.agi.android.agiproducer.ArticleDetailTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Writing, keeping and sending mails; the local mails tab. */
public class MailTest extends AppTestCase {

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Returns null until the view exists and has at least one item, and waitFor keeps polling
     * until then.
     */
    private static RecyclerView list(final Activity a, final int id) throws Exception {
        return waitFor(() -> {
            RecyclerView r = (RecyclerView) a.findViewById(id);
            return r != null && r.getAdapter().getItemCount() > 0 ? r : null;
        });
    }

    /**
     * Measures the list and lays it out at 1000 by 5000 pixels so a holder exists for pos; without
     * a layout, findViewHolderForAdapterPosition returns null.
     */
    private static void clickItem(RecyclerView r, int pos) {
        r.measure(0, 0);
        r.layout(0, 0, 1000, 5000);
        r.findViewHolderForAdapterPosition(pos).itemView.performClick();
    }

    private MailActivity newMail(MainActivity main) throws Exception {
        main.findViewById(R.id.article_button_add_new).performClick();
        return launch(MailActivity.class, nextStarted(MailActivity.class));
    }

    private static MailDao dao() {
        return DBUtil.getInstance().mailDao();
    }

    @Test
    public void premiumWritesMailsFromMainAndArticleKeepsTheDraftWhenSendingFailsAndSendsTheAttachment() throws Exception {
        MainActivity main = enter("premium@agi.it", "premium1");
        RecyclerView articles = list(main, R.id.fragment_articles_recyclerview);
        MailActivity mail = newMail(main);
        type(mail, R.id.mail_email, "desk@agi.it");
        type(mail, R.id.mail_title, "Titolo");
        type(mail, R.id.mail_text, "Testo");
        // The attach button must start an ACTION_GET_CONTENT pick. The test answers it twice, once
        // with a file Uri and once with a document Uri whose stream is registered on the shadow
        // resolver, which gives two attachment rows.
        mail.findViewById(R.id.mail_attach).performClick();
        Intent pick = shadowOf(mail).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File file = new File(app.getCacheDir(), "nota.txt");
        Files.write(file.toPath(), "allegato".getBytes());
        shadowOf(mail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fmeteo.txt");
        shadowOf(app.getContentResolver()).registerInputStream(document, new ByteArrayInputStream("sole".getBytes()));
        shadowOf(mail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals(2, ((ViewGroup) mail.findViewById(R.id.mail_attachments)).getChildCount());

        // One failed send must show the error dialog, keep the stored mail unsent and leave the
        // server with no mails.
        server.failNext("mail", 1);
        mail.findViewById(R.id.mail_send).performClick();
        dialog(mail, "DialogErrorFragment");
        assertFalse(dao().all().get(0).isSent());
        assertTrue(server.mails().isEmpty());

        // The retry must post recipient, title, text and both attachments, the first with its
        // content Base64-encoded; flag 0 is Base64.DEFAULT.
        mail.findViewById(R.id.mail_send).performClick();
        JSONObject sent = waitFor(() -> server.mails().isEmpty() ? null : server.mails().get(0));
        assertEquals("desk@agi.it Titolo Testo", sent.getString("recipient") + " " + sent.getString("title") + " " + sent.getString("text"));
        JSONObject attachment = sent.getJSONArray("attachments").getJSONObject(0);
        assertEquals("nota.txt", attachment.getString("filename"));
        assertEquals("allegato", new String(Base64.decode(attachment.getString("content"), 0)));
        assertEquals("meteo.txt", sent.getJSONArray("attachments").getJSONObject(1).getString("filename"));
        // After a successful send, the screen finishes and the stored mail is marked sent.
        waitFor(mail::isFinishing);
        assertTrue(dao().all().get(0).isSent());

        // A mail started from an article gets the article's title and a non-empty text. Saving it
        // finishes the screen and stores a second mail without sending it.
        clickItem(articles, 0);
        Intent intent = nextStarted(ArticleActivity.class);
        ArticleActivity article = launch(ArticleActivity.class, intent);
        article.findViewById(R.id.article_button_add_new).performClick();
        MailActivity fromArticle = launch(MailActivity.class, nextStarted(MailActivity.class));
        assertEquals(((ArticleListItem) intent.getSerializableExtra(ArticleActivity.ARG_ARTICLE_ITEM)).getTitle(), text(fromArticle, R.id.mail_title));
        assertFalse(text(fromArticle, R.id.mail_text).isEmpty());
        fromArticle.findViewById(R.id.mail_save).performClick();
        assertTrue(fromArticle.isFinishing());
        assertEquals(2, dao().all().size());
        assertEquals(1, server.mails().size());
    }

    @Test
    public void freeUsersGetTheWelcomeDialogAndReadOnlyUsersNoNewMailButton() throws Exception {
        // For a free user the add button brings up the welcome dialog. For a read-only user the
        // add and local buttons are GONE.
        MainActivity main = enter("free@agi.it", "freeuser");
        main.findViewById(R.id.article_button_add_new).performClick();
        dialog(main, "DialogWelcomeFragment");

        main = enter("readonly@agi.it", "readonly");
        assertEquals(View.GONE, main.findViewById(R.id.article_button_add_new).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_button_local).getVisibility());
    }

    @Test
    public void mainCreatedBeforeTheUserIsLoadedOpensTheLocalTabAndNewMailOnceItIs() throws Exception {
        // MainActivity is launched before any user exists. Once enter logs in, that same instance
        // must open MainLocalFragment from its local button, and its add button must start
        // MailActivity.
        MainActivity early = launch(MainActivity.class, new Intent(app, MainActivity.class));
        enter("premium@agi.it", "premium1");
        early.findViewById(R.id.main_button_local).performClick();
        idle();
        assertTrue(early.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof MainLocalFragment);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        early.findViewById(R.id.article_button_add_new).performClick();
        assertStarted(shadowOf(app).getNextStartedActivity(), MailActivity.class);
    }

    /**
     * Sets the query, presses Enter and reads the local list's count at once, so the filter must
     * apply without waiting.
     */
    private static int search(MainActivity main, String query) throws Exception {
        type(main, R.id.advanced_search_search, query);
        main.findViewById(R.id.advanced_search_search).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        return ((RecyclerView) main.findViewById(R.id.fragment_local_recyclerview)).getAdapter().getItemCount();
    }

    @Test
    public void localTabListsDraftsAndSentMailsSearchesRecipientTitleTextAndReopensADraftToSend() throws Exception {
        MainActivity main = enter("premium@agi.it", "premium1");
        MailActivity mail = newMail(main);
        type(mail, R.id.mail_title, "Bozza meteo");
        type(mail, R.id.mail_text, "pioggia");
        mail.findViewById(R.id.mail_save).performClick();
        mail = newMail(main);
        type(mail, R.id.mail_email, "desk@agi.it");
        type(mail, R.id.mail_title, "Inviata");
        type(mail, R.id.mail_text, "sole");
        mail.findViewById(R.id.mail_send).performClick();
        waitFor(mail::isFinishing);

        main.findViewById(R.id.main_button_local).performClick();
        RecyclerView local = list(main, R.id.fragment_local_recyclerview);
        assertEquals(2, local.getAdapter().getItemCount());
        // "desk" matches a recipient, "meteo" a title and "pioggia" a text; "neve" matches
        // nothing, and an empty query brings back both mails.
        assertEquals(1, search(main, "desk"));
        assertEquals(1, search(main, "meteo"));
        assertEquals(1, search(main, "pioggia"));
        assertEquals(0, search(main, "neve"));
        assertEquals(2, search(main, ""));

        List<Mail> all = dao().all();
        // The test does not rely on the order of all(); the draft is whichever mail is not sent.
        Mail draft = all.get(0).isSent() ? all.get(1) : all.get(0);
        search(main, "pioggia");
        local.getChildAt(0).performClick();
        clickItem(local, 0);
        // The intent must carry the draft's id, so reopening loads that draft with its title.
        Intent intent = nextStarted(MailActivity.class);
        assertEquals(draft.getId(), intent.getLongExtra(MailActivity.ARG_MAIL_ID, 0));
        mail = launch(MailActivity.class, intent);
        assertEquals("Bozza meteo", text(mail, R.id.mail_title));
        type(mail, R.id.mail_email, "capo@agi.it");
        mail.findViewById(R.id.mail_send).performClick();
        waitFor(mail::isFinishing);
        // Sending the reopened draft posts it as the server's second mail and marks the same row
        // sent, which leaves two stored mails.
        assertEquals("Bozza meteo", server.mails().get(1).getString("title"));
        assertTrue(dao().find(draft.getId()).isSent());
        assertEquals(2, dao().all().size());
    }
}
