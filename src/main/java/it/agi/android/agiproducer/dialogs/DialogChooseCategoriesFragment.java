/*
 * Shows a dialog listing the categories from ApiUtil, with a category's name prefixed by its
 * parent's name when another category's term matches its parent term. The renamed list is passed
 * through ApiUtil.searchCategories and then shown by CategoriesAdapter. The close button dismisses
 * the dialog and calls displayCategories on the advanced search fragment. newInstance sets the
 * activity and search fragment, but onCreate assigns both again from the hosting activity and from
 * the fragment tagged "AdvancedSearchFragment", so that fragment must be registered under that tag
 * before this dialog is created.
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

import it.agi.android.agiproducer.MainActivity;
import it.agi.android.agiproducer.R;
import it.agi.android.agiproducer.adapters.CategoriesAdapter;
import it.agi.android.agiproducer.fragments.AdvancedSearchFragment;
import it.agi.android.agiproducer.models.Category;
import it.agi.android.agiproducer.utils.ApiUtil;

import java.util.ArrayList;
import java.util.List;

public class DialogChooseCategoriesFragment extends DialogFragment {
    /**
     * Replaced by a new list from getCategories on each onCreateDialog call, and that list is the
     * one given to the adapter.
     */
    List<Category> categories = new ArrayList<>();
    private AdvancedSearchFragment searchFragment;
    private MainActivity parent;
    private CategoriesAdapter categoriesAdapter;

    public static DialogChooseCategoriesFragment newInstance(MainActivity parent, AdvancedSearchFragment searchFragment) {

        DialogChooseCategoriesFragment dialog = new DialogChooseCategoriesFragment();
        dialog.parent = parent;
        dialog.searchFragment = searchFragment;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields set in newInstance are lost when the system recreates the fragment, so both
        // references are looked up again here. findFragmentByTag returns null when no fragment has
        // the tag, and the close button then fails.
        parent = (MainActivity) getActivity();
        searchFragment = (AdvancedSearchFragment) getFragmentManager().findFragmentByTag("AdvancedSearchFragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_categories, null);

        TextView close = (TextView) dialogView.findViewById(R.id.dialog_choose_categories_close);

        LinearLayoutManager layoutManager = new LinearLayoutManager(dialogView.getContext(),
                LinearLayoutManager.VERTICAL, false);

        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.dialog_choose_categories_recyclerview);
        recyclerView.setLayoutManager(layoutManager);
        // Built again each time the dialog is created, so it reflects ApiUtil's data at that
        // moment.
        categories = getCategories();

        categoriesAdapter = new CategoriesAdapter(
                dialogView.getContext(),
                categories
        );

        recyclerView.setAdapter(categoriesAdapter);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                // Runs after dismissing, so the search fragment refreshes its category display
                // once the dialog is closing.
                searchFragment.displayCategories();
            }
        });

        builder.setView(dialogView);
        return builder.create();
    }

    private List<Category> getCategories() {

        // The loop iterates over this copy, and getDisplayableName looks up parents in it.
        List<Category> listCategory = new ArrayList<>(ApiUtil.getInstance().categories());

        List<Category> categoryList = new ArrayList<>();

        for (Category parent : listCategory) {
            Category category = new Category(parent);

            // Only the new Category built from each entry is renamed. Parent lookups still read
            // names from listCategory, so the prefix is never doubled, as in "A - A - B".
            category.setName(getDisplayableName(category, listCategory));
            categoryList.add(category);
        }

        // The adapter shows whatever searchCategories returns for the renamed list.
        return ApiUtil.getInstance().searchCategories(categoryList);
    }

    /**
     * Takes the first entry whose term equals the category's parent term. For example, a category
     * "Rome" whose parent term matches the term of "Italy" becomes "Italy - Rome". With no match,
     * or a null parent term, the name is returned unchanged. Each call scans the whole list, so
     * renaming n categories costs about n² comparisons.
     */
    private String getDisplayableName(Category category, List<Category> list) {
        for (Category parent : list) {
            if (parent.getTerm().equals(category.getParentTerm())) {
                return parent.getName() + " - " + category.getName();
            }
        }
        return category.getName();
    }
}
