/*
 * Runs quick and advanced search on the main screen. shows waits until a list's first-word titles
 * match, search types into the search field and presses Enter, click presses a view and idles, and
 * pick sets a date picker and confirms it. A quick search applies to whichever tab is shown,
 * advanced filters on dates, content types and categories narrow the article list, bad date ranges
 * are refused, and filters stored in PrefUtil before entering reach the server.
 */
package it.agi.android.agiproducer;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import it.agi.android.agiproducer.entities.Mail;
import it.agi.android.agiproducer.utils.DBUtil;
import it.agi.android.agiproducer.utils.PrefUtil;

import static it.agi.android.agiproducer.ArticleListTest.item;
import static it.agi.android.agiproducer.ArticleListTest.text;
import static it.agi.android.agiproducer.ArticleListTest.titles;
import static org.junit.Assert.*;

/** Quick and advanced search, with the date check and the query the server narrows by. */
public class SearchTest extends AppTestCase {

    /**
     * First-word titles of the unfiltered first page, in the form titles gives. It is the baseline
     * after entry and after a reset.
     */
    static final String FIRST = "Crisi Borsa: Influenza, EU Calcio: Manovra, Torino Maltempo Terremoto Ospedali,";
    /**
     * The screen under test. Each test sets it, and it is read again after a recreate because
     * recreating gives a new activity.
     */
    MainActivity main;

    void shows(int list, String expected) throws Exception {
        RecyclerView rv = main.findViewById(list);
        waitFor(() -> expected.equals(titles(rv)));
    }

    void search(String q) {
        EditText field = main.findViewById(R.id.advanced_search_search);
        field.setText(q);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /**
     * The month is zero-based, as in DatePickerDialog, so 11 picks December and 0 picks January.
     */
    void pick(int field, int y, int m, int d) {
        click(field);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(y, m, d);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    String field(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void enterSearchesTheShownTab() throws Exception {
        for (String t : new String[]{"Borsa oggi", "Meteo"}) {
            // Stores two local mails, each dated through updateDate, for the local-tab search.
            Mail m = new Mail(t.length(), "", t, "", new ArrayList<String>(), "", false);
            m.updateDate();
            DBUtil.getInstance().mailDao().insert(m);
        }
        main = enter("premium@agi.it", "premium1");
        shows(R.id.fragment_articles_recyclerview, FIRST);
        search("giappone");
        shows(R.id.fragment_articles_recyclerview, "Terremoto");
        click(R.id.main_button_bookmarks);
        shows(R.id.fragment_bookmarks_recyclerview, "Terremoto");
        // The bookmarks tab runs its own search, and the upper-case query must still find the
        // "Borsa:" title.
        search("BORSA");
        shows(R.id.fragment_bookmarks_recyclerview, "Borsa:");
        click(R.id.main_button_local);
        RecyclerView local = main.findViewById(R.id.fragment_local_recyclerview);
        assertEquals(1, local.getAdapter().getItemCount());
        assertEquals("Borsa oggi", text(item(local, 0), R.id.recyclerview_mail_title));
        // On the local tab, the same field filters stored mails by title.
        search("meteo");
        assertEquals(1, local.getAdapter().getItemCount());
        assertEquals("Meteo", text(item(local, 0), R.id.recyclerview_mail_title));
    }

    @Test
    public void advancedSearchFiltersByDatesTypesAndCategoriesThenResets() throws Exception {
        main = enter("premium@agi.it", "premium1");
        shows(R.id.fragment_articles_recyclerview, FIRST);
        click(R.id.advanced_search_bar);
        // Same-day from and to dates, the article and video types, and Cronaca picked by its icon
        // in the dialog together must leave one title. The section title then switches to the
        // filters label.
        pick(R.id.etxt_fromdate, 2026, 11, 8);
        pick(R.id.etxt_todate, 2026, 11, 8);
        click(R.id.advanced_search_content_type_article);
        click(R.id.advanced_search_content_type_video);
        click(R.id.advanced_search_select_category);
        DialogFragment choose = dialog(main, "DialogChooseCategoriesFragment");
        RecyclerView categories = choose.getDialog().findViewById(R.id.dialog_choose_categories_recyclerview);
        for (int p = 0; p < categories.getAdapter().getItemCount(); p++) {
            View c = item(categories, p);
            if (text(c, R.id.recyclerview_category_item_text).equals("Cronaca"))
                c.findViewById(R.id.recyclerview_category_item_icon).performClick();
        }
        click(choose, R.id.dialog_choose_categories_close);
        assertTrue(field(R.id.advanced_search_category_text).contains("Cronaca"));
        click(R.id.advanced_search_enter);
        shows(R.id.fragment_articles_recyclerview, "Maltempo");
        assertEquals(main.getString(R.string.main_advanced_search_filters), field(R.id.advanced_search_section_title));

        click(R.id.advanced_search_bar);
        // Moving the from date one day past the to date must pull the to date along to the same
        // day.
        pick(R.id.etxt_fromdate, 2026, 11, 9);
        assertEquals("2026-12-09", field(R.id.etxt_todate));
        click(R.id.advanced_search_enter);
        shows(R.id.fragment_articles_recyclerview, "Influenza,");

        click(R.id.advanced_search_bar);
        // Reset must bring back the first page and the no-filters label, and it must clear both
        // type boxes.
        click(R.id.advanced_search_reset_button);
        shows(R.id.fragment_articles_recyclerview, FIRST);
        assertEquals(main.getString(R.string.main_advanced_search_no_filters), field(R.id.advanced_search_section_title));
        click(R.id.advanced_search_bar);
        assertFalse(((CheckBox) main.findViewById(R.id.advanced_search_content_type_article)).isChecked());
        assertFalse(((CheckBox) main.findViewById(R.id.advanced_search_content_type_video)).isChecked());

        // The category dialog must survive the recreate and still close from its button.
        click(R.id.advanced_search_select_category);
        mainScreen.recreate();
        main = mainScreen.get();
        click(dialog(main, "DialogChooseCategoriesFragment"), R.id.dialog_choose_categories_close);
    }

    @Test
    public void dateRangeKeepsToAfterFromAndGuestsGetTheWelcomeForCategories() throws Exception {
        main = enter("", "");
        dialog(main, "DialogWelcomeFragment").dismiss();
        click(R.id.advanced_search_bar);
        // For a guest, a from date sets the to date to the same day. Picking a to date before it
        // shows the error dialog and leaves both the field and both stored dates unchanged.
        pick(R.id.etxt_fromdate, 2099, 0, 2);
        assertEquals("2099-01-02", field(R.id.etxt_todate));
        pick(R.id.etxt_todate, 2099, 0, 1);
        assertEquals(main.getString(R.string.error_search_date_input),
                ((TextView) dialog(main, "DialogErrorFragment").getDialog().findViewById(R.id.dialog_error_text)).getText());
        assertEquals("2099-01-02", field(R.id.etxt_todate));
        assertEquals("2099-01-02", PrefUtil.getInstance().getSearchToDate());
        assertEquals("2099-01-02", PrefUtil.getInstance().getSearchFromDate());
        dialog(main, "DialogErrorFragment").dismiss();
        // Two clicks on the bar close the panel and open it again; the same bad pick must still be
        // refused.
        click(R.id.advanced_search_bar);
        click(R.id.advanced_search_bar);
        pick(R.id.etxt_todate, 2099, 0, 1);
        assertEquals("2099-01-02", field(R.id.etxt_todate));
        dialog(main, "DialogErrorFragment");

        // Guests get the welcome dialog in place of category selection.
        click(R.id.advanced_search_select_category);
        dialog(main, "DialogWelcomeFragment");
    }

    @Test
    public void theServerGetsTheQueryFiltersAndBookmarksFlag() throws Exception {
        // Filters are stored before entering. The article list must come back narrowed by them,
        // the bookmarks tab narrower still, and a query narrows the bookmarks further.
        PrefUtil p = PrefUtil.getInstance();
        p.setSearchFromDate("2026-12-07");
        p.setSearchToDate("2026-12-09");
        p.setSearchContentsList(new HashSet<>(Arrays.asList("images", "text")));
        p.setSearchCategoriesList(new HashSet<>(Arrays.asList("/agi/economia", "/agi/politica/estero")));
        main = enter("premium@agi.it", "premium1");
        shows(R.id.fragment_articles_recyclerview, "Borsa: EU Terremoto Spread");
        click(R.id.main_button_bookmarks);
        shows(R.id.fragment_bookmarks_recyclerview, "Borsa: Terremoto");
        search("Del 2%");
        shows(R.id.fragment_bookmarks_recyclerview, "Borsa:");
    }
}
