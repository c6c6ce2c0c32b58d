/*
 * Holds the parts shared by link highlighters: the regex that finds links and a link color read
 * once from resources.
 */
package io.gong.mobileapp.screens.call.comments;

import android.content.Context;

import androidx.core.content.ContextCompat;

import io.gong.mobileapp.R;

import java.util.regex.Pattern;

/**
 * Subclasses implement open() over text. text stays null until setText is called.
 */
public abstract class LinkHighlighter {
    private final int linkColor;
    protected final Pattern linkPattern;
    protected String text;

    protected LinkHighlighter(Context c, Pattern linkPattern) {
        this.linkPattern = linkPattern;
        // The color is resolved once from the given context and kept in a final field.
        linkColor = ContextCompat.getColor(c, R.color.link_color);
    }


    abstract void open();
    public int getLinkColor() {
        return linkColor;
    }

    public Pattern getLinkPattern() {
        return linkPattern;
    }

    public void setText(String text) {
        this.text = text;
    }
}
