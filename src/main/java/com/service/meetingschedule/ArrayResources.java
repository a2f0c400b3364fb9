/*
 * Works out which layout of a fillable schedule PDF is open, then returns string-array entries
 * that fit that layout. The constructor checks the form once, in a fixed order, for a marker field
 * name taken from element 1 of several arrays. The first match sets version. No match sets
 * notRecognized and reports a problem code. Each getter then switches on version to choose an
 * array and returns the entry at the caller's index. Any version without a case of its own falls
 * through to a shared default array at the end of the getter.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;

import com.service.pdf.PdfFormFiller;

public class ArrayResources {
    /**
     * Kept so that each getter can read its array from resources on each call. Nothing is cached,
     * so every lookup loads the whole array again.
     */
    private Context context;
    /**
     * This is public and non-final, and every getter reads it at call time. Reassigning it from
     * outside therefore redirects all later lookups.
     */
    public ScheduleVersion version;

    /**
     * Runs the detection at once, so every instance leaves the constructor with a version set. The
     * activity is used as the Context for all later resource reads.
     */
    public ArrayResources(Activity activity, PdfFormFiller pdfFormFiller) {
        context = activity;

        // The form version is recognised by the first marker field the PDF contains
        if (pdfFormFiller.hasField(context.getResources().getStringArray(R.array.storage_directories)[1])) {
            version = ScheduleVersion.v2023;
        } else if (pdfFormFiller.hasField(context.getResources().getStringArray(R.array.region_scheduleChildField)[1])) {
            version = ScheduleVersion.v2021;
        } else if (pdfFormFiller.hasField(context.getResources().getStringArray(R.array.viewCount)[1])) {
            // viewCount also serves as the default array of getMessageItem, so its element 1 is
            // both this marker and a message entry.
            version = ScheduleVersion.normal;
        } else if (pdfFormFiller.hasField(context.getResources().getStringArray(R.array.view_cursor)[1])) {
            version = ScheduleVersion.v2019;
        } else if (pdfFormFiller.hasField(context.getResources().getStringArray(R.array.initialVisitText)[1])) {
            version = ScheduleVersion.v2020B;
        } else if (pdfFormFiller.hasField(context.getResources().getStringArray(R.array.field_paperTransports)[1])) {
            version = ScheduleVersion.v2020;
        } else if (pdfFormFiller.hasField(context.getResources().getStringArray(R.array.days_br2019)[1])) {
            version = ScheduleVersion.br2019;
        } else {
            // No marker matched. Every getter now takes its default branch, and the fixed code
            // S89x4 goes to reportProblem.
            version = ScheduleVersion.notRecognized;
            pdfFormFiller.reportProblem("S89x4");
        }
    }

    /**
     * v2020 and v2020B share one array here. normal, notRecognized and any other value without a
     * case read the last array. An index outside the chosen array's length throws
     * ArrayIndexOutOfBoundsException, as in every getter here.
     */
    public String getHeaderItem(int index) {
        switch (version) {
            case v2019:
                return context.getResources().getStringArray(2130903098)[index];

            case br2019:
                return context.getResources().getStringArray(2130903052)[index];

            case v2020:
            case v2020B:
                return context.getResources().getStringArray(2130903099)[index];

            case v2021:
                return context.getResources().getStringArray(2130903100)[index];

            case v2023:
                return context.getResources().getStringArray(2130903101)[index];
        }

        return context.getResources().getStringArray(2130903097)[index];
    }

    /**
     * There is no v2023 case, so a v2023 form reads the default array. The v2019, br2019 and
     * v2020/v2020B arrays are the constructor's marker arrays, so getSubtitleItem(1) returns the
     * field name that identified the form.
     */
    public String getSubtitleItem(int index) {
        switch (version) {
            case v2019:
                return context.getResources().getStringArray(R.array.view_cursor)[index];

            case v2021:
                return context.getResources().getStringArray(2130903105)[index];

            case br2019:
                return context.getResources().getStringArray(R.array.days_br2019)[index];

            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.field_paperTransports)[index];
        }

        return context.getResources().getStringArray(2130903102)[index];
    }

    /**
     * Same shape as getSubtitleItem: v2023 falls to the default array, and v2020 and v2020B share
     * one array.
     */
    public String getFooterItem(int index) {
        switch (version) {
            case v2019:
                return context.getResources().getStringArray(2130903107)[index];

            case v2021:
                return context.getResources().getStringArray(2130903109)[index];

            case br2019:
                return context.getResources().getStringArray(2130903054)[index];

            case v2020:
            case v2020B:
                return context.getResources().getStringArray(2130903108)[index];
        }

        return context.getResources().getStringArray(2130903106)[index];
    }

    /**
     * Unlike most getters, this one gives v2020 and v2020B separate arrays, so an entry can differ
     * between them here even where other getters agree.
     */
    public String getSectionItem(int index) {
        switch (version) {
            case v2019:
                return context.getResources().getStringArray(2130903111)[index];

            case br2019:
                return context.getResources().getStringArray(2130903055)[index];

            case v2020:
                return context.getResources().getStringArray(2130903112)[index];

            case v2020B:
                return context.getResources().getStringArray(2130903113)[index];

            case v2021:
                return context.getResources().getStringArray(2130903114)[index];

            case v2023:
                return context.getResources().getStringArray(2130903115)[index];
        }

        return context.getResources().getStringArray(2130903110)[index];
    }

    /**
     * Each detected version except normal has a case here. v2020 and v2020B share an array, while
     * normal and notRecognized use the final one.
     */
    public String getDescriptionItem(int index) {
        switch (version) {
            case v2019:
                return context.getResources().getStringArray(2130903157)[index];

            case br2019:
                return context.getResources().getStringArray(2130903063)[index];

            case v2020:
            case v2020B:
                return context.getResources().getStringArray(2130903158)[index];

            case v2021:
                return context.getResources().getStringArray(2130903159)[index];

            case v2023:
                return context.getResources().getStringArray(2130903160)[index];
        }

        return context.getResources().getStringArray(2130903156)[index];
    }

    /**
     * Same version split as getDescriptionItem, with a different set of arrays.
     */
    public String getLabelItem(int index) {
        switch (version) {
            case v2019:
                return context.getResources().getStringArray(2130903162)[index];

            case br2019:
                return context.getResources().getStringArray(2130903064)[index];

            case v2020:
            case v2020B:
                return context.getResources().getStringArray(2130903163)[index];

            case v2021:
                return context.getResources().getStringArray(2130903164)[index];

            case v2023:
                return context.getResources().getStringArray(2130903165)[index];
        }

        return context.getResources().getStringArray(2130903161)[index];
    }

    /**
     * Same version split as getDescriptionItem and getLabelItem.
     */
    public String getCaptionItem(int index) {
        switch (version) {
            case v2019:
                return context.getResources().getStringArray(2130903167)[index];

            case br2019:
                return context.getResources().getStringArray(2130903065)[index];

            case v2020:
            case v2020B:
                return context.getResources().getStringArray(2130903168)[index];

            case v2021:
                return context.getResources().getStringArray(2130903169)[index];

            case v2023:
                return context.getResources().getStringArray(2130903170)[index];
        }

        return context.getResources().getStringArray(2130903166)[index];
    }

    /**
     * v2023 has no case here, so it shares the default array with normal.
     */
    public String getHintItem(int index) {
        switch (version) {
            case v2019:
                return context.getResources().getStringArray(2130903119)[index];

            case v2021:
                return context.getResources().getStringArray(2130903121)[index];

            case br2019:
                return context.getResources().getStringArray(2130903056)[index];

            case v2020:
            case v2020B:
                return context.getResources().getStringArray(2130903120)[index];
        }

        return context.getResources().getStringArray(2130903116)[index];
    }

    /**
     * Only v2020B gets its own array, initialVisitText, whose element 1 was its marker. Every
     * other version, including v2023 and notRecognized, reads the common array.
     */
    public String getPrefixItem(int index) {
        if (version == ScheduleVersion.v2020B) {
            return context.getResources().getStringArray(R.array.initialVisitText)[index];
        }

        return context.getResources().getStringArray(2130903118)[index];
    }

    /**
     * v2023 falls to the default, and v2020 and v2020B share an array.
     */
    public String getTooltipItem(int index) {
        switch (version) {
            case v2019:
                return context.getResources().getStringArray(2130903127)[index];

            case v2021:
                return context.getResources().getStringArray(2130903129)[index];

            case br2019:
                return context.getResources().getStringArray(2130903058)[index];

            case v2020:
            case v2020B:
                return context.getResources().getStringArray(2130903128)[index];
        }

        return context.getResources().getStringArray(2130903122)[index];
    }

    /**
     * Same split as getTooltipItem: v2023 reads the default array.
     */
    public String getActionItem(int index) {
        switch (version) {
            case v2019:
                return context.getResources().getStringArray(2130903124)[index];

            case v2021:
                return context.getResources().getStringArray(2130903126)[index];

            case br2019:
                return context.getResources().getStringArray(2130903057)[index];

            case v2020:
            case v2020B:
                return context.getResources().getStringArray(2130903125)[index];
        }

        return context.getResources().getStringArray(2130903123)[index];
    }

    /**
     * Same split as getTooltipItem, so v2023 reads the default array.
     */
    public String getNoteItem(int index) {
        switch (version) {
            case v2019:
                return context.getResources().getStringArray(2130903131)[index];

            case v2021:
                return context.getResources().getStringArray(2130903140)[index];

            case br2019:
                return context.getResources().getStringArray(2130903059)[index];

            case v2020:
            case v2020B:
                return context.getResources().getStringArray(2130903132)[index];
        }

        return context.getResources().getStringArray(2130903130)[index];
    }

    /**
     * Ignores version, so every layout, recognised or not, reads the same array.
     */
    public String getEmptyItem(int index) {
        return context.getResources().getStringArray(2130903139)[index];
    }

    /**
     * v2020 and v2020B have separate arrays here. For v2021 and v2023 the arrays are the
     * constructor's markers, so getNameItem(1) returns the very field name that was matched.
     */
    public String getNameItem(int index) {
        switch (version) {
            case v2019:
                return context.getResources().getStringArray(2130903142)[index];

            case br2019:
                return context.getResources().getStringArray(2130903061)[index];

            case v2020:
                return context.getResources().getStringArray(2130903143)[index];

            case v2020B:
                return context.getResources().getStringArray(2130903144)[index];

            case v2021:
                return context.getResources().getStringArray(R.array.region_scheduleChildField)[index];

            case v2023:
                return context.getResources().getStringArray(R.array.storage_directories)[index];
        }

        return context.getResources().getStringArray(2130903141)[index];
    }

    /**
     * Unlike most getters, this one pairs v2019 with br2019. The fallback is viewCount, the normal
     * marker array.
     */
    public String getMessageItem(int index) {
        switch (version) {
            case v2019:
            case br2019:
                return context.getResources().getStringArray(2130903148)[index];

            case v2020:
            case v2020B:
                return context.getResources().getStringArray(2130903149)[index];

            case v2021:
                return context.getResources().getStringArray(2130903150)[index];

            case v2023:
                return context.getResources().getStringArray(2130903151)[index];
        }

        return context.getResources().getStringArray(R.array.viewCount)[index];
    }

    /**
     * v2023 has no case here and reads the default array.
     */
    public String getSuffixItem(int index) {
        switch (version) {
            case v2019:
                return context.getResources().getStringArray(2130903153)[index];

            case v2021:
                return context.getResources().getStringArray(2130903155)[index];

            case br2019:
                return context.getResources().getStringArray(2130903062)[index];

            case v2020:
            case v2020B:
                return context.getResources().getStringArray(2130903154)[index];
        }

        return context.getResources().getStringArray(2130903152)[index];
    }

    /**
     * True only while version is notRecognized, which the constructor sets when no marker matched.
     */
    public boolean isNotRecognized() {
        return version == ScheduleVersion.notRecognized;
    }
}
