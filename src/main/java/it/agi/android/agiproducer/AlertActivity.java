/*
 * Loads the user's push-alert settings (chosen categories, keywords and a breaking-news flag) from
 * the server, lets the user edit them, and uploads them again when the screen pauses.
 * FetchCategoriesTask runs from onCreate and stores its result in mConfig. onPause starts
 * SendPushConfigTask only once mConfig is set, and that task compares the edited screen state
 * against mConfig for analytics before sending. selectedCategories is the shared selection:
 * checkbox clicks change it in place, setCategories replaces it, and displayBoxes and
 * displayCategories redraw from it. Non-premium users get the welcome dialog instead of the
 * category chooser or a new keyword row.
 */
package it.agi.android.agiproducer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.agi.android.agiproducer.dialogs.DialogChoosePushFragment;
import it.agi.android.agiproducer.dialogs.DialogWelcomeFragment;
import it.agi.android.agiproducer.models.Category;
import it.agi.android.agiproducer.models.PushConfig;
import it.agi.android.agiproducer.utils.AnalyticsUtils;
import it.agi.android.agiproducer.utils.ApiUtil;
import it.agi.android.agiproducer.utils.PrefUtil;
import it.agi.android.agiproducer.utils.UUIDHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class AlertActivity extends AppCompatActivity {
	/**
	 * Limit enforced only by the checkbox click handler in displayBoxes; setCategories accepts a
	 * list of any size.
	 */
	private static final int MAX_SELECTABLE = 3;
	private GridLayout boxesContainer;
	/**
	 * Stays null until FetchCategoriesTask returns a non-null config, so onPause uploads nothing
	 * before a load or after a failed one.
	 */
	private PushConfig mConfig;
	/**
	 * Null until the fetch completes or setCategories runs; the checkbox handler adds and removes
	 * terms on this list in place.
	 */
	private List<String> selectedCategories;
	private CheckBox breakingNewsChk;
	private LinearLayout collectionButton;
	private FrameLayout loading;
	private TextView collectionText;
	private LinearLayout keywordsContainer;
	private LinearLayout addKeyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert);

		loading = (FrameLayout) findViewById(R.id.loading_progress);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		boxesContainer = (GridLayout) findViewById(R.id.alert_global_network_boxes);
		collectionButton = (LinearLayout) findViewById(R.id.alert_collection_container);
		collectionText = (TextView) findViewById(R.id.alert_collection_text);
		breakingNewsChk = (CheckBox) findViewById(R.id.checkBox_breakingNews);
		keywordsContainer = (LinearLayout) findViewById(R.id.alert_keywords_container);
		addKeyword = (LinearLayout) findViewById(R.id.alert_keyword_add_button);

		collectionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Premium users open the chooser with the current selection; everyone else is
				// offered a trial or a login.
				if (PrefUtil.getInstance().getPremium()) {
					DialogChoosePushFragment.newInstance(AlertActivity.this, selectedCategories)
							.show(getSupportFragmentManager(), "DialogChoosePushFragment");
				} else {
					showWelcomBox();
				}
			}
		});

		initAddKeyword();

		// Started only after every view field is bound, because onPostExecute writes into those
		// views.
		new FetchCategoriesTask().execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Every pause after a successful load sends the current screen state, even if nothing was
		// edited.
		if (mConfig != null)
			new SendPushConfigTask().execute();
	}

	/**
	 * Replaces the selection and redraws both the checkbox grid and the summary text from it.
	 */
	public void setCategories(List<String> categories) {
		selectedCategories = categories;
		displayBoxes();
		displayCategories();

	}

	public class FetchCategoriesTask extends AsyncTask<Void, Void, PushConfig> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading(true);
		}

		@Override
		protected PushConfig doInBackground(Void... params) {
			PushConfig push = null;

			try {
				push = ApiUtil.getInstance().getPush();
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}

			return push;
		}

		@Override
		protected void onPostExecute(PushConfig push) {
			showLoading(false);

			// A null result (I/O or JSON failure) or no saved categories gives an empty, mutable
			// selection that the checkboxes can add to, and placeholder text in place of a
			// summary.
			if (push == null || push.getCategories().isEmpty()) {
				selectedCategories = new ArrayList<>();
				collectionText.setText(R.string.option_no_categories);

				displayBoxes();
			} else {
				setCategories(push.getCategories());
			}

			// Keywords and the breaking-news flag are restored only from a real response.
			if (push != null) {
				setKeywords(push.getKeywords());
				breakingNewsChk.setChecked(push.getBreakings());
			}

			// Assigned last, so a failed fetch leaves mConfig null and onPause does not upload the
			// empty screen over the server settings.
			mConfig = push;
		}
	}

	public class SendPushConfigTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean res = false;

			try {

				// Each analytics block logs only when the edited value differs from the loaded
				// config.
				if (mConfig != null && mConfig.getBreakings() != breakingNewsChk.isChecked()) {
					if (breakingNewsChk.isChecked())
						AnalyticsUtils.getInstance(getApplicationContext()).logEvent("Push", "BreakingNews", "true");
					else
						AnalyticsUtils.getInstance(getApplicationContext()).logEvent("Push", "BreakingNews", "false");
				}
				// Clearing every keyword logs value 0 with an empty label; otherwise value 1 and a
				// comma-joined label, e.g. ["a", "b"] gives "a, b".
				if (mConfig != null && !mConfig.getKeywords().equals(getKeywords())) {
					if (getKeywords().size() == 0) {
						AnalyticsUtils.getInstance(getApplicationContext()).logEvent("Push", "Keywords", "", 0L);
					} else {
						String keywords = TextUtils.join(", ", getKeywords());
						AnalyticsUtils.getInstance(getApplicationContext()).logEvent("Push", "Keywords", keywords, 1L);
					}
				}
				// A change that leaves no category selected is not logged.
				if (mConfig != null && !mConfig.getCategories().equals(selectedCategories) && selectedCategories.size() > 0) {
					String categories = TextUtils.join(", ", selectedCategories);
					AnalyticsUtils.getInstance(getApplicationContext()).logEvent("Push", "Categories", categories);
				}

				// Sent whether or not anything changed; res becomes true only if this returns
				// without an IOException or JSONException.
				ApiUtil.getInstance().sendPushConfig(selectedCategories, getKeywords(), breakingNewsChk.isChecked());
				res = true;

			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}

			return res;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// onPause often runs while the activity is finishing, and then the overlay is left as
			// it is.
			if (!isFinishing()) {
				showLoading(false);
			}

			if (success)
				Log.i("SendPushConfigTask", "Push config sent!");
			else
				Toast.makeText(getApplicationContext(), "Non è stato possibile salvare gli alert", Toast.LENGTH_SHORT).show();
		}
	}

	public void displayBoxes() {

		// The grid is rebuilt from scratch on each call, including after every click, so each
		// box's checked state always mirrors selectedCategories.
		boxesContainer.removeAllViews();
		List<Category> categories = ApiUtil.getInstance().pushCategories();
		LayoutInflater layoutInflater = getLayoutInflater();

		for (final Category category : categories) {
			// Only categories flagged as checkboxes appear here; the rest are picked through the
			// chooser dialog.
			if (category.isCheckbox()) {
				View v = layoutInflater.inflate(R.layout.alert_global_network_item, null);
				final CheckBox box = (CheckBox) v.findViewById(R.id.checkBox);

				box.setText(category.getName());

				box.setChecked(selectedCategories.contains(category.getTerm()));

				boxesContainer.addView(v);

				box.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Unchecking and a refused fourth check both land in the else branch. With
						// three terms already chosen, checking another shows the toast, the box is
						// unchecked again, and remove is a no-op because the term was never added.
						if (box.isChecked() && selectedCategories.size() < MAX_SELECTABLE) {
							selectedCategories.add(category.getTerm());
						} else {
							if (selectedCategories.size() >= MAX_SELECTABLE) {
								Toast.makeText(AlertActivity.this, "Puoi selezionare al massimo " + MAX_SELECTABLE + " categorie", Toast.LENGTH_SHORT).show();
							}

							box.setChecked(false);
							selectedCategories.remove(category.getTerm());
						}

						displayBoxes();
						displayCategories();
					}
				});
			}

		}
	}

	public void displayCategories() {
		StringBuilder stringBuilder = new StringBuilder();

		for (String term : selectedCategories) {

			// Terms deeper than "/a/b" get the name of their "/a/b" parent as prefix
			String pieces[] = term.split("/");
			String parent = "";
			if (pieces.length > 3) {
				String parentTerm = "/" + pieces[1] + "/" + pieces[2];
				parent = ApiUtil.getInstance().categoryByTerm(parentTerm).getName();
			}

			String category = ApiUtil.getInstance().categoryByTerm(term).getName();

			stringBuilder.append(String.format("%s - %s", parent, category));
			stringBuilder.append("\n");
		}

		collectionText.setText(stringBuilder.toString());
	}

	private void setKeywords(List<String> keywords) {
		for (String keyword : keywords) {
			addKeywordView(keyword);
		}
	}

	/**
	 * Collects the non-empty field texts in row order, so blank rows left by the add button are
	 * neither sent nor counted as changes.
	 */
	private List<String> getKeywords() {
		List<String> keywords = new ArrayList<>();

		for (int i = 0; i < keywordsContainer.getChildCount(); i++) {
			View v = keywordsContainer.getChildAt(i);

			EditText keywordText = (EditText) v.findViewById(R.id.alert_keyword_text);
			String keyword = keywordText.getText().toString();

			if (!keyword.isEmpty()) {
				keywords.add(keyword);
			}
		}

		return keywords;
	}

	private void initAddKeyword() {
		addKeyword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (PrefUtil.getInstance().getPremium()) {
					// The add button checks the three-row cap as well as addKeywordView.
					if (keywordsContainer.getChildCount() < 3) {
						addKeywordView("");
					}
				} else {

					showWelcomBox();
				}
			}
		});
	}

	private void addKeywordView(String keyword) {
		// Rows beyond three are silently skipped, so setKeywords keeps only the first three server
		// keywords.
		if (keywordsContainer.getChildCount() < 3) {
			final View keywordView = getLayoutInflater().inflate(R.layout.alert_keyword_add_item, null);
			final EditText keywordText = (EditText) keywordView.findViewById(R.id.alert_keyword_text);
			final ImageButton keywordDelete = (ImageButton) keywordView.findViewById(R.id.alert_keyword_remove);

			keywordText.setText(keyword);
			keywordDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					keywordsContainer.removeView(keywordView);
					// Deleting a row brings back the add button that was hidden when a third row
					// was added.
					addKeyword.setVisibility(View.VISIBLE);
				}
			});

			keywordsContainer.addView(keywordView);

			if (keywordsContainer.getChildCount() >= 3) {
				// INVISIBLE rather than GONE keeps the button's layout space.
				addKeyword.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void showLoading(boolean show) {
		loading.setVisibility(show ? View.VISIBLE : View.GONE);
		// While shown, the clickable overlay takes taps that would otherwise reach the controls
		// underneath.
		loading.setClickable(show);
	}


	private void showWelcomBox() {
		DialogWelcomeFragment dialog = DialogWelcomeFragment.newInstance(true, true, new DialogWelcomeFragment.OnDialogWelcomeListener() {

			@Override
			public void startTrial() {
				Intent i = new Intent(AlertActivity.this, TrialWizardActivity.class);
				String trialUrl = ApiUtil.getInstance().trialUrl();
				// trialUrl is used as a format pattern, with the device id filled into its
				// placeholder.
				i.putExtra("url", String.format(trialUrl, UUIDHandler.getDeviceId(getApplicationContext())));
				startActivity(i);
			}

			@Override
			public void startAccedi() {
				Intent i = new Intent(AlertActivity.this, LoginActivity.class);
				i.putExtra(LoginActivity.LOGIN_FORM_NEEDED, true);
				startActivity(i);
			}
		});

		dialog.show(getSupportFragmentManager(), "DialogWelcomeFragment");
	}
}
