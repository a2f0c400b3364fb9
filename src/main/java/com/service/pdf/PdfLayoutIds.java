package com.service.pdf;

import com.service.meetingschedule.R;

/**
 * View ids looked up in the size dialog; the R.layout.dialog_size layout must use these ids.
 */
public abstract class PdfLayoutIds {
    public static final int checkBoxId = R.id.check_box;
    public static final int editTextId = R.id.text;
}
