package io.gong.mobileapp.screens.pickers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppLog;
import app.util.AppUtils;

import com.google.android.material.textfield.TextInputLayout;

import holder.Event;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import io.gong.mobileapp.model.user.UserDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.analytics2.AnalyticsManager;
import app.analytics2.UserCountProperty;
import app.analytics2.UserPickerScreenEvent;

/**
 * Screen for picking other users, with search by name. Each user is wrapped in an Event whose
 * handled flag means "selected", and the result always goes back as RESULT_OK with the selected
 * ids.
 */
public class UsersPickerActivity extends AppCompatActivity {


    /**
     * Member that holds the prefix to add to intent extras string keys.
     */
    private static final String EXTRA_KEY_PREFIX = UsersPickerActivity.class.getName() + '.';
    /**
     * Extra key, built on {@link #EXTRA_KEY_PREFIX}, for the list of selected user ids passed in
     * and back in an {@link android.content.Intent}
     */
    public static final String EXTRA_SELECTED_USER_IDS = EXTRA_KEY_PREFIX + "EXTRA_SELECTED_USER_IDS";

    /**
     * List of users to render
     */
    private List<Event<UserDetails>> users;

    /**
     * RecyclerView to render {@link #users}
     */
    private RecyclerView recyclerView;

    /**
     * Adapter to bind {@link #users} to {@link #recyclerView}
     */
    private UsersAdapter adapter;

    /**
     * Text view box that allows the user to search through {@link #users}
     */
    private EditText searchEditText;

    /**
     * Starts this activity for the result from the given activity
     *
     * @param activity    context of the requesting activity
     * @param selectedIds list of selected user ids
     */
    public static void start(Activity activity, List<String> selectedIds, int userAccessRequest) {
        Intent intent = new Intent(activity, UsersPickerActivity.class);
        // The caller's list must really be an ArrayList, or this cast throws ClassCastException.
        intent.putStringArrayListExtra(EXTRA_SELECTED_USER_IDS, (ArrayList<String>) selectedIds);
        activity.startActivityForResult(intent, userAccessRequest);
    }

    /**
     * Dismisses this activity adding the current selected user ids to the result
     * intent.
     */
    private void finishWithSelection() {
        Intent intent = new Intent();
        ArrayList<String> ids = null;
        if (users != null) {
            ids = new ArrayList<>(
                users.stream()
                     .filter(Event::isHandled)
                     .map(UsersPickerActivity::getUserId)
                     .collect(Collectors.toList()));
        }
        // When there are no users the extra is null rather than an empty list, and the tracked
        // count is 0.
        intent.putStringArrayListExtra(EXTRA_SELECTED_USER_IDS, ids);
        // The result has to be set before finish() so that the caller receives it.
        setResult(Activity.RESULT_OK, intent);
        final int size = ids != null ? ids.size() : 0;
        AnalyticsManager.getInstance().trackEventWithParam(UserPickerScreenEvent.SELECTION_COMPLETED, UserCountProperty.USER_COUNT, size);
        finish();
    }

    /**
     * Filters items being viewed based on {@code query}
     * @param query the filter query for the users
     */
    private void filterUsers(String query) {
        // The query is set before the items because setItems() rebinds every row, and rows
        // highlight the query they hold at bind time.
        adapter.setSearchQuery(query);
        // The filtered list holds the same Event objects as users, so toggling a selection here
        // also changes it in the full list, and the selection survives clearing the search.
        final List<Event<UserDetails>> filteredUsers =
                users.stream()
                     .filter(item -> matchesQuery(query, item))
                     .collect(Collectors.toList());
        adapter.setItems(filteredUsers);
    }

    /**
     * Gets the selected user ids from {@link #EXTRA_SELECTED_USER_IDS} extra in the received
     * intent
     *
     * @return list of selected ids or null if no ids where passed
     */
    private List<String> getSelectedUserIds() {
        final Intent intent = getIntent();
        if (intent != null) {
            // Returns null when the extra is absent.
            return intent.getStringArrayListExtra(EXTRA_SELECTED_USER_IDS);
        }
        AppLog.error("Got null intent!");
        return null;
    }

    /**
     * Wraps {@code user} with a {@link Event} specifying if it matches {@code ids}
     *
     * @param ids selected ids
     * @param user item to wrap
     *
     * @return wrapped item
     */
    private static Event<UserDetails> toSelectableItem(List<String> ids, UserDetails user) {
        // With null ids, nothing starts out selected.
        final boolean handled = ids != null && ids.contains(user.getId());
        return new Event<>(user, handled);
    }

    /**
     * Handles user's item clicks. Toggles the selection state of the clicked item and tracks
     * whether it was selected or unselected.
     *
     * @param item the clicked item
     * @param pos index of the clicked item
     */
    private void onUserClicked(Event<UserDetails> item, int pos) {
        // The flag is toggled first, so the analytics below report the new state. pos is an index
        // into the list shown right now, which may be filtered.
        item.setHandled(!item.isHandled());
        adapter.notifyItemChanged(pos);
        if (item.isHandled()) {
            AnalyticsManager.getInstance().trackEventAtPosition(UserPickerScreenEvent.USER_SELECTED, pos);
        } else {
            AnalyticsManager.getInstance().trackEventAtPosition(UserPickerScreenEvent.USER_UNSELECTED, pos);
        }
    }

    /**
     * Clears content of {@link #searchEditText} and calls for the search results to be reset
     */
    private void clearSearchBox() {
        // setText(null) may also trigger onSearchCleared through the watcher, so the reset may run
        // twice. Running it twice is harmless.
        searchEditText.setText(null);
        searchEditText.requestFocus();
        AppUtils.setKeyboardVisible(searchEditText, true);
        resetSearch();
    }

    /**
     * Resets search results to full list of {@link #users users to search through}
     */
    private void resetSearch() {
        adapter.setSearchQuery(null);
        adapter.setItems(users);
    }

    /**
     * Same extra as start(), but the result is delivered through the given launcher instead of a
     * request code.
     */
    public static void launch(final Activity activity,
                              final List<String> selectedUserIds,
                              final ActivityResultLauncher<Intent> launcher) {
        final Intent intent = new Intent(activity, UsersPickerActivity.class);
        intent.putStringArrayListExtra(EXTRA_SELECTED_USER_IDS, (ArrayList<String>) selectedUserIds);
        launcher.launch(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsManager.getInstance().screen(getClass()); // track the screen in the app analytics
        setContentView(R.layout.activity_users_picker);
        // Setup toolbar
        final Toolbar toolbar = findViewById(R.id.toolbar_users_picker_activity);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.users_picker_activity_title);
        }

        // Setup recycler view
        recyclerView = findViewById(R.id.recycler_view_users);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        String currentUserId = AppModel.getInstance().getUser().getId();
        // Get selected user ids from intent
        final List<String> ids = getSelectedUserIds();

        // Get a filtered list of all users, excluding the current user
        final List<UserDetails> filteredUsers = AppModel.getInstance()
                                                        .getUsers()
                                                        .stream()
                                                        .filter(user -> isNotCurrentUser(currentUserId,
                                                                                         user))
                                                        .collect(Collectors.toList());
        // Selection is decided once, here, by matching each user's id against the ids from the
        // intent.
        users = filteredUsers != null
                ? filteredUsers.stream()
                               .map(user -> toSelectableItem(ids, user))
                               .collect(Collectors.toList())
                : null;
        adapter = new UsersAdapter(users);
        adapter.setOnItemClickListener(this::onUserClicked);
        recyclerView.setAdapter(adapter);

        // Setup search text box
        final TextInputLayout searchBox = findViewById(R.id.edit_text_search_layout);
        searchBox.setEndIconOnClickListener(this::onSearchIconClicked);
        searchEditText = findViewById(R.id.edit_text_search);

        // handles filtering of users as the user inputs letters to filter by
        searchEditText.addTextChangedListener(new TextWatcher() {

            private boolean userInput;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // any change, including multi-character pastes or replacements, refreshes the filter
                userInput = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (userInput) {
                    // The query is trimmed, so text made only of whitespace resets the list
                    // instead of filtering it.
                    final String query = s.toString().trim();
                    if (!TextUtils.isEmpty(query)) {
                        onSearchTextChanged(UsersPickerActivity.this, query);
                    } else {
                        onSearchCleared(UsersPickerActivity.this);
                    }
                }
            }

        });

        searchEditText.setOnFocusChangeListener((view, focused) -> {
            onSearchFocusChanged(view, focused);
        });
    }

    /**
     * Handle back button event by propagating the event to {@link #finishWithSelection()}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The toolbar up arrow behaves like back and returns the current selection.
            case android.R.id.home:
                finishWithSelection();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    /**
     * Returns true iff {@code userDetails} matches {@code query}
     *
     * @param query  query we are filtering by
     * @param userDetails item being filtered
     *
     * @return true iff {@code userDetails} matches {@code query}
     */
    private static boolean matchesQuery(String query, Event<UserDetails> userDetails) {
        // Case-insensitive substring match on the full name. The query arrives already trimmed.
        return userDetails.getContent()
                          .getFullName()
                          .toLowerCase()
                          .contains(query.toLowerCase());
    }

    /**
     * For a given {@code userId} returns true if {@code details} does not match
     *
     * @param userId  user id to filter by
     * @param details user details being filtered
     *
     * @return true iff {@code details} does not have {@code userId} as its ID
     */
    private static boolean isNotCurrentUser(String userId, UserDetails details) {
        // equals() is called on the user's id, so a null userId excludes nobody.
        return !details.getId().equals(userId);
    }

    /**
     * Called to clear out the search text box's content when the 'Clear' icon is clicked.
     *
     * @param v view which was clicked
     */
    private void onSearchIconClicked(View v) {
        clearSearchBox();
    }

    /**
     * Called when the search text box focus state is changed.
     * Tracks the focus in case it has gotten one.
     *
     * @param v view which focus state has changed
     * @param hasFocus identifies whether the view got focus or not
     */
    private static void onSearchFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            AnalyticsManager.getInstance().trackEvent(UserPickerScreenEvent.SEARCH_BOX_SELECTED);
        }
    }

    private static String getUserId(Event<UserDetails> event) {
        return event.getContent().getId();
    }

    /**
     * Handles filtering of search by users input as the user inputs letters to filter by
     * @param context the users picker activity context
     * @param query the query string inputted by the user to filter by
     */
    static void onSearchTextChanged(UsersPickerActivity context, String query) {
        context.filterUsers(query);
    }

    /**
     * Handles clearing of the search by users input as the user clears out the query string text box
     * @param context the users picker activity context
     */
    static void onSearchCleared(UsersPickerActivity context) {
        context.resetSearch();
    }

    /**
     * Back always finishes with RESULT_OK and the current selection, never with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        finishWithSelection();
    }

}
