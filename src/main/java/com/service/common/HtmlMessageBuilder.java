/*
 * Builds an HTML document for info dialogs: the constructor opens html and body, the append
 * methods add bold lines, labels and small bullets, and toString closes the document. sectionCount
 * lets every bold line after the first start with a line break.
 */
package com.service.common;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import text.StringBuilders;
import util.StringUtils;

/**
 * Builds HTML output for information dialogs.
 */
public class HtmlMessageBuilder {
    public StringBuilder html;
    public Context context;
    public int sectionCount;

    public HtmlMessageBuilder(Context ctx) {
        html = new StringBuilder();
        this.context = ctx;

        // Intro
        StringBuilders.appendAll(html,
                "<!DOCTYPE html>",
                "<html>",
                "<body>");
    }

    /**
     * True only when the view is visible and its text is non-empty, so GONE or INVISIBLE views
     * count as empty.
     */
    public final boolean hasVisibleText(TextView tv) {
        return tv.getVisibility() == View.VISIBLE &&
                !StringUtils.isEmpty(tv.getText().toString());
    }

    public void appendBoldLine(String text, boolean newLine) {
        // For first section, don't add leading break.
        if (sectionCount > 0) appendLineBreak();
        // The suffix inside the bold tag is the same string resource that appendLabeledValue uses,
        // so headings and prompts end alike.
        html.append("<b>")
                .append(text)
                .append(context.getResources()
                        .getString(2131624324))
                .append("</b>");
        if (newLine) appendLineBreak();
        sectionCount++;
    }

    public void appendHeading(int stringId) {
        appendBoldLine(context.getResources().getString(stringId), true);
    }

    public boolean appendBullet(String text) {
        // Empty text adds nothing and returns false, so callers can tell whether a bullet was
        // written.
        if (!StringUtils.isEmpty(text)) {
            StringBuilders.appendAll(html,
                    "<small>\u2022 ", text, "</small><br></br>");
            return true;
        } else {
            return false;
        }
    }

    public HtmlMessageBuilder appendBoldLabel(String label) {
        if (!StringUtils.isEmpty(label)) {
            StringBuilders.appendAll(html,
                    "<b>", label, "</b> ", "<br></br>");
        }
        return this;
    }

    public HtmlMessageBuilder appendLabeledValue(String prompt, String value) {
        html.append("<b>")
                .append(prompt)
                .append(context.getResources()
                        .getString(2131624324))
                .append("</b> ")
                .append(value)
                .append("<br></br>");
        return this;
    }

    public HtmlMessageBuilder appendLineBreak() {
        html.append("<br></br>");
        return this;
    }

    /**
     * Scans for a non-empty value first, so the heading appears only when at least one bullet
     * follows; for example, values "", "a", "b" give the heading and two bullets.
     */
    public void appendHeadingIfAnyNonEmpty(int headingId, String... values) {
        boolean hasValue = false;
        for (String v : values) {
            if (!StringUtils.isEmpty(v)) {
                hasValue = true;
                break;
            }
        }
        if (hasValue) {
            appendHeading(headingId);
            for (String v : values) {
                if (!StringUtils.isEmpty(v)) appendBullet(v);
            }
        }
    }

    @Override
    public String toString() {
        // The closing tags are appended to the buffer itself, so each call adds another pair; call
        // it once, after all appends.
        html.append("</body>")
            .append("</html>");
        return html.toString();
    }
}
