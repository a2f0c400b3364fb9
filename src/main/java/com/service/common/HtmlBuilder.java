package com.service.common;

import android.content.Context;

import androidx.core.text.HtmlCompat;

/**
 * Builds a short HTML text for dialogs. Appended text is taken as HTML, so callers may pass tags.
 */
public class HtmlBuilder {
    private final Context context;
    private final StringBuilder html = new StringBuilder();

    public HtmlBuilder(Context context) {
        this.context = context;
    }

    public HtmlBuilder append(String text) {
        html.append(text);
        return this;
    }

    public HtmlBuilder appendLineBreak() {
        html.append("<br>");
        return this;
    }

    /**
     * The header is bold, in the theme's primary colour.
     */
    public HtmlBuilder appendHeader(String text) {
        String color = "#" + CommonHelper.toHexColor(CommonHelper.getPrimaryColor(context)).substring(3);
        html.append("<b>").append(CommonHelper.wrapInFontColor(text, color)).append("</b>");
        return this;
    }

    public boolean isEmpty() {
        return html.length() == 0;
    }

    public CharSequence toSpanned() {
        return HtmlCompat.fromHtml(html.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    public String toPlainText() {
        return toSpanned().toString();
    }
}
