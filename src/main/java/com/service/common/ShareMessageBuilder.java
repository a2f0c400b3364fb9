package com.service.common;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import app.export.FileExportUtils;
import util.StringUtils;

/**
 * Builds a plain text message line by line and hands it to WhatsApp (Send) or to the share
 * chooser. Bold and italic use WhatsApp's *...* and _..._ marks. Empty values add no line.
 */
public class ShareMessageBuilder {
    private final Context context;
    private final StringBuilder text = new StringBuilder();

    /**
     * The message opens with the predefined header text of the settings, and share closes it with
     * the footer text.
     */
    public ShareMessageBuilder(Context context) {
        this.context = context;
        addLine(PreferenceManager.getDefaultSharedPreferences(context).getString("prefTextHeader", null));
    }

    public void addLine(String line) {
        if (!StringUtils.isEmpty(line))
            text.append(line).append("\n");
    }

    private void addBlankLine() {
        if (text.length() > 0)
            text.append("\n");
    }

    private static String bold(String value) {
        return "*" + value + "*";
    }

    public void setHeader(String header) {
        addLine(header);
    }

    public void setHeader(String header, boolean isBold) {
        addLine(isBold && !StringUtils.isEmpty(header) ? bold(header) : header);
    }

    public void setTitle(String title) {
        if (!StringUtils.isEmpty(title))
            addLine(bold(title));
    }

    public void setName(String name) {
        addLine(name);
    }

    /**
     * "*Label:* value".
     */
    public void addField(int labelRes, String value) {
        if (!StringUtils.isEmpty(value))
            addLine(bold(context.getString(labelRes) + ":") + " " + value);
    }

    /**
     * "Label: value".
     */
    public void addValue(int labelRes, String value) {
        if (!StringUtils.isEmpty(value))
            addLine(context.getString(labelRes) + ": " + value);
    }

    /**
     * "*Label value*".
     */
    public void addTitle(int labelRes, String value) {
        if (!StringUtils.isEmpty(value))
            addLine(bold(context.getString(labelRes) + " " + value));
    }

    public void addSection(int labelRes) {
        addBlankLine();
        addLine(bold(context.getString(labelRes)));
    }

    /**
     * "Label: ✓" or "Label: ✗".
     */
    public void addFlag(int labelRes, boolean value) {
        addLine(context.getString(labelRes) + ": " + (value ? "\u2713" : "\u2717"));
    }

    public void addGroup(String name) {
        addBlankLine();
        addLine(bold(name));
    }

    /**
     * The notes close the message, in italics after a blank line.
     */
    public void addNotes(String notes) {
        if (!StringUtils.isEmpty(notes)) {
            addBlankLine();
            addLine("_" + notes.trim() + "_");
        }
    }

    public void setNotes(String notes) {
        addNotes(notes);
    }

    /**
     * "*Label:* first, second", leaving out empty views.
     */
    public void appendFields(int labelRes, TextView first, TextView second) {
        String a = first.getText().toString().trim();
        String b = second.getText().toString().trim();
        addField(labelRes, a.isEmpty() || b.isEmpty() ? a + b : a + ", " + b);
    }

    public void appendLink(String url) {
        addLine(url);
    }

    /**
     * Send goes straight to WhatsApp; any other mode opens the share chooser with the caption as
     * subject.
     */
    public void share(FileExportUtils.ExportMode mode, String caption) {
        addLine(PreferenceManager.getDefaultSharedPreferences(context).getString("prefTextFooter", null));
        String message = text.toString().trim();
        if (mode == FileExportUtils.ExportMode.Send) {
            CommonHelper.shareToWhatsApp(context, message, null);
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, caption);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            context.startActivity(Intent.createChooser(intent, caption));
        }
    }

    public void build(FileExportUtils.ExportMode mode, String caption) {
        share(mode, caption);
    }
}
