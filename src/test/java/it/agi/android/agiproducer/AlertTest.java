/*
 * Exercises the push alert screen against the push configurations held by the StubServer: what it
 * shows from the saved rules, what it saves when paused, and the limit on how many items can be
 * chosen. Rules are JSON objects with a categories array, a keywords array and a breaking flag.
 * The alerts helper writes the rules into the first stored configuration before the screen opens,
 * then waits for the loading spinner to disappear. Free users can tick boxes, but trying to edit
 * categories or keywords gets them the welcome dialog.
 */
package it.agi.android.agiproducer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import it.agi.android.agiproducer.utils.PrefUtil;

import static org.junit.Assert.*;

/** The device's push alerts (boxes, categories, keywords, breaking news) loaded and saved. */
public class AlertTest extends AppTestCase {

    /**
     * The keywords string is raw JSON array content: "'a','b'" becomes a two-element array, since
     * JSONArray accepts single quotes, and "" becomes an empty array. The terms become the
     * categories array in the order given.
     */
    private static JSONObject rules(String keywords, boolean breaking, String... terms) throws Exception {
        return new JSONObject().put("categories", new JSONArray(Arrays.asList(terms)))
                .put("keywords", new JSONArray("[" + keywords + "]")).put("breaking", breaking);
    }

    /**
     * Needs enter to have produced at least one push configuration; otherwise iterator().next()
     * throws. The activity is returned as a controller so tests can pause or recreate it.
     */
    private ActivityController<AlertActivity> alerts(String user, String password, JSONObject rules) throws Exception {
        MainActivity main = enter(user, password);
        server.pushConfigs().values().iterator().next().put("rules", rules);
        main.findViewById(R.id.drawer_alert_button).performClick();
        ActivityController<AlertActivity> alert = Robolectric.buildActivity(AlertActivity.class, nextStarted(AlertActivity.class)).setup();
        View loading = alert.get().findViewById(R.id.loading_progress);
        waitFor(() -> loading.getVisibility() == View.GONE);
        return alert;
    }

    /**
     * Each child of the boxes container holds its own checkbox; i counts children in the order the
     * screen adds them.
     */
    private static CheckBox box(AlertActivity a, int i) {
        return (CheckBox) ((ViewGroup) a.findViewById(R.id.alert_global_network_boxes)).getChildAt(i).findViewById(R.id.checkBox);
    }

    private static ViewGroup keywords(AlertActivity a) {
        return (ViewGroup) a.findViewById(R.id.alert_keywords_container);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void theDevicesAlertsAreLoadedChangedAndSavedWhenLeaving() throws Exception {
        ActivityController<AlertActivity> controller = alerts("premium@agi.it", "premium1", rules("'borsa'", true, "/network/agi", "/agi/sport"));
        AlertActivity alert = controller.get();
        // Only the first of the four boxes matches a saved category, while the saved sport
        // category shows up in the collection text.
        assertEquals(4, ((ViewGroup) alert.findViewById(R.id.alert_global_network_boxes)).getChildCount());
        assertTrue(box(alert, 0).isChecked());
        assertFalse(box(alert, 1).isChecked());
        assertTrue(text(alert.findViewById(R.id.alert_collection_text)).contains("Sport"));
        assertEquals("borsa", text(keywords(alert).getChildAt(0).findViewById(R.id.alert_keyword_text)));
        CheckBox breaking = (CheckBox) alert.findViewById(R.id.checkBox_breakingNews);
        assertTrue(breaking.isChecked());

        // Ticks the second box, adds a keyword row and types into it, and clears breaking news;
        // nothing reaches the server before pause.
        box(alert, 1).performClick();
        alert.findViewById(R.id.alert_keyword_add_button).performClick();
        ((TextView) keywords(alert).getChildAt(1).findViewById(R.id.alert_keyword_text)).setText("perché");
        breaking.performClick();
        // The loaded object is kept so that the wait below can detect when pause stores a new one
        // in its place.
        JSONObject loaded = server.pushConfigs().values().iterator().next();
        controller.pause();
        JSONObject saved = waitFor(() -> server.pushConfigs().values().iterator().next() == loaded ? null : server.pushConfigs().values().iterator().next());
        // The saved rules keep the earlier categories in order and append the second box's
        // category. Keywords follow row order, and breaking is now false.
        assertEquals(rules("'borsa','perché'", false, "/network/agi", "/agi/sport", "/network/salute").toString(), saved.getJSONObject("rules").toString());
    }

    @Test
    public void aFailedLoadLeavesTheSavedAlertsAloneWhenLeaving() throws Exception {
        MainActivity main = enter("premium@agi.it", "premium1");
        JSONObject saved = server.pushConfigs().values().iterator().next();
        // The next push call fails, so nothing is loaded. After pausing, the server must still
        // hold the very same object, which shows no save was sent.
        server.failNext("push", 1);
        main.findViewById(R.id.drawer_alert_button).performClick();
        ActivityController<AlertActivity> alert = Robolectric.buildActivity(AlertActivity.class, nextStarted(AlertActivity.class)).setup();
        View loading = alert.get().findViewById(R.id.loading_progress);
        waitFor(() -> loading.getVisibility() == View.GONE);
        alert.pause();
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertSame(saved, server.pushConfigs().values().iterator().next());
    }

    @Test
    public void boxesCategoriesAndKeywordsAllowAtMostThree() throws Exception {
        // Three items are already saved (two boxes and one category), so both a third box and a
        // further category are refused with a toast containing the limit wording.
        ActivityController<AlertActivity> controller = alerts("premium@agi.it", "premium1", rules("", false, "/network/agi", "/network/salute", "/agi/sport"));
        AlertActivity alert = controller.get();
        box(alert, 2).performClick();
        assertFalse(box(alert, 2).isChecked());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("al massimo"));
        ShadowToast.reset();

        alert.findViewById(R.id.alert_collection_container).performClick();
        DialogFragment dialog = dialog(alert, "DialogChoosePushFragment");
        RecyclerView list = (RecyclerView) dialog.getDialog().findViewById(R.id.dialog_choose_push_recyclerview);
        // The list gets a manual measure and a tall layout so that its rows are bound and
        // findViewHolderForAdapterPosition returns holders.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        CheckBox politica = null, sport = null;
        // Finds the two checkboxes by label suffix. A label that is missing leaves its variable
        // null, and the later click fails.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            String name = text(item.findViewById(R.id.recyclerview_category_item_text));
            if (name.endsWith("Politica"))
                politica = (CheckBox) item.findViewById(R.id.recyclerview_category_item_icon);
            if (name.endsWith("Sport"))
                sport = (CheckBox) item.findViewById(R.id.recyclerview_category_item_icon);
        }
        politica.performClick();
        assertFalse(politica.isChecked());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("al massimo"));
        // Unchecking Sport frees a slot, so Politica can now be ticked.
        sport.performClick();
        politica.performClick();
        assertTrue(politica.isChecked());
        // After recreation the dialog comes back with the pending choice. Closing it applies
        // Politica without Sport, and the search categories in PrefUtil stay empty.
        controller.recreate();
        alert = controller.get();
        View loading = alert.findViewById(R.id.loading_progress);
        waitFor(() -> loading.getVisibility() == View.GONE);
        click(dialog(alert, "DialogChoosePushFragment"), R.id.dialog_choose_push_close);
        String chosen = text(alert.findViewById(R.id.alert_collection_text));
        assertTrue(chosen.contains("Politica") && !chosen.contains("Sport"));
        assertTrue(PrefUtil.getInstance().getSearchCategoriesList().isEmpty());

        // Four add clicks give only three rows, and the add button becomes INVISIBLE at three.
        // Removing one row makes it VISIBLE again.
        for (int i = 0; i < 4; i++)
            alert.findViewById(R.id.alert_keyword_add_button).performClick();
        assertEquals(3, keywords(alert).getChildCount());
        assertEquals(View.INVISIBLE, alert.findViewById(R.id.alert_keyword_add_button).getVisibility());
        keywords(alert).getChildAt(0).findViewById(R.id.alert_keyword_remove).performClick();
        assertEquals(View.VISIBLE, alert.findViewById(R.id.alert_keyword_add_button).getVisibility());
    }

    @Test
    public void freeUsersChooseBoxesButGetTheWelcomeDialogForCategoriesAndKeywords() throws Exception {
        // A free user with empty rules sees the no-categories text and can still tick a box. The
        // add-keyword click adds no row and opens the welcome dialog instead.
        AlertActivity alert = alerts("free@agi.it", "freeuser", rules("", false)).get();
        assertEquals(alert.getString(R.string.option_no_categories), text(alert.findViewById(R.id.alert_collection_text)));
        box(alert, 0).performClick();
        assertTrue(box(alert, 0).isChecked());
        alert.findViewById(R.id.alert_keyword_add_button).performClick();
        assertEquals(0, keywords(alert).getChildCount());
        dialog(alert, "DialogWelcomeFragment").dismiss();
        // Idling lets the dismissal complete, so the later lookup finds the dialog opened by
        // tapping the collection.
        idle();
        alert.findViewById(R.id.alert_collection_container).performClick();
        dialog(alert, "DialogWelcomeFragment");
    }
}
