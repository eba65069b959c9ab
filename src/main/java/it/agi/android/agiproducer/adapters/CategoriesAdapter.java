/*
 * Shows a list of categories, each with its name and a checkbox. Each box writes its state
 * straight back into that Category's selected flag. The list passed to the constructor is kept,
 * not copied, so the caller sees the selections after the user taps.
 */
package it.agi.android.agiproducer.adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import it.agi.android.agiproducer.R;
import it.agi.android.agiproducer.models.Category;

import java.util.List;

public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.CategoriesAdapterViewHoder> {

    private Context context;
    /**
     * Held by reference; checkbox clicks change the selected flag on these same Category objects.
     */
    private List<Category> categories;

    public CategoriesAdapter(Context context, List<Category> categories) {
        this.categories = categories;
        this.context = context;
    }

    @Override
    public CategoriesAdapterViewHoder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        View view = inflater.inflate(R.layout.recyclerview_category_item, viewGroup, false);

        return new CategoriesAdapter.CategoriesAdapterViewHoder(view);
    }

    @Override
    public void onBindViewHolder(CategoriesAdapterViewHoder viewHolder, int position) {
        Category category = categories.get(position);

        viewHolder.categoryName.setText(category.getName());
        // The box reflects the Category's stored flag on each bind, so a recycled row shows the
        // right state.
        viewHolder.categoryCheckbox.setChecked(category.isSelected());
        // A new listener is set on every bind and replaces the old one, so a recycled checkbox
        // updates only the Category now bound to it. The click has already toggled the box, so
        // isChecked gives the new state.
        viewHolder.categoryCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category.setSelected(viewHolder.categoryCheckbox.isChecked());
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public class CategoriesAdapterViewHoder extends RecyclerView.ViewHolder {

        private TextView categoryName;
        private CheckBox categoryCheckbox;

        public CategoriesAdapterViewHoder(View view) {
            super(view);
            categoryName = (TextView) view.findViewById(R.id.recyclerview_category_item_text);
            categoryCheckbox = (CheckBox) view.findViewById(R.id.recyclerview_category_item_icon);
        }
    }

    private String getDisplayableName(Category category) {
        for (Category parent : categories) {
            if (parent.getTerm().equals(category.getParentTerm()))
                return parent.getName() + " - " + category.getName();
        }

        return category.getName();
    }
}
