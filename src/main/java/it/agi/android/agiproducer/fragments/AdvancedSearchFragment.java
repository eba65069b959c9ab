/*
 * Builds an advanced-search form whose date range, content-type checkboxes and category list are
 * read from the PrefUtil preferences. Each change is written back to those preferences as soon as
 * the user makes it. onCreateView inflates the layout and finds the views, then fills and wires
 * them through setDateTimeField, setContentsFields and displayCategories, each of which uses views
 * found earlier in onCreateView. Searching and resetting are handed to the hosting MainActivity.
 * Choosing categories is offered only to premium users; other users get a welcome dialog that can
 * start a trial or open the login screen.
 */
package it.agi.android.agiproducer.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.agi.android.agiproducer.LoginActivity;
import it.agi.android.agiproducer.MainActivity;
import it.agi.android.agiproducer.R;
import it.agi.android.agiproducer.TrialWizardActivity;
import it.agi.android.agiproducer.dialogs.DialogChooseCategoriesFragment;
import it.agi.android.agiproducer.dialogs.DialogErrorFragment;
import it.agi.android.agiproducer.dialogs.DialogWelcomeFragment;
import it.agi.android.agiproducer.models.ArticleListItem;
import it.agi.android.agiproducer.utils.AnalyticsUtils;
import it.agi.android.agiproducer.utils.ApiUtil;
import it.agi.android.agiproducer.utils.PrefUtil;
import it.agi.android.agiproducer.utils.UUIDHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AdvancedSearchFragment extends Fragment {

    /**
     * Set both in newInstance and in onCreate; the cast in either place fails unless the host is a
     * MainActivity.
     */
    private MainActivity parent;

    /**
     * Hold the currently chosen bounds; the picker listeners compare their millisecond values to
     * keep from no later than to.
     */
    private Calendar fromDateCalendar;
    private Calendar toDateCalendar;

    private EditText fromDateEtxt;
    private EditText toDateEtxt;

    /**
     * Created at the end of setDateTimeField, after the click listeners that show them are
     * attached; those listeners only run on a later tap, when both dialogs exist.
     */
    private DatePickerDialog fromDatePickerDialog;
    private DatePickerDialog toDatePickerDialog;

    /**
     * Used by both picker listeners to write the yyyy-MM-dd text shown in the fields and stored in
     * preferences.
     */
    private SimpleDateFormat dateFormatter;

    private LinearLayout resetButton;
    private LinearLayout searchButton;

    private CheckBox textCheckBox;
    private CheckBox imageCheckBox;
    private CheckBox videoCheckBox;

    private LinearLayout chooseCategories;

    private TextView categoriesText;

    /**
     * Stores the context as the parent activity; onCreate sets it again from getActivity, which
     * also covers a fragment rebuilt by the framework through its no-argument constructor.
     */
    public static AdvancedSearchFragment newInstance(Context context) {
        AdvancedSearchFragment fragment = new AdvancedSearchFragment();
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

        View inflatedView = inflater.inflate(R.layout.fragment_advanced_search, container, false);

        fromDateEtxt = (EditText) inflatedView.findViewById(R.id.etxt_fromdate);
        // With TYPE_NULL no keyboard input is accepted, so a date can only come from the picker
        // dialogs.
        fromDateEtxt.setInputType(InputType.TYPE_NULL);
        fromDateEtxt.requestFocus();

        toDateEtxt = (EditText) inflatedView.findViewById(R.id.etxt_todate);
        toDateEtxt.setInputType(InputType.TYPE_NULL);

        // Blanked here, then overwritten with saved or default dates by setDateTimeField further
        // down.
        fromDateEtxt.setText("");
        toDateEtxt.setText("");

        chooseCategories = inflatedView.findViewById(R.id.advanced_search_select_category);
        chooseCategories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only premium users get the category chooser, and this fragment is passed to it;
                // everyone else sees the welcome dialog instead.
                if (PrefUtil.getInstance().getPremium()) {
                    DialogChooseCategoriesFragment dialog = DialogChooseCategoriesFragment.newInstance(parent, AdvancedSearchFragment.this);
                    dialog.show(getFragmentManager(), "DialogChooseCategoriesFragment");
                }
                else {
                    DialogWelcomeFragment.newInstance(true, true, new DialogWelcomeFragment.OnDialogWelcomeListener() {
                        @Override
                        public void startTrial() {
                            Intent tutorialIntent = new Intent(getContext().getApplicationContext(), TrialWizardActivity.class);
                            // trialUrl is used as a format string, and the device id returned by
                            // UUIDHandler fills its placeholder.
                            tutorialIntent.putExtra("url", String.format(ApiUtil.getInstance().trialUrl(), UUIDHandler.getDeviceId(getContext().getApplicationContext())));
                            startActivity(tutorialIntent);
                        }

                        @Override
                        public void startAccedi() {
                            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                            // Asks LoginActivity to show its login form.
                            loginIntent.putExtra(LoginActivity.LOGIN_FORM_NEEDED, true);
                            AdvancedSearchFragment.this.startActivity(loginIntent);
                        }
                    }).show(getActivity().getSupportFragmentManager(), "DialogWelcomeFragment");
                }
            }


        });
        categoriesText = inflatedView.findViewById(R.id.advanced_search_category_text);

        // Must be created before setDateTimeField runs, because the picker listeners format with
        // it.
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY);

        textCheckBox = inflatedView.findViewById(R.id.advanced_search_content_type_article);
        imageCheckBox = inflatedView.findViewById(R.id.advanced_search_content_type_picture);
        videoCheckBox = inflatedView.findViewById(R.id.advanced_search_content_type_video);

        searchButton = (LinearLayout) inflatedView.findViewById(R.id.advanced_search_enter);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.getInstance(getContext()).logEvent("Take", "Search");
                // No form values are passed along, since every field change has already been saved
                // to preferences.
                parent.advancedSearch();
            }
        });

        resetButton = inflatedView.findViewById(R.id.advanced_search_reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setChecked does not fire the checkboxes' OnClickListeners, so saveContentsFields
                // is not called by these resets.
                parent.advancedReset();
                AdvancedSearchFragment.this.fromDateEtxt.setText("");
                AdvancedSearchFragment.this.toDateEtxt.setText("");
                textCheckBox.setChecked(false);
                imageCheckBox.setChecked(false);
                videoCheckBox.setChecked(false);
            }
        });

        // The order matters: the date fields and checkboxes must already be found, and
        // dateFormatter created, before these helpers use them.
        setDateTimeField();

        setContentsFields();

        displayCategories();

        return inflatedView;
    }

    /**
     * Picks the starting dates, attaches listeners that open the pickers, and builds two
     * DatePickerDialogs seeded with those dates. Saved preference dates are used only when both
     * are non-empty; if either one is blank, both fields start at today's date.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    private void setDateTimeField() {

        String initialFromDate;
        String initialToDate;

        if(!PrefUtil.getInstance().getSearchFromDate().equals("") &&
                !PrefUtil.getInstance().getSearchToDate().equals("")) {
            initialFromDate = PrefUtil.getInstance().getSearchFromDate();
            initialToDate = PrefUtil.getInstance().getSearchToDate();
        }
        else {
            // metto date di default se il preference file non mi da valori
            initialFromDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            initialToDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        }

        fromDateEtxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromDatePickerDialog.show();
            }
        });

        toDateEtxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toDatePickerDialog.show();
            }
        });

        fromDateEtxt.setText(initialFromDate);
        toDateEtxt.setText(initialToDate);

        // The starting strings are parsed back to milliseconds, which seed the calendars. These
        // final values are also captured by the listeners below.
        final Long fromDateInMilliseconds = ApiUtil.getInstance().convertStringToDate("yyyy-MM-dd",initialFromDate).getTime();
        final Long toDateInMilliseconds =  ApiUtil.getInstance().convertStringToDate("yyyy-MM-dd",initialToDate).getTime();

        fromDateCalendar = Calendar.getInstance();
        toDateCalendar = Calendar.getInstance();
        fromDateCalendar.setTimeInMillis(fromDateInMilliseconds);
        toDateCalendar.setTimeInMillis(toDateInMilliseconds);

        fromDatePickerDialog = new DatePickerDialog(parent, R.style.MyDatePickerTheme, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The calendar is reset to the starting millis before year, month and day are
                // applied, so its other fields come from that parsed value and not from an earlier
                // pick.
                fromDateCalendar.setTimeInMillis(fromDateInMilliseconds);
                fromDateCalendar.set(year, monthOfYear, dayOfMonth);
                fromDateEtxt.setText(dateFormatter.format(fromDateCalendar.getTime()));
                PrefUtil.getInstance().setSearchFromDate(dateFormatter.format(fromDateCalendar.getTime()));


                // se da > a, metto a e da alla stessa data
                if(fromDateCalendar.getTimeInMillis() > toDateCalendar.getTimeInMillis()) {
                    // Picking a from date later than the current to date moves to onto the same
                    // day, updating the text, the calendar and the saved preference; no error is
                    // shown in this case.
                    toDateEtxt.setText(dateFormatter.format(fromDateCalendar.getTime()));
                    toDateCalendar = Calendar.getInstance();
                    toDateCalendar.setTimeInMillis(fromDateCalendar.getTimeInMillis());
                    PrefUtil.getInstance().setSearchToDate(toDateEtxt.getText().toString());
                }

            }

        },fromDateCalendar.get(Calendar.YEAR),fromDateCalendar.get(Calendar.MONTH), fromDateCalendar.get(Calendar.DAY_OF_MONTH));

        toDatePickerDialog = new DatePickerDialog(parent, R.style.MyDatePickerTheme, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Same reset as the from listener: the other calendar fields come from the parsed
                // starting to date.
                toDateCalendar.setTimeInMillis(toDateInMilliseconds);
                toDateCalendar.set(year, monthOfYear, dayOfMonth);
                toDateEtxt.setText(dateFormatter.format(toDateCalendar.getTime()));
                PrefUtil.getInstance().setSearchToDate(dateFormatter.format(toDateCalendar.getTime()));

                // da > a  non permesso
                if (fromDateCalendar.getTimeInMillis() > toDateCalendar.getTimeInMillis()) {
                    // A to date earlier than from is rejected with an error dialog, and to is set
                    // equal to from. The earlier pick was already saved just above, but the
                    // clamped value replaces it.
                    DialogErrorFragment dialogErrorFragment = DialogErrorFragment.newInstance(getString(R.string.error_title), getString(R.string.error_search_date_input));
                    dialogErrorFragment.show(getFragmentManager(), "DialogErrorFragment");

                    toDateEtxt.setText(dateFormatter.format(fromDateCalendar.getTime()));
                    toDateCalendar = Calendar.getInstance();
                    toDateCalendar.setTimeInMillis(fromDateCalendar.getTimeInMillis());
                    PrefUtil.getInstance().setSearchToDate(toDateEtxt.getText().toString());
                }
            }

        },toDateCalendar.get(Calendar.YEAR),toDateCalendar.get(Calendar.MONTH), toDateCalendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Ticks each checkbox whose type is in the saved contents set, so an empty set leaves all
     * three unticked.
     */
    private void setContentsFields() {
        Set<String> contents = PrefUtil.getInstance().getSearchContentsList();
        textCheckBox.setChecked(contents.contains(ArticleListItem.TYPE_TEXT));
        imageCheckBox.setChecked(contents.contains(ArticleListItem.TYPE_IMAGES));
        videoCheckBox.setChecked(contents.contains(ArticleListItem.TYPE_VIDEOS));

        // OnClickListener runs after the checkbox has toggled, so saveContentsFields reads the new
        // state.
        textCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveContentsFields();
            }
        });

        imageCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveContentsFields();
            }
        });

        videoCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveContentsFields();
            }
        });
    }

    private void saveContentsFields() {
        // The whole set is rebuilt from the three boxes on every click and replaces the stored
        // one; with nothing ticked an empty set is saved.
        Set<String> contents = new HashSet<>();

        if(textCheckBox.isChecked()) contents.add(ArticleListItem.TYPE_TEXT);
        if(imageCheckBox.isChecked()) contents.add(ArticleListItem.TYPE_IMAGES);
        if(videoCheckBox.isChecked()) contents.add(ArticleListItem.TYPE_VIDEOS);

        PrefUtil.getInstance().setSearchContentsList(contents);
    }

    /**
     * Writes one line per saved category term in the form "subcategory - category". If the set is
     * empty, it shows the no-categories string instead.
     */
    public void displayCategories() {
        Set<String> selectedCategories = PrefUtil.getInstance().getSearchCategoriesList();
        StringBuilder display = new StringBuilder();

        if (selectedCategories.isEmpty()) {
            categoriesText.setText(R.string.option_no_categories);
        }
        else {
            for (String term : selectedCategories) {

                String subCategoryName = "";
                // For example "/a/b/c" splits into "", "a", "b", "c" (length 4), so the
                // subcategory term is "/a/b". "/a" splits into "", "a" (length 2), so the
                // subcategory name stays "" and the line reads " - " plus the category name.
                String[] sections = term.split("/");
                if (sections.length > 2) {
                    String subCategoryTerm = "/" + sections[1] + "/" + sections[2];
                    subCategoryName = ApiUtil.getInstance().categoryByTerm(subCategoryTerm).getName();
                }

                String categoryName = ApiUtil.getInstance().categoryByTerm(term).getName();

                display.append(String.format("%s - %s", subCategoryName, categoryName));
                display.append("\n");
            }
            categoriesText.setText(display.toString());
        }
    }
}
