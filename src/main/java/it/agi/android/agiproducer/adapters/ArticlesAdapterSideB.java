/*
 * Binds article list items to a compact row layout in a RecyclerView, showing title, network and
 * category, time, date and a content-type icon. Read state comes from DBUtil on every bind and is
 * shown by title weight rather than by colour, and there is no breaking or top header. Data is
 * replaced with setArticlesData or cleared with resetData, each refreshing the whole list. Row
 * taps pass the tapped item to the click handler.
 */
package it.agi.android.agiproducer.adapters;

import android.content.Context;
import android.graphics.Typeface;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.agi.android.agiproducer.R;
import it.agi.android.agiproducer.entities.Read;
import it.agi.android.agiproducer.models.ArticleListItem;
import it.agi.android.agiproducer.models.Category;
import it.agi.android.agiproducer.utils.ApiUtil;
import it.agi.android.agiproducer.utils.DBUtil;

import java.util.ArrayList;
import java.util.List;

public class ArticlesAdapterSideB extends RecyclerView.Adapter<ArticlesAdapterSideB.ArticleAdapterViewHoder> {

    final private ArticlesAdapterOnClickHandler clickHandler;
    private Context context;
    /**
     * Replaced by the caller's list in setArticlesData, not copied, so resetData clears the
     * caller's list too.
     */
    private List<ArticleListItem> articleListItems = new ArrayList<>();

    public ArticlesAdapterSideB(Context context, ArticlesAdapterOnClickHandler clickHandler) {
        this.context = context;
        this.clickHandler = clickHandler;
    }

    public interface ArticlesAdapterOnClickHandler {
        void onArticleClick(ArticleListItem articleListItem);
    }

    @Override
    public ArticleAdapterViewHoder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        View view = inflater.inflate(R.layout.recyclerview_article_item_new, viewGroup, false);

        return new ArticleAdapterViewHoder(view);
    }

    @Override
    public void onBindViewHolder(ArticleAdapterViewHoder viewHolder, int position) {

        ArticleListItem articleListItem = articleListItems.get(position);
        Category network = ApiUtil.getInstance().categoryByTerm(articleListItem.getNetwork());
        Category category = ApiUtil.getInstance().categoryByTerm(articleListItem.getCategory());
        // A non-null Read means the article was opened before.
        Read read = DBUtil.getInstance().readDao().find(articleListItem.getId());

        viewHolder.iconType.setImageResource(R.drawable.ico_txt);
        viewHolder.textTitle.setText(Html.fromHtml(articleListItem.getTitle()));

        // Unread titles are bold. The else branch restores normal weight so a recycled holder does
        // not stay bold.
        if (read == null)
            viewHolder.textTitle.setTypeface(null, Typeface.BOLD);
        else
            viewHolder.textTitle.setTypeface(null, Typeface.NORMAL);


        // Both lookups must succeed for "N - C"; otherwise the label is emptied for recycled rows.
        if (network != null && category != null)
            viewHolder.textCategory.setText(String.format("%s - %s", network.getName(), category.getName()));
        else
            viewHolder.textCategory.setText("");
        viewHolder.textTime.setText(articleListItem.getDisplayableTime());
        // This layout shows getDisplayableDate, while the card adapter uses the numeric date
        // without year.
        viewHolder.textDate.setText(articleListItem.getDisplayableDate());


        String contentType = articleListItem.getContentType();

        // The icon size is never changed here, so only the drawable depends on content type;
        // unknown types fall back to the text icon.
        switch (contentType) {
            case ArticleListItem.TYPE_TEXT:
                viewHolder.iconType.setImageResource(R.drawable.ico_txt);
                break;
            case ArticleListItem.TYPE_IMAGES:
                viewHolder.iconType.setImageResource(R.drawable.ico_img);
                break;
            case ArticleListItem.TYPE_VIDEOS:
                viewHolder.iconType.setImageResource(R.drawable.ico_video);
                break;
            case ArticleListItem.TYPE_RICH:
                viewHolder.iconType.setImageResource(R.drawable.icon_rich);
                break;
            default:
                viewHolder.iconType.setImageResource(R.drawable.ico_txt);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return articleListItems.size();
    }

    public void resetData() {
        articleListItems.clear();
        notifyDataSetChanged();
    }

    public void setArticlesData(List<ArticleListItem> articleListItems) {
        this.articleListItems = articleListItems;
        notifyDataSetChanged();
    }

    /**
     * Caches the row's child views once, and as an inner class reads the adapter's current list on
     * click.
     */
    public class ArticleAdapterViewHoder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView iconType;
        private TextView textTitle;
        private TextView textCategory;
        private TextView textTime;
        private TextView textDate;

        public ArticleAdapterViewHoder(View view) {
            super(view);
            iconType = (ImageView) view.findViewById(R.id.recyclerview_article_type_icon);
            textTitle = (TextView) view.findViewById(R.id.recyclerview_article_title);
            textCategory = (TextView) view.findViewById(R.id.recyclerview_article_category);
            textTime = (TextView) view.findViewById(R.id.recyclerview_article_time);
            textDate = (TextView) view.findViewById(R.id.recyclerview_article_date);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int pos = getAdapterPosition();
            // Skips taps that arrive while the row has no adapter position (-1), which would
            // otherwise throw on get.
            if (pos == RecyclerView.NO_POSITION) return;
            ArticleListItem articleListItem = articleListItems.get(pos);
            clickHandler.onArticleClick(articleListItem);
        }
    }
}
