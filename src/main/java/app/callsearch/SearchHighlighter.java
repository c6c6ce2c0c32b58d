/*
 * Turns a snippet carrying <em>…</em> markers into styled text: each marked run loses its tags and
 * gets bold plus a background colour taken from resources.
 */
package app.callsearch;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import io.gong.mobileapp.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchHighlighter {
    /**
     * The reluctant group stops at the first closing tag, so two marked words stay separate
     * matches.
     */
    private static final Pattern EM_TAG_PATTERN = Pattern.compile("<em>(.*?)<\\/em>");

    public static CharSequence highlight(@NonNull final Context context, @NonNull final String snippet) {
        final SpannableStringBuilder ssb = new SpannableStringBuilder(snippet);
        Matcher matcher = EM_TAG_PATTERN.matcher(snippet);
        while (matcher.find()) {
            final String match = matcher.group(1);
            final int start = matcher.start();
            final int end = matcher.end();
            final int foundMatchLength = match.length();
            ssb.replace(start, end, match);   // Remove the opening and closing em tags
            // Bold and highlight the matched text
            ssb.setSpan(new StyleSpan(Typeface.BOLD), start, start + foundMatchLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            @ColorInt final int highlightColor = ResourcesCompat.getColor(context.getResources(), R.color.gong_yellow_20, null);
            ssb.setSpan(new BackgroundColorSpan(highlightColor), start, start + foundMatchLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The matcher is rebuilt on the edited builder because replace shortened it and
            // shifted later offsets. Since the stripped tags are gone, the next find reaches the
            // following pair. For example, "a <em>b</em> c" becomes "a b c" with "b" styled at
            // 2..3.
            matcher = EM_TAG_PATTERN.matcher(ssb);
        }
        return ssb;
    }
}
