/*
 * Shows one news article and lets the user bookmark it, move to the previous or next article, open
 * its media, share it, or forward it by mail. onCreate picks the source: an id starts
 * FetchArticleTask, which stores the result in article and calls displayArticle; a list item plus
 * a serialized ArticlesManager shows the prev/next buttons and calls displayItem. The AsyncTask
 * subclasses do the network work off the main thread and write back into the shared fields
 * articleID, article, articleItem and isBookmarked. showLoading covers the screen with a clickable
 * overlay while most of them run. Both display paths record a Read row with the current time in
 * the local database.
 */
package it.agi.android.agiproducer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.core.view.GestureDetectorCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.agi.android.agiproducer.dialogs.DialogWelcomeFragment;
import it.agi.android.agiproducer.entities.Read;
import it.agi.android.agiproducer.models.Article;
import it.agi.android.agiproducer.models.ArticleListItem;
import it.agi.android.agiproducer.models.ArticlesManager;
import it.agi.android.agiproducer.models.Category;
import it.agi.android.agiproducer.utils.AnalyticsUtils;
import it.agi.android.agiproducer.utils.ApiUtil;
import it.agi.android.agiproducer.utils.DBUtil;
import it.agi.android.agiproducer.utils.PrefUtil;
import it.agi.android.agiproducer.utils.UUIDHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Class to show an article and check bookmarking. Fetch article and eventually medias, display,
 * and call share if asked.
 */
public class ArticleActivity extends AppCompatActivity {
    /**
     * Intent extra keys. In onCreate an ARG_ARTICLE_ID extra wins over the item plus manager pair,
     * and in onNewIntent it is the only extra read.
     */
    public static final String ARG_ARTICLE_ID = "ArticleActivity.ARG_ARTICLE_ID";
    public static final String ARG_ARTICLE_ITEM = "ArticleActivity.ARG_ARTICLE_ITEM";
    public static final String ARG_ARTICLE_MANAGER = "ArticleActivity.ARG_ARTICLE_MANAGER";
    /**
     * Optional boolean extra. When present, onCreate takes the bookmark state from it instead of
     * asking the server. It is read after FetchArticleTask starts, but before that task's
     * onPostExecute can run, because both happen on the main thread.
     */
    public static final String ARG_ARTICLE_BOOKMAKED = "ArticleActivity.ARG_ARTICLE_BOOKMAKED";

    /**
     * Id used by the bookmark tasks. It comes from the extra, and displayItem or displayArticle
     * overwrite it with the id of whatever is being shown.
     */
    private String articleID;

    private View shareButton;
    private ImageButton prevbutton, nextButton;
    private FrameLayout loading;

    private TextView articleSection, articleCategories, articleTime, articleDate, articleTitle, articleText;
    private LinearLayout bookmarked;
    private ImageView bookmarkedIcon;
    private TextView bookmarkedText;
    private LinearLayout showMedia;
    private FloatingActionButton addNew;

    /**
     * Current bookmark state. setupBookmark draws from it, and the toggle click sends its inverse.
     */
    private boolean isBookmarked;

    /**
     * List item for the list-navigation path. When non-null, contentWithDate prefers it over
     * article, so onNewIntent clears it.
     */
    private ArticleListItem articleItem;
    /**
     * Full article from FetchArticleTask. prevArticle and FetchNextTask null it so that a stale
     * article is not mixed with a new item.
     */
    private Article article;
    private ArticlesManager articlesManager;

    /**
     * Stays null until initGestureDetector runs, which only displayItem calls, so swipe navigation
     * exists only on the list path.
     */
    private GestureDetectorCompat gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApiUtil.getInstance().checkUser(this);

        setContentView(R.layout.activity_article);

        loading = (FrameLayout) findViewById(R.id.loading_progress);

        Intent i = getIntent();

        // Both extras are required together; either one alone is ignored.
        if (i.hasExtra(ARG_ARTICLE_ITEM) && i.hasExtra(ARG_ARTICLE_MANAGER)) {
            articleItem = (ArticleListItem) i.getSerializableExtra(ARG_ARTICLE_ITEM);
            articlesManager = (ArticlesManager) i.getSerializableExtra(ARG_ARTICLE_MANAGER);
        }

        if (i.hasExtra(ARG_ARTICLE_ID)) {
            articleID = i.getStringExtra(ARG_ARTICLE_ID);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //section title
        articleSection = (TextView) findViewById(R.id.article_section);
        articleCategories = (TextView) findViewById(R.id.article_categories);

        //info
        articleTime = (TextView) findViewById(R.id.article_time);
        articleDate = (TextView) findViewById(R.id.article_date);
        articleTitle = (TextView) findViewById(R.id.article_title_value);
        articleText = (TextView) findViewById(R.id.article_text_value);

        prevbutton = (ImageButton) findViewById(R.id.article_prev);
        nextButton = (ImageButton) findViewById(R.id.article_next);
        shareButton = findViewById(R.id.article_share);

        bookmarked = (LinearLayout) findViewById(R.id.article_bookmarked);
        bookmarkedIcon = (ImageView) findViewById(R.id.article_bookmarked_icon);
        bookmarkedText = (TextView) findViewById(R.id.article_bookmarked_text);
        showMedia = (LinearLayout) findViewById(R.id.article_show_media);

        addNew = (FloatingActionButton) findViewById(R.id.article_button_add_new);

        // Hidden by default. Only setupNavigationButtons shows them, so an article opened by id
        // has no prev/next buttons.
        prevbutton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);

        // An id fetches from the network, and a list item is shown at once. With neither, finish
        // is requested, but the rest of onCreate still runs.
        if (articleID != null) {
            new FetchArticleTask().execute(articleID);
        } else if (articleItem != null && articlesManager != null) {
            setupNavigationButtons();
            displayItem();
        } else {
            finish();
        }

        // If the layout has no share view, findViewById gives null and setVisibility throws. The
        // exception is caught here and logged, and the user check is repeated.
        try {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    shareArticle();
                }
            });

        } catch (NullPointerException e) {
            Log.i("ArticleActivity", "ERRORE!!" + e);
            ApiUtil.getInstance().checkUser(this);
        }

        if (i.hasExtra(ARG_ARTICLE_BOOKMAKED)) {
            isBookmarked = i.getBooleanExtra(ARG_ARTICLE_BOOKMAKED, false);
        }
        else {
            // With no bookmark extra, the state is fetched asynchronously, and isBookmarkTask
            // redraws the bookmark row when it returns.
            new isBookmarkTask().execute();
        }

    }

    @Override
    public void onResume(){
        super.onResume();

        Log.i("MainActivity", "onResume");
        ApiUtil.getInstance().checkUser(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When a detector exists, the event is first dispatched to the views as usual. The
        // detector's result is returned, not the views' result.
        if (gestureDetector != null) {
            super.dispatchTouchEvent(ev);
            return gestureDetector.onTouchEvent(ev);
        } else
            return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new id resets the screen to the fetched-article path. Clearing articleItem makes
        // contentWithDate and sharing use the new article rather than the old list item.
        if (intent.hasExtra(ARG_ARTICLE_ID)) {
            isBookmarked = false;
            articleItem = null;
            articleID = intent.getStringExtra(ARG_ARTICLE_ID);
            new FetchArticleTask().execute(articleID);
            new isBookmarkTask().execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up navigation is ignored while the loading overlay is showing, so a running task
                // is not abandoned mid-way.
                if (loading.getVisibility() != View.VISIBLE) {
                    onBackPressed();
                }
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return handled;
    }

    /**
     * Sets bookmarking icon on activity.
     */
    private void setBookmarked() {
        // Sets only the icon. Its caller, ToggleBookmarkTask, calls setupBookmark right after,
        // which also sets the text.
        bookmarkedIcon.setImageResource(R.drawable.icon_bookmarked);
    }

    /**
     * Sets icon when bookmarking an article, both adding or removing.
     */
    private void setupBookmark() {
        // Each call registers a new click listener, replacing the previous one. The click reads
        // isBookmarked when tapped, so it always requests the opposite of the state shown.
        if (isBookmarked) {
            bookmarkedIcon.setImageResource(R.drawable.icon_bookmarked);
            bookmarkedText.setText(R.string.article_remove_from_favorite);
        } else {
            bookmarkedIcon.setImageResource(R.drawable.icon_not_bookmarked);
            bookmarkedText.setText(R.string.article_add_to_favorite);
        }
        bookmarked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ToggleBookmarkTask().execute(!isBookmarked);
            }
        });
    }

    /**
     * Sets prev and next button
     */
    private void setupNavigationButtons() {
        prevbutton.setVisibility(View.VISIBLE);
        prevbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevArticle();
            }
        });

        nextButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextArticle();
            }
        });
    }

    /**
     * Fetches prev article if has prev
     */
    private void prevArticle() {
        // Runs synchronously on the main thread, unlike nextArticle: hasPrev and prev are called
        // outside any try, so they declare no checked exceptions. At the first item nothing
        // changes.
        showLoading(true);

        if (articlesManager.hasPrev()) {
            articleItem = articlesManager.prev();
            article = null;
            displayItem();
        }

        showLoading(false);
    }

    /**
     * Fetches next article if has next
     */
    private void nextArticle() {
        // Delegated to FetchNextTask because hasNext or next can throw IOException or
        // JSONException and may need the network.
        new FetchNextTask().execute();
    }

    /**
     * Text used for sharing and for mail on the list path. Concatenation converts the Spanned from
     * Html.fromHtml to plain text. For example, time "10:30" and content "<p>Hi</p>" give "10:30
     * Hi". It returns an empty string when neither source is set.
     */
    private String contentWithDate() {
        if (articleItem != null) {
            return articleItem.getDisplayableTime() + " " + Html.fromHtml(articleItem.getContent());
        } else if (article != null) {
            return article.getDisplayableTime() + " " + Html.fromHtml(article.getContent());
        } else {
            return "";
        }
    }

    /**
     * Display the article item, fetched via listmanager
     */
    private void displayItem() {
        // articleID must be updated before isBookmarkTask starts, so the check uses the id of the
        // item now shown.
        articleID = articleItem.getId();

        // The check runs in the background. setupBookmark below first draws the current, possibly
        // stale, state, and the task redraws when done.
        new isBookmarkTask().execute();

        Category network = ApiUtil.getInstance().categoryByTerm(articleItem.getNetwork());
        Category category = ApiUtil.getInstance().categoryByTerm(articleItem.getCategory());

        // The category line is set only when both terms resolve; otherwise it keeps whatever text
        // it already had.
        if (network != null && category != null) {
            articleCategories.setText(String.format("%s - %s", network.getName(), category.getName()));
        }

        articleTime.setText(articleItem.getDisplayableTime());
        articleDate.setText(articleItem.getNumericDate());
        articleTitle.setText(Html.fromHtml(articleItem.getTitle()));
        articleText.setText(Html.fromHtml(articleItem.getContent()));

        // A list item carries no media payload. Tapping therefore fetches the full article with
        // fetchForMedias set, which opens MediaActivity instead of re-rendering the screen.
        if (!articleItem.hasMedia()) {
            showMedia.setVisibility(View.INVISIBLE);
        } else {
            showMedia.setVisibility(View.VISIBLE);
            showMedia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new FetchArticleTask(true).execute(articleItem.getId());
                }
            });
        }

        setupBookmark();

        // Read-only users lose the forward button. Others get a listener that depends on the
        // premium preference at tap time.
        if (ApiUtil.getInstance().user().isReadOnly()) {
            addNew.setVisibility(View.GONE);
        } else {
            addNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Premium users go to MailActivity with the title and the time-prefixed
                    // content. Everyone else sees the welcome dialog, with trial and login
                    // choices.
                    if (PrefUtil.getInstance().getPremium()) {
                        Intent intent = new Intent(ArticleActivity.this, MailActivity.class);
                        intent.putExtra(MailActivity.ARG_MAIL_TITLE, articleItem.getTitle());
                        intent.putExtra(MailActivity.ARG_MAIL_TEXT, contentWithDate());
                        startActivity(intent);
                    } else {
                        DialogWelcomeFragment.newInstance(true, true, new DialogWelcomeFragment.OnDialogWelcomeListener() {

                            @Override
                            public void startTrial() {
                                Intent tutorialIntent = new Intent(ArticleActivity.this, TrialWizardActivity.class);
                                // trialUrl is used as a format string, with the device id
                                // substituted into it.
                                tutorialIntent.putExtra("url", String.format(ApiUtil.getInstance().trialUrl(), UUIDHandler.getDeviceId(getApplicationContext())));
                                startActivity(tutorialIntent);
                            }

                            @Override
                            public void startAccedi() {
                                Intent loginIntent = new Intent(ArticleActivity.this, LoginActivity.class);
                                loginIntent.putExtra(LoginActivity.LOGIN_FORM_NEEDED, true);
                                startActivity(loginIntent);
                            }
                        }).show(getSupportFragmentManager(), "DialogWelcomeFragment");
                    }
                }
            });
        }

        // A new detector is created on every displayItem call, replacing the previous one.
        initGestureDetector();

        // Marks the item as read, with the time in epoch milliseconds.
        DBUtil.getInstance().readDao().insert(new Read(articleItem.getId(), System.currentTimeMillis()));
    }

    /**
     * Display fetched article
     */
    private void displayArticle() {
        articleID = article.getId();

        Category network = ApiUtil.getInstance().categoryByTerm(article.getNetwork());
        // Only the first category is used. An empty category list makes get(0) throw
        // IndexOutOfBoundsException.
        Category category = ApiUtil.getInstance().categoryByTerm(article.getCategories().get(0));

        if (network != null && category != null) {
            articleCategories.setText(String.format("%s - %s", network.getName(), category.getName()));
        }

        articleTime.setText(article.getDisplayableTime());
        articleDate.setText(article.getNumericDate());
        articleTitle.setText(Html.fromHtml(article.getTitle()));
        articleText.setText(Html.fromHtml(article.getContent()));

        // The full article is already loaded here, so the media button opens MediaActivity
        // directly, without another fetch.
        if (!article.hasMedia()) {
            showMedia.setVisibility(View.INVISIBLE);
        } else {
            showMedia.setVisibility(View.VISIBLE);
            showMedia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openMedias();
                }
            });
        }

        setupBookmark();

        if (ApiUtil.getInstance().user().isReadOnly()) {
            addNew.setVisibility(View.GONE);
        } else {
            addNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PrefUtil.getInstance().getPremium()) {
                        Intent intent = new Intent(ArticleActivity.this, MailActivity.class);
                        intent.putExtra(MailActivity.ARG_MAIL_TITLE, article.getTitle());
                        // On this path the mail body is the raw content without the time prefix,
                        // unlike the list path, which uses contentWithDate.
                        intent.putExtra(MailActivity.ARG_MAIL_TEXT, article.getContent());
                        startActivity(intent);
                    } else {
                        DialogWelcomeFragment.newInstance(true, true, new DialogWelcomeFragment.OnDialogWelcomeListener() {

                            @Override
                            public void startTrial() {
                                Intent tutorialIntent = new Intent(ArticleActivity.this, TrialWizardActivity.class);
                                tutorialIntent.putExtra("url", String.format(ApiUtil.getInstance().trialUrl(), UUIDHandler.getDeviceId(getApplicationContext())));
                                startActivity(tutorialIntent);
                            }

                            @Override
                            public void startAccedi() {
                                Intent loginIntent = new Intent(ArticleActivity.this, LoginActivity.class);
                                loginIntent.putExtra(LoginActivity.LOGIN_FORM_NEEDED, true);
                                startActivity(loginIntent);
                            }
                        }).show(getSupportFragmentManager(), "DialogWelcomeFragment");
                    }
                }
            });
        }

        // Same read record as displayItem, keyed by the fetched article's id.
        DBUtil.getInstance().readDao().insert(new Read(article.getId(), System.currentTimeMillis()));
    }

    /**
     * Shows/hide loading screen
     */
    private void showLoading(boolean show) {
        // The overlay is also made clickable while shown, so it takes taps meant for the views
        // beneath it.
        loading.setVisibility(show ? View.VISIBLE : View.GONE);
        loading.setClickable(show);
    }

    /**
     * Opens media activity
     */
    private void openMedias() {
        Intent intent = new Intent(this, MediaActivity.class);
        // Requires article to be non-null. Both callers, displayArticle's listener and
        // FetchArticleTask, run only after article is set.
        intent.putExtra(MediaActivity.ARG_ARTICLE, article);

        startActivity(intent);
    }

    /**
     * Checks if bookmarked
     */
    public class isBookmarkTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Reads articleID on the background thread when it runs. Any IOException or
            // JSONException counts as not bookmarked.
            Boolean bookmarked;
            try {
                bookmarked = ApiUtil.getInstance().isBookmarked(articleID);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                bookmarked = false;
            }

            return bookmarked;
        }

        @Override
        protected void onPostExecute(Boolean bookmarked) {
            // Runs on the main thread, so updating the shared state and redrawing here is ordered
            // after any earlier UI changes.
            isBookmarked = bookmarked;
            setupBookmark();
        }
    }

    /**
     * Add or remove from bookmarks
     */
    public class ToggleBookmarkTask extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(true);
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                // params[0] is the requested state: true adds the bookmark, false removes it. The
                // task's result reports only whether the call succeeded.
                ApiUtil.getInstance().bookmarked(articleID, params[0]);
                return true;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean bookmarked) {

            // The screen stays open only when the call succeeded and the article was not
            // bookmarked before. A failed call, or a successful removal (isBookmarked true, so
            // execute(false) returning true), hides the loader and finishes the activity.
            if (bookmarked && !isBookmarked) {
                setBookmarked();
                isBookmarked = true;
                setupBookmark();
                showLoading(false);
            } else {
                showLoading(false);
                finish();
            }
        }
    }

    /**
     * Gets next article from listmanager
     */
    public class FetchNextTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // articlesManager and articleItem are changed on the background thread, and
                // onPostExecute later reads articleItem on the main thread.
                if (articlesManager.hasNext()) {
                    articleItem = articlesManager.next();
                    article = null;
                    return true;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean hasNext) {
            showLoading(false);

            // Reaching the end of the list, or any fetch error, closes the activity rather than
            // leaving a stale article on screen.
            if (hasNext) {
                displayItem();
            } else {
                finish();
            }
        }
    }

    /**
     * Fetch article if missing or medias if needed
     */
    public class FetchArticleTask extends AsyncTask<String, Void, Article> {
        /**
         * When true, the fetched article only feeds openMedias, and the displayed content is not
         * redrawn.
         */
        private boolean fetchForMedias = false;

        public FetchArticleTask() {
        }

        public FetchArticleTask(boolean fetchForMedias) {
            this.fetchForMedias = fetchForMedias;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showLoading(true);
        }

        @Override
        protected Article doInBackground(String... params) {
            try {
                // A network or parse failure leads to null, which onPostExecute treats as fatal.
                return ApiUtil.getInstance().article(params[0]);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Article article) {
            // A null result finishes the activity, both on the first load and when fetching for
            // media.
            if (article != null) {
                ArticleActivity.this.article = article;

                // In media mode the article is stored, but articleItem stays set, so sharing still
                // uses the list item's text.
                if (!fetchForMedias) {
                    displayArticle();
                    showLoading(false);
                } else {
                    showLoading(false);
                    openMedias();
                }

                Log.i("ARTICLE ACTIVITY", ArticleActivity.this.article.toString());
            } else {
                finish();
            }
        }
    }

    /**
     * Initialize gesture detector to swipe left and right to change article.
     */
    private void initGestureDetector() {
        // Feeds every touch through dispatchTouchEvent, so only onFling does anything; the other
        // callbacks are no-ops.
        gestureDetector = new GestureDetectorCompat(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Horizontal velocity in pixels per second. A leftward fling of -6000 shows the
                // next article, +6000 the previous, and anything between -5000 and 5000 is
                // ignored.
                if (velocityX < -5000) {
                    nextArticle();

                }

                if (velocityX > 5000) {
                    prevArticle();
                }

                return true;
            }
        });
    }

    /**
     * Tracks log event on ga
     */
    private void shareArticle() {
        // Logs an analytics event with the strings "Take" and "Share", then builds the share
        // chooser.
        AnalyticsUtils.getInstance(getApplicationContext()).logEvent("Take", "Share");
        limitShare();
    }

    /**
     * Shows available apps for sharing
     */
    public void limitShare() {
        // The share text is the title, a dashed separator, contentWithDate, another separator, and
        // the store-link string. The WhatsApp and Gmail intents below repeat the same text.
        Intent emailIntent = new Intent();
        emailIntent.setAction(android.content.Intent.ACTION_SEND);

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, articleTitle.getText().toString() + "\n ----------------\n" + contentWithDate() + "\n----------------\n" + getString(R.string.share_txt_link_store));
        emailIntent.setType("text/plain");

        PackageManager pm = getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        Intent openInChooser = Intent.createChooser(emailIntent, "Condividi con");

        // Lists every activity that accepts a plain-text ACTION_SEND. Package-name substrings pick
        // which of them get special handling.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Repackage the matching apps in a LabeledIntent with their label
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            // A mail app matching "android.email" is pinned as the package of the generic intent,
            // instead of being added as a separate entry.
            if (packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
            } else if (packageName.contains("whatsapp") || packageName.contains("android.gm")) {
                // WhatsApp or Gmail packages get an explicit intent aimed at the exact activity
                // found, so each appears as its own chooser entry.
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if (packageName.contains("whatsapp")) {
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, articleTitle.getText().toString() + "\n ----------------\n" + contentWithDate() + "\n----------------\n" + getString(R.string.share_txt_link_store));
                }else if(packageName.contains("android.gm")){
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, articleTitle.getText().toString() + "\n ----------------\n" + contentWithDate() + "\n----------------\n" + getString(R.string.share_txt_link_store));
                    intent.setType("text/plain");
                }
                // Each entry is labelled with the app's own label and icon, loaded through the
                // PackageManager.
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }
        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
        // EXTRA_INITIAL_INTENTS places these explicit entries in the chooser, in addition to the
        // targets it resolves for the generic intent.
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        startActivity(openInChooser);
    }
}
