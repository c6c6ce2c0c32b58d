/*
 * Shows one email from an account's activity history: openDetails packs the summary fields into an
 * Intent, and onCreate fills the title bar from those extras and then asks ServerApi for the full
 * EmailMessage. When the server responds, populateHeader builds the date, sender, To and Cc rows
 * inside recipientsLayout, and the body is rendered as HTML in a WebView that has JavaScript and
 * file or content access turned off. Past the first two addresses, rows are hidden behind an "N
 * more" toggle, and a quoted reply stays behind a button that reloads the page with the quote
 * added. The fields email, webView, quoteButton and recipientsLayout are set in onCreate or by the
 * load callback and are then shared by the click handlers and the WebView callbacks.
 */
package io.gong.mobileapp.screens.account;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import app.util.AppUtils;

import com.android.volley.VolleyError;
import com.google.android.flexbox.FlexboxLayout;

import app.server.api.ServerApi;

import app.network.ActivityErrorListener;
import app.network.CachedResult;

import io.gong.mobileapp.R;
import io.gong.mobileapp.model.account.EmailActivity;
import io.gong.mobileapp.model.account.EmailMessage;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.analytics2.AnalyticsManager;

public class AccountEmailDetailsActivity extends AppCompatActivity {

    /**
     * This formatter is also used by AccountScheduledCallDetailsActivity, so changing the pattern
     * changes the dates on both screens. It produces text like a short weekday, month and day, the
     * year, a bar, and then a 12-hour time with AM/PM.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("E, MMM d, yyyy | h:mm a", Locale.US);
    /**
     * Prefixing each key with the class name keeps these extras from clashing with keys that other
     * screens put in the same Intent.
     */
    private static final String extraPrefix = AccountEmailDetailsActivity.class.getName() + ".";
    private static final String accountIdExtra = extraPrefix + "EXTRA_ACCOUNT_ID";
    private static final String messageIdExtra = extraPrefix + "EXTRA_MESSAGE_ID";
    private static final String subjectExtra = extraPrefix + "EXTRA_SUBJECT";
    private static final String inboundExtra = extraPrefix + "EXTRA_IS_INBOUND";
    private static final String tagsExtra = extraPrefix + "EXTRA_EMAIL_TAGS";
    private static final String activityTimeExtra = extraPrefix + "EXTRA_ACTIVITY_TIME";
    private static final String utf8Name = StandardCharsets.UTF_8.name();
    private WebView webView;
    private View quoteButton;
    private LinearLayout recipientsLayout;
    private EmailMessage email;
    /**
     * This becomes true once the quote button is pressed, and it stops onPageFinished from showing
     * the button again after the quoted page reloads.
     */
    private boolean quoteExpanded;
    private Drawable expandMoreIcon;
    private Drawable expandLessIcon;

    /**
     * WebView.loadData treats the data as a URL, so a literal '#' would start a fragment and cut
     * off the rest of the HTML. Escaping it as %23 keeps CSS colours such as #D3C3F5 intact.
     */
    private void loadHtml(String data) {
        data = data.replace("#", "%23");
        webView.loadData(data, "text/html", utf8Name);
    }

    /**
     * The timestamp is stored as epoch milliseconds. The tag list is added only when it is
     * non-empty, so onCreate can use hasExtra(tagsExtra) to decide whether to build the tags row.
     */
    public static void openDetails(Activity activity, EmailActivity emailActivity, View view) {
        Intent intent = new Intent(activity, AccountEmailDetailsActivity.class);
        intent.putExtra(accountIdExtra, emailActivity.getAccountId());
        intent.putExtra(messageIdExtra, emailActivity.getId());
        intent.putExtra(activityTimeExtra, emailActivity.getTimestamp().getDate().getTime());
        intent.putExtra(subjectExtra, emailActivity.getSubject());
        intent.putExtra(inboundExtra, emailActivity.isInbound());
        if (emailActivity.getEmailTags() != null && !emailActivity.getEmailTags().isEmpty())
            intent.putStringArrayListExtra(tagsExtra, new ArrayList<>(emailActivity.getEmailTags()));
        activity.startActivity(intent);
    }

    /**
     * This must run only after email has been set by the load callback. It appends rows to
     * recipientsLayout in display order: date, then sender, then the To rows, then the Cc rows.
     */
    private void populateHeader() {
        // If the extra is missing, the value 0 is used and the epoch is formatted.
        long activityTime = getIntent().getLongExtra(activityTimeExtra, 0);
        Date date = new Date(activityTime);
        addDefaultTextRow(dateFormat.format(date), 0, R.color.gong_gray_90, 14);
        EmailActivity.EmailAddress sender = email.getSender();
        if (sender != null) {
            addDefaultTextRow(getString(R.string.from), 10, R.color.gong_gray_60, 14);
            addDefaultTextRow(sender.getDisplayName(), 5, R.color.gong_gray_90, 16);
            String senderDetails = AppUtils.joinNonEmpty(email.getSender().getTitle(), email.getSender().getCompanyName(), ", ");
            if (!TextUtils.isEmpty(senderDetails))
                addDefaultTextRow(senderDetails, 0, R.color.gong_gray_60, 14);
        }
        // lineNum counts addresses across To and Cc together, not rows. Each address can take up
        // to two rows, but it adds only one to the count.
        int lineNum = addAddressRows(R.string.to, email.getRecipients(), 0);
        lineNum = addAddressRows(R.string.cc, email.getCcRecipients(), lineNum);
        // Only the first two addresses stay visible. For example, with 3 To and 2 Cc addresses,
        // lineNum ends at 5, so 3 are hidden and the link reads "3 more". The Cc label is hidden
        // as well, because lineNum was already 3 when it was added.
        int hiddenLines = lineNum - 2;
        if (hiddenLines > 0) {
            setRecipientsVisible(false);
            TextView moreLetter = new TextView(this);
            moreLetter.setText(getString(R.string.x_more, hiddenLines));
            moreLetter.setTextColor(ResourcesCompat.getColor(getResources(), R.color.gong_gray_60, null));
            moreLetter.setCompoundDrawablesWithIntrinsicBounds(null, null, expandMoreIcon, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = AppUtils.dpToPx(10);
            recipientsLayout.addView(moreLetter, layoutParams);
            moreLetter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The view's tag holds the toggle state: null means collapsed and "Expanded"
                    // means open. It is kept separate from the "Expandable" tag that
                    // setRecipientsVisible looks for.
                    boolean expand = moreLetter.getTag() == null;
                    moreLetter.setTag(expand ? "Expanded" : null);
                    moreLetter.setText(expand ? getString(R.string.less) : getString(R.string.x_more, hiddenLines));
                    moreLetter.setCompoundDrawablesWithIntrinsicBounds(null, null, expand ? expandLessIcon : expandMoreIcon, null);
                    setRecipientsVisible(expand);
                }
            });
        }
        // The transition is installed only after all rows are added, so building the header is not
        // animated, but later show and hide toggles are.
        recipientsLayout.setLayoutTransition(new LayoutTransition());
    }

    private void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setAllowFileAccess(false);
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                // The reveal is posted so that it runs after the current layout pass. The quote
                // button is offered only when a quote exists and it has not already been expanded
                // into the page.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(email.getQuote()) && !quoteExpanded)
                            quoteButton.setVisibility(View.VISIBLE);
                    }
                });
            }

            // Returning true stops the WebView from navigating away from the email. Every link is
            // handed to AppUtils.openUri instead.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                AppUtils.openUri(AccountEmailDetailsActivity.this, request.getUrl());
                return true;
            }
        });
    }

    /**
     * This is called only when the tags extra is present, which openDetails guarantees to be a
     * non-empty list. Each tag becomes a view with a 5dp right and bottom margin so that the tags
     * wrap with spacing.
     */
    private void addEmailTags(FlexboxLayout emailTagsLayout) {
        List<String> emailTags = getIntent().getStringArrayListExtra(tagsExtra);
        for (String tag : emailTags) {
            TextView tagText = AccountCrmHelper.createTagView(this, tag);
            FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.rightMargin = AppUtils.dpToPx(5);
            layoutParams.bottomMargin = AppUtils.dpToPx(5);
            emailTagsLayout.addView(tagText, layoutParams);
        }
    }

    /**
     * Each label and each address row is marked as expandable once two addresses have already been
     * counted. The method returns the updated count so the Cc call can continue from where the To
     * call stopped. A null or empty list adds nothing, including its label.
     */
    private int addAddressRows(@StringRes int labelResId, @Nullable List<EmailActivity.EmailAddress> emailAddresses, int lineNum) {
        if (emailAddresses != null && !emailAddresses.isEmpty()) {
            String recipients = getString(labelResId);
            addTextRow(recipients, 10, R.color.gong_gray_60, 14, lineNum >= 2);
            for (EmailActivity.EmailAddress emailAddress : emailAddresses) {
                addTextRow(emailAddress.getDisplayName(), 8, R.color.gong_gray_90, 14, lineNum >= 2);
                String subtitle = AppUtils.joinNonEmpty(emailAddress.getTitle(), emailAddress.getCompanyName(), ", ");
                if (!TextUtils.isEmpty(subtitle))
                    addTextRow(subtitle, 0, R.color.gong_gray_60, 14, lineNum >= 2);
                lineNum++;
            }
        }
        return lineNum;
    }

    private void addTextRow(String text, int topMarginDp, @ColorRes int colorId, int textSize, boolean expandable) {
        TextView from = new TextView(this);
        from.setText(text);
        from.setTextColor(ResourcesCompat.getColor(getResources(), colorId, null));
        from.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        if (expandable)
            from.setTag("Expandable");

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = AppUtils.dpToPx(topMarginDp);
        recipientsLayout.addView(from, layoutParams);
    }

    /**
     * Only views tagged "Expandable" are switched between VISIBLE and GONE. The date, the sender
     * rows and the toggle link itself are never hidden.
     */
    private void setRecipientsVisible(boolean visible) {
        for (int i = 0; i < recipientsLayout.getChildCount(); i++) {
            View child = recipientsLayout.getChildAt(i);
            if ("Expandable".equals(child.getTag()))
                child.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsManager.getInstance().screen(getClass());
        setContentView(R.layout.activity_account_email_details);
        expandMoreIcon = AppUtils.getTintedDrawable(this, R.drawable.expand_more_black, R.color.gong_gray_60);
        expandLessIcon = AppUtils.getTintedDrawable(this, R.drawable.expand_less_black, R.color.gong_gray_60);

        Toolbar toolbar = findViewById(R.id.account_details_activity_toolbar); // Attaching the layout to the toolbar object
        setSupportActionBar(toolbar);                   // Setting toolbar as the ActionBar with setSupportActionBar() call
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
        Intent intent = getIntent();
        boolean isInbound = intent.getBooleanExtra(inboundExtra, false);
        // The inbound flag picks both the direction icon and the colour of the vertical border
        // beside the title.
        Drawable icon = AppCompatResources.getDrawable(this, isInbound ? R.drawable.account_activity_email_inbound : R.drawable.account_activity_email_outbound);
        findViewById(R.id.image_view_account_details_title_icon).setBackground(icon);
        View viewExpandableTitleVerticalBorder = findViewById(R.id.view_expandable_title_vertical_border);
        viewExpandableTitleVerticalBorder.setBackgroundColor(ResourcesCompat.getColor(getResources(), isInbound ? R.color.colorAccent : R.color.colorPrimary, null));

        String subject = getIntent().getStringExtra(subjectExtra);
        TextView text_view_account_details_title = findViewById(R.id.text_view_account_details_title);
        text_view_account_details_title.setText(subject);


        // recipientsLayout, webView and quoteButton are looked up before loadEmail is called,
        // because the load callback and populateHeader use all three.
        recipientsLayout = findViewById(R.id.linear_layout_expandable_recipients);
        if (intent.hasExtra(tagsExtra)) {
            FlexboxLayout emailTagsLayout = findViewById(R.id.flex_box_email_tags);
            addEmailTags(emailTagsLayout);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewExpandableTitleVerticalBorder.getLayoutParams();
            // This stretches the coloured border down to the bottom of the tags row, so it spans
            // both the title and the tags.
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, emailTagsLayout.getId());
        }

        webView = findViewById(R.id.web_view_email_activity);
        setupWebView();

        quoteButton = findViewById(R.id.button_email_quote);
        // The button only becomes visible after a page has loaded, which happens after email is
        // set. The null checks replace a missing body or quote with empty text before the page is
        // rebuilt with the quote appended.
        quoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quoteExpanded = true;
                String mainText = (email.getBody() != null ? email.getBody() : "");
                String quote = (email.getQuote() != null ? email.getQuote() : "");
                loadHtml(bodyHtml(quotedHtml(mainText, quote)));
                quoteButton.setVisibility(View.GONE);
            }
        });
        long accountId = intent.getLongExtra(accountIdExtra, 0);
        String messageId = intent.getStringExtra(messageIdExtra);
        loadEmail(accountId, messageId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addDefaultTextRow(String text, int topMarginDp, @ColorRes int colorId, int textSize) {
        addTextRow(text, topMarginDp, colorId, textSize, false);
    }

    /**
     * The inline style indents the quote's blockquote elements and gives them a left border.
     * Margins are in vw units so they scale with the WebView width.
     */
    private static String quotedHtml(String body, String quote) {
        return body + "<br><br> <div> <style> blockquote { padding-left:2.6667vw; border-left: 2px solid #D3C3F5; margin-left: 1.33333vw; margin-right:1.33333vw; } </style>" + quote + "</div>";
    }

    /**
     * The font size is set in vw so that the text scales with the screen width. break-word keeps
     * long URLs or tokens from overflowing sideways.
     */
    private static String bodyHtml(String content) {
        return "<body id=\"wrapper\" style=\" font-family:'Roboto'; font-size:3.73333vw; word-wrap:break-word\">" + content + " </body>";
    }

    private void loadEmail(Long accountId, String messageId) {
        ServerApi.getInstance().getEmail(accountId, messageId, new ActivityErrorListener<CachedResult<EmailMessage>>(this) {

            @Override
            protected void onSuccess(CachedResult<EmailMessage> result, boolean cached) {
                // The spinner is hidden only on success. On error a toast is shown instead, and
                // the spinner stays on screen.
                findViewById(R.id.progress_bar_account_activity_loading).setVisibility(View.GONE);
                email = result.getValue();
                populateHeader();
                loadHtml(bodyHtml(email.getBody() != null ? email.getBody() : ""));
            }

            @Override
            protected void handleError(VolleyError volleyError, boolean cachedResultDelivered) {
                AppUtils.showNetworkErrorToast(AccountEmailDetailsActivity.this);
            }
        });
    }
}
