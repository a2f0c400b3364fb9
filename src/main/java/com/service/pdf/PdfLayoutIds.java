package com.service.pdf;

/**
 * View ids looked up in the size dialog; the PdfLayouts.dialogSize layout must use these ids.
 */
public abstract class PdfLayoutIds {
    public static final int checkBoxId = R.id.check_box;
    public static final int editTextId = R.id.text;
}
