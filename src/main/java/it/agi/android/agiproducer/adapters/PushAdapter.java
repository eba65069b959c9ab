/*
 * Shows categories as a checklist in which at most three can be checked at once. The checked state
 * lives in a caller-supplied list of category terms, which the checkbox listeners edit in place,
 * so the caller reads the final selection from its own list. Names are shown as "parent - child"
 * when the parent category is in the same list.
 */
package it.agi.android.agiproducer.adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import it.agi.android.agiproducer.R;
import it.agi.android.agiproducer.models.Category;

import java.util.List;

public class PushAdapter extends RecyclerView.Adapter<PushAdapter.PushAdapterViewHoder> {

    private Context context;
    private List<Category> categories;
    /**
     * Terms of the checked categories, shared with the caller and edited in place; its size is
     * what enforces MAX_SELECTABLE.
     */
    private List<String> selectedCategories;

    private static final int MAX_SELECTABLE = 3;

    public PushAdapter(Context context, List<Category> categories, List<String> selectedCategories) {
        this.categories = categories;
        this.selectedCategories = selectedCategories;
        this.context = context;
    }

    @Override
    public PushAdapterViewHoder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        View view = inflater.inflate(R.layout.recyclerview_category_item, viewGroup, false);

        return new PushAdapter.PushAdapterViewHoder(view);
    }

    @Override
    public void onBindViewHolder(PushAdapterViewHoder viewHolder, int position) {
        Category category = categories.get(position);

        viewHolder.categoryName.setText(getDisplayableName(category));
        // Checked state comes from whether the term is in selectedCategories, not from the
        // Category's own selected flag.
        viewHolder.categoryCheckbox.setChecked(selectedCategories.contains(category.getTerm()));
        viewHolder.categoryCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, with two terms stored, checking a third adds it and the size
                // becomes 3. Checking a fourth then falls to the else branch, which shows a toast
                // naming the limit, unchecks the box and removes a term that was never added.
                // Unchecking any box also lands in the else branch and removes its term.
                if (viewHolder.categoryCheckbox.isChecked() && selectedCategories.size() < MAX_SELECTABLE) {
                    selectedCategories.add(category.getTerm());
                } else {
                    if (viewHolder.categoryCheckbox.isChecked() && selectedCategories.size() >= MAX_SELECTABLE)
                        Toast.makeText(context, "Puoi selezionare al massimo " + MAX_SELECTABLE + " categorie", Toast.LENGTH_SHORT).show();

                    viewHolder.categoryCheckbox.setChecked(false);
                    selectedCategories.remove(category.getTerm());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public class PushAdapterViewHoder extends RecyclerView.ViewHolder {

        private TextView categoryName;
        private CheckBox categoryCheckbox;

        public PushAdapterViewHoder(View view) {
            super(view);
            categoryName = (TextView) view.findViewById(R.id.recyclerview_category_item_text);
            categoryCheckbox = (CheckBox) view.findViewById(R.id.recyclerview_category_item_icon);
        }
    }

    /**
     * Returns "P - C" when some category in the list has a term equal to this one's parent term,
     * for example parent "P" and child "C". Otherwise it returns the plain name, and a parent
     * missing from the list is not found.
     */
    private String getDisplayableName(Category category) {
        for (Category parent : categories) {
            if (parent.getTerm().equals(category.getParentTerm()))
                return parent.getName() + " - " + category.getName();
        }

        return category.getName();
    }
}
