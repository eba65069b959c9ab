/*
 * Lists the mails stored in the local database and opens a tapped one in MailActivity. On every
 * resume, refreshData clears the adapter and refills it either with all mails or with a substring
 * search built from the activity's current query. The parent MainActivity provides the adapter's
 * context and the search parameters.
 */
package it.agi.android.agiproducer.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.agi.android.agiproducer.MailActivity;
import it.agi.android.agiproducer.MainActivity;
import it.agi.android.agiproducer.R;
import it.agi.android.agiproducer.adapters.MailsAdapter;
import it.agi.android.agiproducer.entities.Mail;
import it.agi.android.agiproducer.models.SearchParams;
import it.agi.android.agiproducer.utils.DBUtil;

public class MainLocalFragment extends Fragment implements
        MailsAdapter.MailsAdapterOnClickHandler {

    private MailsAdapter mailsAdapter;

    /**
     * Set by newInstance and again in onCreate from getActivity(), so a fragment recreated through
     * the empty constructor still reaches its activity.
     */
    private MainActivity parent;

    public MainLocalFragment() {
        // Required empty public constructor
    }

    public static MainLocalFragment newInstance(Context context) {
        MainLocalFragment fragment = new MainLocalFragment();
        fragment.parent = (MainActivity) context;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parent = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_local, container, false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false);

        RecyclerView recyclerViewMails = (RecyclerView) view.findViewById(R.id.fragment_local_recyclerview);
        recyclerViewMails.setLayoutManager(layoutManager);

        recyclerViewMails.setHasFixedSize(true);

        mailsAdapter = new MailsAdapter(this.parent, this);
        recyclerViewMails.setAdapter(mailsAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshData();
    }

    /**
     * Only the mail's id goes into the intent, not the Mail object.
     */
    @Override
    public void onMailClick(Mail m) {
        Intent intent = new Intent(parent, MailActivity.class);
        intent.putExtra(MailActivity.ARG_MAIL_ID, m.getId());
        startActivity(intent);
    }

    public void refreshData() {
        SearchParams params = parent.getSearchParams();
        // Wraps the query for a substring match, so "rome" becomes "%rome%". This value is used
        // only when the query is non-empty.
        String query = "%"+params.getQuery()+"%";

        mailsAdapter.resetData();
        // A null or empty query loads every mail through all() instead of running search.
        if (params.getQuery() == null || params.getQuery().isEmpty()) {
            mailsAdapter.addMailsData(DBUtil.getInstance().mailDao().all());
        } else {
            mailsAdapter.addMailsData(DBUtil.getInstance().mailDao().search(query));
        }
    }
}
