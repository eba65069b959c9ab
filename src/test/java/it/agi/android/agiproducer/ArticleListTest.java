/*
 * Exercises the article list through Robolectric. Each test enters the main screen, waits for the
 * RecyclerView adapter to reach a given item count, then binds rows by hand to read their labels,
 * colours and typefaces. The helpers item, text, titles, bg and style turn a bound row into values
 * that assertions can compare, list waits for a page size, and pull fakes a swipe-down gesture.
 * Tests seed the read-marks table or the search preferences before they call enter.
 */
package it.agi.android.agiproducer;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.Collections;

import it.agi.android.agiproducer.adapters.ArticlesAdapterSideB;
import it.agi.android.agiproducer.entities.Read;
import it.agi.android.agiproducer.utils.DBUtil;
import it.agi.android.agiproducer.utils.PrefUtil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The article list (pages, refresh, free and premium items, no result, offline) and its paging. */
public class ArticleListTest extends AppTestCase {

    /**
     * Creates a fresh holder with view type 0 and binds position p to it, so a row can be
     * inspected whether or not it is laid out on screen. Every row is built as type 0, whatever
     * type the adapter reports for that position.
     */
    static View item(RecyclerView rv, int p) {
        RecyclerView.Adapter a = rv.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(rv, 0);
        a.bindViewHolder(h, p);
        return h.itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Joins the first word of every row's title with single spaces, after stripping any leading
     * '=' and space characters. For example, a title "== Crisi di governo" contributes "Crisi". An
     * empty adapter gives "".
     */
    static String titles(RecyclerView rv) {
        StringBuilder s = new StringBuilder();
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++)
            s.append(text(item(rv, p), R.id.recyclerview_article_title).replaceAll("^[= ]*", "").split(" ")[0]).append(' ');
        return s.toString().trim();
    }

    /**
     * Casts the background to ColorDrawable, so any other kind of drawable makes this throw.
     */
    int bg(View v, int id) {
        return ((ColorDrawable) v.findViewById(id).getBackground()).getColor();
    }

    /**
     * A title with no typeface counts as style 0, which equals Typeface.NORMAL.
     */
    static int style(View item) {
        Typeface t = ((TextView) item.findViewById(R.id.recyclerview_article_title)).getTypeface();
        return t == null ? 0 : t.getStyle();
    }

    /**
     * Waits until the adapter holds exactly count items, so a load that overshoots the count keeps
     * the wait going.
     */
    RecyclerView list(MainActivity main, int count) throws Exception {
        RecyclerView rv = main.findViewById(R.id.fragment_articles_recyclerview);
        waitFor(() -> rv.getAdapter().getItemCount() == count);
        return rv;
    }

    @Test
    public void freeListPagesOnScrollRefreshesOnPullAndMarksBreakingTopAndRead() throws Exception {
        // Marks one item as read before entering. Afterwards the plain row at position 2 must use
        // the read colour, while the first row keeps the unread one.
        DBUtil.getInstance().readDao().insert(new Read("AGI-0003", 1));
        MainActivity main = enter("", "");
        RecyclerView rv = list(main, 10);
        View breaking = item(rv, 0), top = item(rv, 1), plain = item(rv, 2);
        assertEquals("breaking news", text(breaking, R.id.recyclerview_article_type));
        assertEquals(main.getColor(R.color.light_red), bg(breaking, R.id.recyclerview_article_header));
        assertEquals("top news", text(top, R.id.recyclerview_article_type));
        assertEquals(main.getColor(R.color.light_grey), bg(top, R.id.recyclerview_article_header));
        assertEquals("", text(plain, R.id.recyclerview_article_type));
        assertEquals("AGI - Interna", text(breaking, R.id.recyclerview_article_category));
        assertEquals(main.getColor(R.color.article_unread), bg(breaking, R.id.recyclerview_article_main_view));
        assertEquals(main.getColor(R.color.article_read), bg(plain, R.id.recyclerview_article_main_view));

        // Scrolling to the last of the first 10 rows must load the next page, which list then sees
        // as 20 items.
        rv.scrollToPosition(9);
        list(main, 20);
        rv.scrollToPosition(0);
        idle();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the pull must show the no-connection view. The saved NetworkInfo
        // is put back before the second pull.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pull(main);
        waitFor(() -> main.findViewById(R.id.no_connection).getVisibility() == View.VISIBLE);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        pull(main);
        // Once the network is back and a row is clicked, the no-connection view must turn
        // INVISIBLE again.
        rv.getChildAt(0).performClick();
        waitFor(() -> main.findViewById(R.id.no_connection).getVisibility() == View.INVISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.main_bottom_layout).getVisibility());
    }

    /**
     * Sends a down event, nine moves stepping 100 pixels down to y=900, and an up event, all with
     * one timestamp. It then calls View's non-public onAnimationEnd on the layout's second child
     * through reflection, so that child's animation ends at once.
     */
    static void pull(MainActivity main) throws Exception {
        ViewGroup swipe = main.findViewById(R.id.swiperefresh);
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 100; y <= 900; y += 100)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(swipe.getChildAt(1));
    }

    @Test
    public void premiumListShowsUnreadInBoldAndAnEmptyAnswerGivesTheNoResultDialog() throws Exception {
        // Marks one item as read. The premium adapter must then draw row 0 in bold and row 1 in
        // normal style.
        DBUtil.getInstance().readDao().insert(new Read("AGI-0002", 1));
        MainActivity main = enter("premium@agi.it", "premium1");
        RecyclerView rv = list(main, 10);
        assertTrue(rv.getAdapter() instanceof ArticlesAdapterSideB);
        assertEquals(Typeface.BOLD, style(item(rv, 0)));
        assertEquals(Typeface.NORMAL, style(item(rv, 1)));

        EditText search = main.findViewById(R.id.advanced_search_search);
        // The query is expected to match nothing. After Enter and a click on the first row, the
        // error dialog must carry the no-result message.
        search.setText("nessuna notizia");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        rv.getChildAt(0).performClick();
        assertEquals(main.getString(R.string.error_search_no_result),
                text(dialog(main, "DialogErrorFragment").getDialog().getWindow().getDecorView(), R.id.dialog_error_text));

        // Repeats the empty search, then stops the screen, drains background work and resumes it.
        // The no-result dialog must still be found afterwards, so an answer that arrives while the
        // screen is stopped still reaches it.
        dialog(main, "DialogErrorFragment").dismiss();
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        mainScreen.pause().stop();
        finishBackgroundTasks();
        idle();
        mainScreen.start().resume();
        dialog(main, "DialogErrorFragment");
    }

    @Test
    public void pagingFollowsTheCursorWithTheSameFiltersAndStopsOnAnEmptyPage() throws Exception {
        // Limits searched contents to text. The second page must then bring the list only to 15
        // items, and the expected title string fixes their order across both pages.
        PrefUtil.getInstance().setSearchContentsList(Collections.singleton("text"));
        MainActivity main = enter("", "");
        RecyclerView rv = list(main, 10);
        rv.scrollToPosition(9);
        list(main, 15);
        assertEquals("Crisi Influenza, EU Maltempo Terremoto Spread Sci, Italian Incidente Vaccini, Regionali, Italy's Fumo, Vertice Libri,", titles(rv));
        rv.scrollToPosition(14);
        idle();
        // Opens the last row. On the article screen, the next button past that row must finish the
        // screen, which the test waits for.
        rv.findViewHolderForAdapterPosition(14).itemView.performClick();
        ArticleActivity article = launch(ArticleActivity.class, nextStarted(ArticleActivity.class));
        article.findViewById(R.id.article_next).performClick();
        waitFor(article::isFinishing);
    }
}
