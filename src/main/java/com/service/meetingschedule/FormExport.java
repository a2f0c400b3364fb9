package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.itextpdf.text.DocumentException;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.meetingschedule.preferences.ExportPreference;
import com.service.meetingschedule.preferences.ExportS140ExcelPreference;
import com.service.meetingschedule.preferences.ExportS89ExcelPreference;
import com.service.meetingschedule.preferences.ExportS89PdfPreference;
import com.service.pdf.PdfFormFiller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.export.FileExportUtils;
import app.export.FileExportUtils.ExportMode;
import app.export.FileExportUtils.ExportTarget;
import util.ErrorReporter;
import util.StringUtils;
import xlsx.StyleSheet;

/**
 * Fills the forms of one week's midweek meeting (MainActivity's midweek menu): an S-89 slip for
 * each student part into the PDF form picked in the export settings (the four-slip form when that
 * one is on, else the one-slip form) or onto the cards of the S89x4.xlsx template, and the S-140
 * schedule into the S140.xlsx template. The file goes to the folder of the export settings and
 * is opened.
 */
public class FormExport {
    public static final int S89_PDF = 0, S89_EXCEL = 1, S140_EXCEL = 2;
    /**
     * Part codes with a checkbox of their own on a slip, from slip field 6 on; 66 is a talk like
     * 70, and any other code ticks the next field and writes its title in the last.
     */
    private static final int[] PART_CODES = {10, 20, 30, 40, 50, 60, 65, 70};
    /**
     * The week's persons by S-140 row (ExportS140ExcelPreference keys from 5 on); null for the rows
     * of the student parts and of the Bible study, which is written with its reader.
     */
    private static final String[] WEEK_NAMES = {"ChairmanLAMMName", "Counselor1Name", "Counselor2Name", "PrayerName_O",
            "TreasuresName", "GemsName", null, null, null, null, null, "Living1Name", "Living2Name", "Living3Name", null,
            "PrayerName_C"};

    /**
     * A part of the week; student and assistant are null when nobody is assigned.
     */
    private static class Part {
        private int type;
        private int hall;
        private String title;
        private String student;
        private String assistant;
    }

    /**
     * Makes form (S89_PDF, S89_EXCEL or S140_EXCEL) for the week of date and opens it. The form's
     * own errors (no form file, no fields, form not recognized) are shown by the filler.
     */
    public static void export(Activity activity, int form, DateUtils.CivilDate date) {
        String day = date.formatDate(activity);
        String title = activity.getResources().getStringArray(R.array.forms_menu)[form] + " " + day;
        List<Part> parts = new ArrayList<>();
        List<Part> slips = new ArrayList<>();
        try {
            Bundle week = loadWeek(activity, date, parts);
            for (Part part : parts) {
                if (part.student != null)
                    slips.add(part);
            }
            int requestCode = ActionUtils.rankKey110000(date, form);
            if (form == S89_PDF)
                FileExportUtils.sharePdf(ExportMode.Export, exportS89Pdf(activity, slips, day, title), activity, title, title,
                        requestCode, 2131230935, null, ActionUtils.getS89Label(activity));
            else if (form == S89_EXCEL)
                FileExportUtils.shareXlsxWithText(ExportMode.Export, exportS89Excel(activity, slips, day, title), activity, title,
                        title, requestCode, 2131230935, null, ActionUtils.getS89Label(activity));
            else
                FileExportUtils.shareXlsxWithText(ExportMode.Export, exportS140Excel(activity, week, parts, day, title), activity, title,
                        title, requestCode, 2131230954, null, ActionUtils.getMeetingsLabel(activity));
        } catch (Exception e) {
            ErrorReporter.showException(e, activity);
        }
    }

    /**
     * The week's midweek_assignments row with the persons' names (empty without one), and its
     * parts by hall in programme order.
     */
    private static Bundle loadWeek(Context context, DateUtils.CivilDate date, List<Part> parts) {
        String name = ScheduleDatabase.studentNameSql(context);
        ScheduleDatabase db = new ScheduleDatabase(context, true);
        Cursor cursor = null;
        try {
            db.open();
            cursor = db.rawQuery("SELECT Assignment, Hall, OtherTxt, "
                    + "(SELECT " + name + " FROM students WHERE students._id=assignments.idStudent), "
                    + "(SELECT " + name + " FROM students WHERE students._id=assignments.idAssistant) "
                    + "FROM assignments WHERE " + ScheduleActivity.WEEK_CLAUSE + " AND Assignment>=0 "
                    + "ORDER BY Hall, Number, Assignment", ScheduleActivity.weekArgs(date));
            while (cursor.moveToNext()) {
                Part part = new Part();
                part.type = cursor.getInt(0);
                part.hall = cursor.getInt(1);
                part.title = PersonUtils.getAssignmentText(context, cursor, 0, date, "");
                part.student = cursor.getString(3);
                part.assistant = cursor.getString(4);
                parts.add(part);
            }
            cursor.close();
            cursor = db.rawQuery("SELECT _id FROM midweek_assignments WHERE " + ScheduleActivity.WEEK_CLAUSE,
                    ScheduleActivity.weekArgs(date));
            long id = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
            cursor.close();
            cursor = db.queryMidweekAssignment(id);
            return cursor.moveToFirst() ? CommonHelper.firstRowToBundle(cursor) : new Bundle();
        } finally {
            if (cursor != null)
                cursor.close();
            db.closeHelper();
        }
    }

    /**
     * A page per slip, or per four slips, merged into one file. The form version, and with it the
     * field names, is recognised on the first page.
     */
    private static Uri exportS89Pdf(Activity activity, List<Part> slips, String date, String title)
            throws DocumentException, IOException {
        boolean x4 = ExportPreference.GetS89x4Enabled(activity);
        ExportTarget form = x4 ? ExportPreference.GetS89x4File(activity) : ExportPreference.GetS89x1File(activity);
        float size = CommonHelper.parseFloatOrDefault(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(ExportS89PdfPreference.KEY_prefExport89PdfSize, ""), 0f);
        ArrayList<PdfFormFiller> fillers = new ArrayList<>();
        StringResources texts = null;
        ArrayResources arrays = null;
        try {
            for (int i = 0; i < slips.size(); i++) {
                int index = x4 ? i % 4 : 0;
                if (index == 0) {
                    PdfFormFiller filler = new PdfFormFiller(activity);
                    fillers.add(filler);
                    if (!filler.prepareBuffered(form, true))
                        return null;
                    if (i == 0) {
                        if (x4)
                            arrays = new ArrayResources(activity, filler);
                        else
                            texts = new StringResources(activity, filler);
                        if (x4 ? arrays.isNotRecognized() : texts.isNotRecognized())
                            return null;
                    }
                }
                fillSlip(fillers.get(fillers.size() - 1), x4 ? getFields(arrays, index) : getFields(texts), slips.get(i), date,
                        size > 0 ? size : null);
            }
            ExportTarget folder = ExportPreference.GetExportS89PdfFolder(activity);
            if (!fillers.isEmpty() && PdfFormFiller.mergeDocuments(activity, folder, title, fillers))
                return folder.getResultUri();
        } finally {
            for (PdfFormFiller filler : fillers)
                filler.closeResources();
        }
        return null;
    }

    /**
     * The fields of a slip: student, assistant, date, the halls 0 to 2, the checkboxes of
     * PART_CODES and of other parts, and the title of another part.
     */
    private static String[] getFields(StringResources r) {
        return new String[]{r.getName(), r.getMessage(), r.getCaption(), r.getEmptyText(), r.getPrefix(), r.getSuffix(),
                r.getHeaderTitle(), r.getSubtitle(), r.getFooterText(), r.getSectionTitle(), r.getHint(), r.getDescription(),
                r.getLabel(), r.getTooltip(), r.getAction(), r.getNote()};
    }

    /**
     * The fields of slip index (0 to 3) of a four-slip page, as getFields(StringResources).
     */
    private static String[] getFields(ArrayResources r, int i) {
        return new String[]{r.getNameItem(i), r.getMessageItem(i), r.getCaptionItem(i), r.getEmptyItem(i), r.getPrefixItem(i),
                r.getSuffixItem(i), r.getHeaderItem(i), r.getSubtitleItem(i), r.getFooterItem(i), r.getSectionItem(i),
                r.getHintItem(i), r.getDescriptionItem(i), r.getLabelItem(i), r.getTooltipItem(i), r.getActionItem(i),
                r.getNoteItem(i)};
    }

    private static void fillSlip(PdfFormFiller filler, String[] fields, Part slip, String date, Float size)
            throws DocumentException, IOException {
        filler.setFieldTextSize(fields[0], slip.student, size);
        filler.setFieldTextSize(fields[1], slip.assistant, size);
        filler.setFieldTextSize(fields[2], date, size);
        filler.fillField(fields[3 + Math.min(slip.hall, 2)], true);
        int code = slip.type == 66 ? 70 : slip.type;
        int i = 0;
        while (i < PART_CODES.length && PART_CODES[i] != code)
            i++;
        filler.fillField(fields[6 + i], true);
        if (i == PART_CODES.length)
            filler.setFieldTextSize(fields[15], slip.title, size);
    }

    /**
     * Four slips a file on the labelled copy of the template, at the cells of the S-89 Excel
     * settings from each card's corner; the files after the first are numbered from 2. Gives the
     * first file.
     */
    private static Uri exportS89Excel(Activity activity, List<Part> slips, String date, String title) {
        ExportTarget template = ExportPreference.GetFileS89x4Excel(activity, ExportPreference.PERMISSION_OPEN_S89x4);
        ExportS89ExcelPreference.SettingsCard.Position separator = ExportS89ExcelPreference.getSeparator(activity);
        Uri first = null;
        StyleSheet book = null;
        for (int i = 0; i < slips.size(); i++) {
            if (i % 4 == 0) {
                book = new StyleSheet();
                if (!template.writeTo(activity, book))
                    return first;
            }
            StyleSheet.Sheet sheet = book.findSheetById(1);
            int col = i % 2 == 1 ? separator.Col : 0;
            int row = i % 4 >= 2 ? separator.Row : 0;
            Part slip = slips.get(i);
            String[] values = {slip.student, slip.assistant, date, slip.title};
            for (int field = 0; field < values.length; field++)
                setValue(sheet, ExportS89ExcelPreference.getPosition(activity, field), col, row, values[field]);
            setValue(sheet, ExportS89ExcelPreference.getPosition(activity, 4 + Math.min(slip.hall, 2)), col, row, "X");
            if (i % 4 == 3 || i == slips.size() - 1) {
                Uri uri = ExportPreference.GetExportS89ExcelFolder(activity)
                        .saveSheetAs(activity, book, i < 4 ? title : title + "_" + (i / 4 + 1));
                if (first == null)
                    first = uri;
            }
        }
        return first;
    }

    private static void setValue(StyleSheet.Sheet sheet, ExportS89ExcelPreference.SettingsCard.Position position, int col, int row,
                                 String value) {
        sheet.setValueAt(col + position.Col, row + position.Row, value);
    }

    /**
     * The first card of the labelled copy of the template: the date, the week's persons in the
     * main hall's column and the student parts in their hall's column ("student/assistant"), the
     * Bible reading and then the other parts in order as ministry parts 1 to 4.
     */
    private static Uri exportS140Excel(Activity activity, Bundle week, List<Part> parts, String date, String title) {
        StyleSheet book = new StyleSheet();
        if (!ExportPreference.GetFileS140Excel(activity, ExportPreference.PERMISSION_OPEN_S140).writeTo(activity, book))
            return null;
        StyleSheet.Sheet sheet = book.findSheetById(1);
        sheet.setValueAt(ExportS140ExcelPreference.getPosition(activity, 3), ExportS140ExcelPreference.getPosition(activity, 4), date);
        int main = ExportS140ExcelPreference.getPosition(activity, 0);
        for (int i = 0; i < WEEK_NAMES.length; i++) {
            if (WEEK_NAMES[i] != null)
                sheet.setValueAt(main, ExportS140ExcelPreference.getPosition(activity, 5 + i), week.getString(WEEK_NAMES[i]));
        }
        sheet.setValueAt(main, ExportS140ExcelPreference.getPosition(activity, 19),
                StringUtils.joinWith(week.getString("CongregationBSName"), "/", week.getString("ReaderBSName")));
        int[] numbers = new int[3];
        for (Part part : parts) {
            int number = part.type == 10 ? 0 : ++numbers[Math.min(part.hall, 2)];
            if (number <= 4)
                sheet.setValueAt(ExportS140ExcelPreference.getPosition(activity, Math.min(part.hall, 2)),
                        ExportS140ExcelPreference.getPosition(activity, 11 + number),
                        StringUtils.joinWith(part.student, "/", part.assistant));
        }
        return ExportPreference.GetExportS140ExcelFolder(activity).saveSheetAs(activity, book, title);
    }
}
