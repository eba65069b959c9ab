/*
 * Checks entry with empty credentials: premium is off, the premium hint is visible, the bottom bar
 * is gone and the welcome dialog shows. After a recreate, every welcome dialog found is clicked on
 * its log-in button until none is left, and that must start LoginActivity.
 */
package it.agi.android.agiproducer;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;

import it.agi.android.agiproducer.utils.PrefUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class GuestEntryTest extends AppTestCase {

    @Test
    public void withoutSavedLoginTheAppEntersAsGuestInItsFreeForm() throws Exception {
        MainActivity main = enter("", "");

        assertFalse(PrefUtil.getInstance().getPremium());
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_bottom_main_premium).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_bottom_layout).getVisibility());
        dialog(main, "DialogWelcomeFragment");

        mainScreen.recreate();
        DialogFragment welcome;
        while ((welcome = (DialogFragment) mainScreen.get().getSupportFragmentManager().findFragmentByTag("DialogWelcomeFragment")) != null)
            click(welcome, R.id.dialog_welcome_btn_accedi);
        nextStarted(LoginActivity.class);
    }
}
