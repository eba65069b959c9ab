/*
 * Covers the article detail screen, opened from the news list, from the bookmarks tab or by a
 * notification id. It checks browsing with buttons and swipes, read marks, bookmarks kept on the
 * server, the share text and the media page. Helpers wait for a list to bind its first row, open a
 * row by clicking it and launching the ArticleActivity intent it starts, press a button until the
 * title changes, and synthesize horizontal swipes. Each test first enters the app as a guest or as
 * a premium user, except the notification test, which launches with an article id.
 */
package it.agi.android.agiproducer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import it.agi.android.agiproducer.utils.DBUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Article detail, bookmarks, share, media. */
public class ArticleDetailTest extends AppTestCase {

    /**
     * Returns the list once it has items and a view holder at position 0, that is, once it has
     * been laid out.
     */
    static RecyclerView list(final Activity a, final int id) throws Exception {
        return waitFor(() -> {
            RecyclerView r = (RecyclerView) a.findViewById(id);
            return r != null && r.getAdapter().getItemCount() > 0 && r.findViewHolderForAdapterPosition(0) != null ? r : null;
        });
    }

    /**
     * Scrolls so that the row is bound, clicks it, and launches the intent the click started. The
     * intent is round-tripped through a Parcel so that its extras are rebuilt the way a real
     * delivery would rebuild them; an extra that cannot be parcelled fails here.
     */
    ArticleActivity open(RecyclerView r, int pos) throws Exception {
        r.scrollToPosition(pos);
        idle();
        r.findViewHolderForAdapterPosition(pos).itemView.performClick();
        Parcel p = Parcel.obtain();
        nextStarted(ArticleActivity.class).writeToParcel(p, 0);
        p.setDataPosition(0);
        return launch(ArticleActivity.class, Intent.CREATOR.createFromParcel(p));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns once the activity finishes or the title changes. A press that does neither times out
     * in waitFor.
     */
    static void press(final ArticleActivity a, int id) throws Exception {
        final String before = text(a, R.id.article_title_value);
        a.findViewById(id).performClick();
        waitFor(() -> a.isFinishing() || !before.equals(text(a, R.id.article_title_value)));
    }

    /**
     * Sends down, move and up events at y = 300, from 1000 - to to to. For example, to = 100
     * swipes left from 900 to 100, and to = 900 swipes right from 100 to 900.
     */
    static void swipe(ArticleActivity a, float to) {
        long t = SystemClock.uptimeMillis();
        float from = 1000 - to;
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 300, 0));
        idle();
    }

    @Test
    public void articleFromTheListIsMarkedReadAndBrowsedByButtonsAndSwipes() throws Exception {
        MainActivity main = enter("", "");
        RecyclerView r = list(main, R.id.fragment_articles_recyclerview);
        ArticleActivity a = open(r, 0);
        assertEquals("=== Crisi di governo, il premier sale al Quirinale", text(a, R.id.article_title_value));
        // Opening the article records it in the read table.
        assertNotNull(DBUtil.getInstance().readDao().find("AGI-0001"));
        press(a, R.id.article_next);
        assertEquals("== Borsa: Milano chiude in rialzo del 2%", text(a, R.id.article_title_value));
        press(a, R.id.article_prev);
        assertTrue(text(a, R.id.article_title_value).startsWith("=== Crisi"));
        // A left swipe goes to the next article and a right swipe goes back, as the buttons do.
        swipe(a, 100);
        waitFor(() -> text(a, R.id.article_title_value).startsWith("== Borsa"));
        swipe(a, 900);
        assertTrue(text(a, R.id.article_title_value).startsWith("=== Crisi"));
        // After the visits, rows 0 and 1 use the read color and row 2, never opened, uses the
        // unread color; each row is bound into a fresh holder of view type 0.
        int[] colors = {R.color.article_read, R.color.article_read, R.color.article_unread};
        for (int i = 0; i < 3; i++) {
            RecyclerView.ViewHolder h = r.getAdapter().createViewHolder(r, 0);
            r.getAdapter().bindViewHolder(h, i);
            assertEquals(main.getResources().getColor(colors[i]),
                    ((ColorDrawable) h.itemView.findViewById(R.id.recyclerview_article_main_view).getBackground()).getColor());
        }
    }

    @Test
    public void notificationOpensTheArticleByIdWithoutBrowsing() throws Exception {
        // The article id extra given to the launcher is passed on: the main screen starts, then
        // the detail for that id, which is marked read. Opened this way there is nothing to
        // browse, so next is INVISIBLE and a swipe leaves the article unchanged.
        startLogin(new Intent().putExtra(ArticleActivity.ARG_ARTICLE_ID, "AGI-0003"));
        launch(MainActivity.class, nextStarted(MainActivity.class));
        ArticleActivity a = launch(ArticleActivity.class, nextStarted(ArticleActivity.class));
        waitFor(() -> text(a, R.id.article_title_value).startsWith("Influenza"));
        assertNotNull(DBUtil.getInstance().readDao().find("AGI-0003"));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.article_next).getVisibility());
        swipe(a, 100);
        assertTrue(text(a, R.id.article_title_value).startsWith("Influenza"));
    }

    @Test
    public void aNewIntentShowsTheOtherArticleWithItsMediaBookmarkAndShareText() throws Exception {
        ArticleActivity a = open(list(enter("premium@agi.it", "premium1"), R.id.fragment_articles_recyclerview), 0);
        // The first article has no media. onNewIntent with another id swaps the content in the
        // same activity and shows the media button.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.article_show_media).getVisibility());
        a.onNewIntent(new Intent().putExtra(ArticleActivity.ARG_ARTICLE_ID, "AGI-0002"));
        waitFor(() -> text(a, R.id.article_title_value).startsWith("== Borsa"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.article_show_media).getVisibility());
        // Waits for the background tasks so that the bookmark state of the new article has
        // arrived; it is already a bookmark of this account, hence the remove label.
        finishBackgroundTasks();
        idle();
        assertEquals(a.getString(R.string.article_remove_from_favorite), text(a, R.id.article_bookmarked_text));
        a.findViewById(R.id.article_share).performClick();
        // Share starts a chooser; the wrapped send intent's text contains the new article's body.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(text(a, R.id.article_text_value)));
    }

    @Test
    public void listMarksBreakingAndTopNews() throws Exception {
        RecyclerView r = list(enter("", ""), R.id.fragment_articles_recyclerview);
        // Rows 0 to 2 carry these type labels; the third carries none.
        String[] types = {"breaking news", "top news", ""};
        for (int i = 0; i < 3; i++) {
            RecyclerView.ViewHolder h = r.getAdapter().createViewHolder(r, 0);
            r.getAdapter().bindViewHolder(h, i);
            assertEquals(types[i], ((TextView) h.itemView.findViewById(R.id.recyclerview_article_type)).getText().toString());
        }
    }

    @Test
    public void nextCrossesPagesAndFinishesAtTheEnd() throws Exception {
        ArticleActivity a = open(list(enter("", ""), R.id.fragment_articles_recyclerview), 0);
        // Ten presses of next from row 0 reach the eleventh article, and previous returns to the
        // tenth. Fifteen more presses reach the twenty-fifth, and one more next finishes the
        // activity.
        for (int i = 0; i < 10; i++)
            press(a, R.id.article_next);
        assertEquals("Spread in calo a 110 punti", text(a, R.id.article_title_value));
        press(a, R.id.article_prev);
        assertEquals("Ospedali, nuovi reparti in Lombardia", text(a, R.id.article_title_value));
        for (int i = 0; i < 15; i++)
            press(a, R.id.article_next);
        assertEquals("Libri, la classifica della settimana", text(a, R.id.article_title_value));
        press(a, R.id.article_next);
        assertTrue(a.isFinishing());
    }

    @Test
    public void bookmarksAddedAndRemovedInTheDetailReachTheServerAndTheTab() throws Exception {
        MainActivity main = enter("premium@agi.it", "premium1");
        ArticleActivity a = open(list(main, R.id.fragment_articles_recyclerview), 0);
        // The bookmark is confirmed on the server. The tab then lists three articles, this one
        // plus two saved earlier.
        a.findViewById(R.id.article_bookmarked).performClick();
        waitFor(() -> server.bookmarks("premium@agi.it").contains("AGI-0001"));
        main.findViewById(R.id.main_button_bookmarks).performClick();
        RecyclerView r = list(main, R.id.fragment_bookmarks_recyclerview);
        assertEquals(3, r.getAdapter().getItemCount());
        ArticleActivity b = open(r, 1);
        // Un-bookmarking from an article opened in the tab finishes that detail. The first detail
        // keeps its remove label and stays open until it is un-bookmarked as well, which finishes
        // it too.
        b.findViewById(R.id.article_bookmarked).performClick();
        waitFor(b::isFinishing);
        assertEquals(2, server.bookmarks("premium@agi.it").size());
        assertTrue(server.bookmarks("premium@agi.it").contains("AGI-0001"));
        assertEquals(a.getString(R.string.article_remove_from_favorite), text(a, R.id.article_bookmarked_text));
        assertFalse(a.isFinishing());
        a.findViewById(R.id.article_bookmarked).performClick();
        waitFor(a::isFinishing);
        assertFalse(server.bookmarks("premium@agi.it").contains("AGI-0001"));
    }

    @Test
    public void bookmarkToggleFollowsTheServerAndFinishesOnFailure() throws Exception {
        RecyclerView r = list(enter("premium@agi.it", "premium1"), R.id.fragment_articles_recyclerview);
        ArticleActivity a = open(r, 1);
        waitFor(() -> text(a, R.id.article_bookmarked_text).equals(a.getString(R.string.article_remove_from_favorite)));
        a.findViewById(R.id.article_bookmarked).performClick();
        waitFor(a::isFinishing);
        assertFalse(server.bookmarks("premium@agi.it").contains("AGI-0002"));
        ArticleActivity b = open(r, 2);
        // The next two bookmarks calls fail. The toggle still finishes the detail, and the article
        // is not added on the server.
        server.failNext("bookmarks", 2);
        b.findViewById(R.id.article_bookmarked).performClick();
        waitFor(b::isFinishing);
        assertFalse(server.bookmarks("premium@agi.it").contains("AGI-0003"));
    }

    @Test
    public void shareOffersTheArticleTextAndTheStoreLink() throws Exception {
        ArticleActivity a = open(list(enter("", ""), R.id.fragment_articles_recyclerview), 0);
        a.findViewById(R.id.article_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Share wraps a plain-text send intent in a chooser titled Condividi con.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Condividi con", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // The store link comes from a string resource and must name the app's own package id.
        String store = a.getString(R.string.share_txt_link_store);
        assertTrue(store.contains("play.google.com/store/apps/details?id=it.agi.android.agiproducer"));
        assertEquals(text(a, R.id.article_title_value) + "\n ----------------\n" + text(a, R.id.article_time) + " "
                + text(a, R.id.article_text_value) + "\n----------------\n" + store, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void mediaShowsPhotosAndVideosWithCaptions() throws Exception {
        // Row 5 is the article with media; its media page holds six views.
        ArticleActivity a = open(list(enter("", ""), R.id.fragment_articles_recyclerview), 5);
        a.findViewById(R.id.article_show_media).performClick();
        MediaActivity m = launch(MediaActivity.class, nextStarted(MediaActivity.class));
        LinearLayout media = (LinearLayout) m.findViewById(R.id.media_list);
        assertEquals(6, media.getChildCount());
        // Children alternate: i = 1 and 3 are photos that must finish loading into bitmaps, each
        // followed by its caption, Foto (i + 1) / 2, that is Foto 1 and Foto 2; child 5 is the
        // video entry.
        for (int i = 1; i < 5; i += 2) {
            ImageView photo = (ImageView) media.getChildAt(i);
            waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null);
            assertEquals("Foto " + (i + 1) / 2, ((TextView) media.getChildAt(i + 1)).getText().toString());
        }
        TextView video = (TextView) media.getChildAt(5);
        assertEquals(m.getString(R.string.media_video, "Video"), video.getText().toString());
        // Tapping the video starts an ACTION_VIEW intent on the media file URL.
        video.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:8089/media/a0006-v.mp4", view.getDataString());
    }
}
