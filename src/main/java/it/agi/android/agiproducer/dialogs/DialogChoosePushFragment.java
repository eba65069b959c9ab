/*
 * Shows a dialog listing the push categories from ApiUtil whose isCheckbox() is false, using
 * PushAdapter. The adapter receives both that list and selectedCategories. When the dialog closes,
 * the same selectedCategories list object is handed to AlertActivity.setCategories. The selection
 * is written to the saved state under ARG_SELECTED_CATEGORIES and read back in onCreate after
 * recreation. The activity reference is always taken from getActivity.
 */
package it.agi.android.agiproducer.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import it.agi.android.agiproducer.AlertActivity;
import it.agi.android.agiproducer.R;
import it.agi.android.agiproducer.adapters.PushAdapter;
import it.agi.android.agiproducer.models.Category;
import it.agi.android.agiproducer.utils.ApiUtil;

import java.util.ArrayList;
import java.util.List;

public class DialogChoosePushFragment extends DialogFragment {
    List<Category> categories = new ArrayList<>();
    /**
     * One list object is shared by PushAdapter and parent.setCategories. On recreation it is
     * replaced by the copy restored from saved state.
     */
    List<String> selectedCategories;
    private AlertActivity parent;
    private PushAdapter pushAdapter;

    /**
     * Bundle key used to save and restore the selection across recreation.
     */
    public static final String ARG_SELECTED_CATEGORIES = "DialogChoosePushFragment.ARG_SELECTED_CATEGORIES";

    public static DialogChoosePushFragment newInstance(AlertActivity parent, List<String> selectedCategories) {

        DialogChoosePushFragment dialog = new DialogChoosePushFragment();
        dialog.parent = parent;
        dialog.selectedCategories = selectedCategories;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent set in newInstance does not survive recreation, so it is taken from the
        // hosting activity instead.
        parent = (AlertActivity) getActivity();
        // On first creation savedInstanceState is null, so the list passed to newInstance is kept.
        if (savedInstanceState != null) {
            selectedCategories = savedInstanceState.getStringArrayList(ARG_SELECTED_CATEGORIES);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is copied because putStringArrayList takes an ArrayList. The ArrayList
        // constructor throws on null, so newInstance must be given a non-null list.
        outState.putStringArrayList(ARG_SELECTED_CATEGORIES, new ArrayList<>(selectedCategories));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_push, null);

        TextView close = (TextView) dialogView.findViewById(R.id.dialog_choose_push_close);

        LinearLayoutManager layoutManager = new LinearLayoutManager(dialogView.getContext(),
                LinearLayoutManager.VERTICAL, false);

        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.dialog_choose_push_recyclerview);
        recyclerView.setLayoutManager(layoutManager);
        // Reloaded each time the dialog is built, so changes in ApiUtil's push categories appear
        // on the next showing.
        categories = getCategories();

        pushAdapter = new PushAdapter(
                dialogView.getContext(),
                categories,
                selectedCategories
        );

        recyclerView.setAdapter(pushAdapter);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                // The activity receives the same list instance the adapter was given, after the
                // dialog is dismissed.
                parent.setCategories(selectedCategories);
            }
        });

        builder.setView(dialogView);
        return builder.create();
    }

    private List<Category> getCategories() {

        // The loop iterates over this copy of ApiUtil's push category list.
        List<Category> listCategory = new ArrayList<>(ApiUtil.getInstance().pushCategories());

        List<Category> categoryList = new ArrayList<>();

        // Keeps order and drops entries whose isCheckbox() is true. For example, five categories
        // with two flagged give a list of three.
        for (Category c : listCategory){
            if(!c.isCheckbox()){
                categoryList.add(c);
            }
        }

        return categoryList;
    }

    private String getDisplayableName(Category category, List<Category> list) {
        for (Category parent : list) {
            if (parent.getTerm().equals(category.getParentTerm())) {
                return parent.getName() + " - " + category.getName();
            }
        }
        return category.getName();
    }
}
