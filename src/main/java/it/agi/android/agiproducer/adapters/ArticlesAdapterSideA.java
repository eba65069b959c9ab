/*
 * Binds article list items to card rows in a RecyclerView, marking each row as breaking, top or
 * plain from markers in its raw title and as read or unread from a stored Read record.
 * onBindViewHolder pulls network and category names from ApiUtil and the read state from DBUtil on
 * every bind. Callers fill the list with setArticlesData or empty it with resetData, and both
 * refresh the whole list. Taps go through the holder, which looks up the tapped item and passes it
 * to the click handler.
 */
package it.agi.android.agiproducer.adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.agi.android.agiproducer.R;
import it.agi.android.agiproducer.entities.Read;
import it.agi.android.agiproducer.models.ArticleListItem;
import it.agi.android.agiproducer.models.Category;
import it.agi.android.agiproducer.utils.ApiUtil;
import it.agi.android.agiproducer.utils.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticlesAdapterSideA extends RecyclerView.Adapter<ArticlesAdapterSideA.ArticleAdapterViewHoder> {

    /**
     * Set once at construction and called with the tapped item; the inner holder's onClick reaches
     * it through the enclosing adapter.
     */
    final private ArticlesAdapterOnClickHandler clickHandler;
    private Context context;
    /**
     * Starts empty, so getItemCount returns 0 before any data arrives. setArticlesData replaces
     * this reference with the caller's list rather than copying it, so resetData later clears that
     * same caller list.
     */
    private List<ArticleListItem> articleListItems = new ArrayList<>();

    /**
     * Matches a whole title that begins, after optional whitespace, with exactly three '=' signs
     * followed by a character that is not '='. For example, "=== Fire" matches, but "====x" does
     * not, because its fourth character is '='.
     */
    private static final String BREAKING_REG_EX = "(^\\s*===[^=].*$)";
    /**
     * Requires two '=' signs and then a character that is not '='. "== Vote" matches, but "===
     * Fire" fails because its third character is '=', so no title is ever both breaking and top.
     */
    private static final String TOP_REG_EX = "(^\\s*==[^=].*$)";


    public ArticlesAdapterSideA(Context context, ArticlesAdapterOnClickHandler clickHandler) {
        this.context = context;
        this.clickHandler = clickHandler;
    }

    public interface ArticlesAdapterOnClickHandler {
        void onArticleClick(ArticleListItem articleListItem);
    }

    @Override
    public ArticleAdapterViewHoder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        View view = inflater.inflate(R.layout.recyclerview_article_item_card, viewGroup, false);

        return new ArticleAdapterViewHoder(view);
    }

    @Override
    public void onBindViewHolder(ArticleAdapterViewHoder viewHolder, int position) {

        ArticleListItem articleListItem = articleListItems.get(position);
        Category network = ApiUtil.getInstance().categoryByTerm(articleListItem.getNetwork());
        Category category = ApiUtil.getInstance().categoryByTerm(articleListItem.getCategory());
        // A non-null Read for this id means the article was opened before; null is treated as
        // unread below.
        Read read = DBUtil.getInstance().readDao().find(articleListItem.getId());

        viewHolder.iconType.setImageResource(R.drawable.ico_txt);
        // The breaking and top checks below run on this raw title, not on the HTML-converted text,
        // so the '=' markers must be present in the raw string.
        viewHolder.textTitle.setText(Html.fromHtml(articleListItem.getTitle()));

        //Breaking--top handling
        if (isBreaking(articleListItem.getTitle())) {
            viewHolder.headerNews.setBackgroundColor(context.getResources().getColor(R.color.light_red));
            viewHolder.textType.setText("breaking news");
        } else if (isTop(articleListItem.getTitle())) {
            viewHolder.headerNews.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
            viewHolder.textType.setText("top news");
        } else {
            // Holders are recycled, so the plain case must reset both the header colour and the
            // label; otherwise a row that once showed breaking news would keep its red header and
            // text.
            viewHolder.headerNews.setBackgroundColor(context.getResources().getColor(R.color.article_unread));
            viewHolder.textType.setText("");
        }

        //Read/unread handling
        if (read == null)
            viewHolder.container.setBackgroundColor(context.getResources().getColor(R.color.article_unread));
        else
            viewHolder.container.setBackgroundColor(context.getResources().getColor(R.color.article_read));

        // The label reads "N - C" only when both terms resolve to a Category. If either lookup
        // returns null, the label is cleared so a recycled row does not show stale text.
        if (network != null && category != null)
            viewHolder.textCategory.setText(String.format("%s - %s", network.getName(), category.getName()));
        else
            viewHolder.textCategory.setText("");
        viewHolder.textTime.setText(articleListItem.getDisplayableTime());
        viewHolder.textDate.setText(articleListItem.getNumericDateNoYear());


        String contentType = articleListItem.getContentType();

        // The size is reset to WRAP_CONTENT on every bind because the rich case below fixes it at
        // 56 by 56. Without this reset, a recycled holder would keep that size for text, image or
        // video items.
        viewHolder.iconType.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        viewHolder.iconType.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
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
                // LayoutParams sizes are raw pixels; requestLayout makes the new size take effect.
                viewHolder.iconType.getLayoutParams().height = 56;
                viewHolder.iconType.getLayoutParams().width = 56;
                viewHolder.iconType.requestLayout();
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
        // Clears whichever list the adapter currently holds, which after setArticlesData is the
        // caller's own list.
        notifyDataSetChanged();
    }

    public void setArticlesData(List<ArticleListItem> articleListItems) {
        this.articleListItems = articleListItems;
        notifyDataSetChanged();
    }

    /**
     * matches() requires the whole title to fit the pattern. Because '.' does not match line
     * breaks, a title with a newline after the marker is not flagged.
     */
    private boolean isBreaking(String title) {
        Pattern pattern = Pattern.compile(BREAKING_REG_EX);
        Matcher matcher = pattern.matcher(title);
        return matcher.matches();
    }

    /**
     * The same whole-title test as isBreaking, using TOP_REG_EX.
     */
    private boolean isTop(String title) {
        Pattern pattern = Pattern.compile(TOP_REG_EX);
        Matcher matcher = pattern.matcher(title);
        return matcher.matches();
    }

    /**
     * A non-static inner class, so onClick reads the adapter's current list and click handler; the
     * child views are looked up once per inflated row.
     */
    public class ArticleAdapterViewHoder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView iconType;
        private TextView textTitle;
        private TextView textCategory;
        private TextView textTime;
        private TextView textDate;
        private View container;
        private LinearLayout headerNews;
        private TextView textType;

        public ArticleAdapterViewHoder(View view) {
            super(view);
            iconType = (ImageView) view.findViewById(R.id.recyclerview_article_type_icon);
            textTitle = (TextView) view.findViewById(R.id.recyclerview_article_title);
            textCategory = (TextView) view.findViewById(R.id.recyclerview_article_category);
            textTime = (TextView) view.findViewById(R.id.recyclerview_article_time);
            textDate = (TextView) view.findViewById(R.id.recyclerview_article_date);

            container = view.findViewById(R.id.recyclerview_article_main_view);
            headerNews = (LinearLayout) view.findViewById(R.id.recyclerview_article_header);
            textType = (TextView) view.findViewById(R.id.recyclerview_article_type);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int pos = getAdapterPosition();
            // getAdapterPosition returns NO_POSITION (-1) when the row's item was removed or the
            // data changed before layout, and indexing the list with -1 would throw.
            if (pos == RecyclerView.NO_POSITION) return;
            ArticleListItem articleListItem = articleListItems.get(pos);
            clickHandler.onArticleClick(articleListItem);
        }
    }
}
