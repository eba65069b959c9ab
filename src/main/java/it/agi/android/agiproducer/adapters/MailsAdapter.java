/*
 * Lists Mail entities as rows showing recipient, title, time, date and two icons: one for whether
 * the mail is sent and one shown when it has attachments. Batches are sorted and appended with
 * addMailsData, and resetData empties the list, each refreshing the whole list. Taps look up the
 * mail at the row's position and pass it to the click handler.
 */
package it.agi.android.agiproducer.adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.agi.android.agiproducer.R;
import it.agi.android.agiproducer.entities.Mail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MailsAdapter extends RecyclerView.Adapter<MailsAdapter.MailAdapterViewHoder> {

    final private MailsAdapterOnClickHandler clickHandler;
    private Context context;
    /**
     * Starts empty and only grows through addMailsData, until resetData clears it.
     */
    private List<Mail> mails = new ArrayList<>();

    public MailsAdapter(Context context, MailsAdapterOnClickHandler clickHandler) {
        this.context = context;
        this.clickHandler = clickHandler;
    }

    public interface MailsAdapterOnClickHandler {
        void onMailClick(Mail mail);
    }

    @Override
    public MailAdapterViewHoder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        View view = inflater.inflate(R.layout.recyclerview_mail_item, viewGroup, false);

        return new MailAdapterViewHoder(view);
    }

    @Override
    public void onBindViewHolder(MailAdapterViewHoder viewHolder, int position) {

        Mail mail = mails.get(position);

        // Sent mails get the mail icon; anything not sent gets the editable-state icon.
        if (mail.isSent())
            viewHolder.iconType.setImageResource(R.drawable.icon_mail_dark);
        else
            viewHolder.iconType.setImageResource(R.drawable.icon_article_state_editable);

        viewHolder.textEmail.setText(mail.getEmail());
        viewHolder.textTitle.setText(mail.getTitle());
        viewHolder.textTime.setText(mail.getDisplayableTime());
        viewHolder.textDate.setText(mail.getDisplayableDate());
        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
        // between mails with and without attachments.
        if (mail.hasAttachments())
            viewHolder.iconAttachments.setVisibility(View.VISIBLE);
        else
            viewHolder.iconAttachments.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return mails.size();
    }

    public void resetData() {
        mails.clear();
        notifyDataSetChanged();
    }

    /**
     * Sorts the incoming batch in place by Mail's natural ordering and then appends it. Rows
     * already shown are not re-sorted: with [A, B] shown and a batch that sorts to [C, D], the
     * result is [A, B, C, D] whatever the order between B and C. The caller's list must be
     * modifiable, because sorting reorders it.
     */
    public void addMailsData(List<Mail> mails) {
        Collections.sort(mails);
        this.mails.addAll(mails);
        notifyDataSetChanged();
    }

    public class MailAdapterViewHoder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView iconType;
        private TextView textTitle;
        private TextView textEmail;
        private TextView textTime;
        private TextView textDate;
        private ImageView iconAttachments;

        public MailAdapterViewHoder(View view) {
            super(view);
            iconType = (ImageView) view.findViewById(R.id.recyclerview_mail_type_icon);
            textTitle = (TextView) view.findViewById(R.id.recyclerview_mail_title);
            textEmail = (TextView) view.findViewById(R.id.recyclerview_mail_reciver);
            textTime = (TextView) view.findViewById(R.id.recyclerview_mail_time);
            textDate = (TextView) view.findViewById(R.id.recyclerview_mail_date);
            iconAttachments = (ImageView) view.findViewById(R.id.recyclerview_mail_state_icon);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int pos = getAdapterPosition();
            // NO_POSITION (-1) means the row is no longer tied to an item; returning avoids an
            // out-of-range get.
            if (pos == RecyclerView.NO_POSITION) return;
            Mail mail = mails.get(pos);
            clickHandler.onMailClick(mail);
        }
    }
}
