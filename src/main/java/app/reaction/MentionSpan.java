package app.reaction;

import android.text.style.StyleSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Marks a mention in comment text: the name is drawn in the given style (e.g. Typeface.BOLD) and
 * the span carries who is mentioned ("userId", "isTeam"), so the text can be written back out as
 * "@[name](id)" markup.
 */
public class MentionSpan extends StyleSpan {

    private final Map<String, Object> attributes;

    public MentionSpan(int style, Map<String, Object> attributes) {
        super(style);
        this.attributes = new HashMap<>(attributes);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }
}
