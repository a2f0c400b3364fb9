package com.service.meetingschedule;

import android.app.Activity;
import android.database.Cursor;
import app.export.FileExportUtils;
import util.ErrorReporter;
import xlsx.Border;

/**
 * Opens the database, picks a query and columns for the chosen menu item, and hands the result to
 * the export.
 */
class ReportLoaderTask implements Runnable {
    final GroupingSettings settings;
    final Activity activity;
    final int menuId;
    final String title;
    final String subtitle;
    final FileExportUtils.ExportMode exportMode;
    final String personName;
    final String footer;

    /**
     * Arguments are stored in a different order from their names: cat becomes menuId and subtitle1
     * becomes title.
     */
    ReportLoaderTask(GroupingSettings s, Activity activity, String personName, int cat, String subtitle1, FileExportUtils.ExportMode mode, String subtitle, String footer) {
        this.settings = s;
        this.activity = activity;
        this.personName = personName;
        this.menuId = cat;
        this.title = subtitle1;
        this.exportMode = mode;
        this.subtitle = subtitle;
        this.footer = footer;
    }

    @Override
    public void run () {
        Cursor cursor;
        ScheduleDatabase database = new ScheduleDatabase(activity, true);

        try {
            // Opening inside the try means closeHelper in the finally block runs even when open
            // throws.
            database.open();

            // The order sets precedence: a non-zero familyId wins over personName, which wins over
            // listType.
            if (settings.familyId != 0L)
                cursor = database.getEligibleStudents(settings.searchText, "", settings.sortKey, settings.option, settings.groupBy, settings.familyId, true, false, true);
            else if (personName != null)
                cursor = database.queryStudentsByName(settings.searchText, personName, settings.listType, true, false);
            else if (settings.listType == GroupingSettings.ListType.Brothers)
                cursor = database.queryStudentRowsFull(settings.searchText, "", settings.sortKey, settings.option, settings.groupBy, settings.assignmentArgs, true, false);
            else if (settings.listType == GroupingSettings.ListType.Publishers)
                cursor = database.queryStudentsFull(settings.searchText, "", settings.sortKey, settings.option, settings.groupBy, settings.assignmentArgs, true, false);
            else cursor = database.searchPersonsWithFlag(settings.searchText, "", settings.sortKey, settings.option, settings.groupBy, settings.assignmentArgs, true);

            String publisherTitle = null;
            // 500 is used unless the menu sets 501 to 503. It feeds computeCategoryKey together
            // with the list settings.
            int sortKey = 500;
            boolean hasOptions = false;
            boolean complicated = false;
            boolean useFullName = true;
            boolean businessContact = false;

            switch (menuId) {
                case R.id.cbe_menu_item_sub_print_cbe:
                case R.id.schedule_menu_item_sub_cbe:
                    publisherTitle = activity.getString(R.string.shareMeetingSchedulesToolCbe);
                    hasOptions = true;
                    sortKey = 502;
                    break;
                case R.id.cbe_menu_item_sub_print_lmmo:
                case R.id.schedule_menu_item_sub_lmmo:
                    publisherTitle = activity.getString(R.string.shareMeetingSchedulesToolLmmo);
                    complicated = true;
                    sortKey = 503;
                    break;
                case R.id.cbe_menu_item_sub_print_brother_info:
                case R.id.schedule_menu_item_sub_brother_info:
                    publisherTitle = activity.getString(R.string.brotherreport_menu);
                    businessContact = true;
                    sortKey = 501;
                    break;
                case R.id.cbe_menu_item_sub_print_publishers:
                case R.id.schedule_menu_item_sub_publishers:
                    publisherTitle = activity.getString(R.string.shareMeetingSchedulesToolMinistry_Publisher);
                    useFullName = false;
                    break;

                default:
                    break;
            }

            // Only the CBE and LMMO menus get column hooks. All other exports pass null.
            ColumnRenderer renderer = null;
            if (hasOptions || complicated)
                renderer = new ColumnRenderer(this);

            Border wb = new Border(activity, cursor);
            wb.title = this.title;

            if (useFullName)
                wb.addColumn("FullName", R.string.colName, 3.0F);
            else {
                wb.addColumn("FirstName", R.string.colFirstName, 2.5F);
                wb.addColumn("LastName", R.string.colLastName, 2.5F);
            }

            if (hasOptions || complicated) {

                ScheduleIntents.ProfileFlags profile = new ScheduleIntents.ProfileFlags(activity);

                if (settings.listType == GroupingSettings.ListType.Brothers) {
                    // For Brothers, the columns follow the enabled profiles, so the sheet width
                    // varies from device to device.
                    if (profile.profileCbe || profile.profileLmmo)
                        wb.addColumn("Prayers", R.string.prayers, 1.6F);
                    if (profile.profileLmmo)
                        wb.addColumn("ChairmanLAMM", R.string.chairmanLAMM, 1.6F);
                    if (profile.profileLmmo)
                        wb.addColumn("Treasures", R.string.treasures, 1.6F);
                    if (profile.profileLmmo)
                        wb.addColumn("Gems", R.string.gems, 1.6F);
                    if (profile.profileLmmo)
                        wb.addColumn("discussion", R.string.discussion, 1.6F);
                    if (profile.profileLmmo)
                        wb.addColumn("Counselor", R.string.counselor, 1.6F);
                    if (profile.profileLmmo)
                        wb.addColumn("Living", R.string.living, 1.6F);
                    if (profile.profileLmmo)
                        wb.addColumn("CongregationBS", R.string.colConductor, 1.6F);
                    if (profile.profileLmmo)
                        wb.addColumn("ReaderBS", R.string.colReader, 1.6F);

                    if (profile.profileCbe || profile.profilePtc)
                        wb.addColumn("Chairman", R.string.chairman, 1.6F);

                    if (profile.profileCbe)
                        wb.addColumn("ReaderW", R.string.weekend_meeting_reader, 1.6F);
                } else if (settings.listType == GroupingSettings.ListType.Publishers) {
                    // Keep this order. ColumnRenderer merges each heading across the columns that
                    // follow it: one after FieldServiceMeeting and two after PublicWitnessing.
                    wb.addColumn("FieldServiceMeeting", R.string.fieldServiceMeeting, 1.6F);
                    wb.addColumn("FieldServiceMeetingFrequency", R.string.colFrequency, 1.5F);
                    wb.addColumn("PublicWitnessing", R.string.type_public_witness, 1.6F);
                    wb.addColumn("PublicWitnessingFrequency", R.string.colFrequency, 1.5F);
                    wb.addColumn("PublicMetropolitan", R.string.colCircuit, 1.6F);
                    wb.addColumn("GroupDesc", R.string.lblGroup, 2.7F);

                } else {
                    wb.addColumn("BibleReading", R.string.colDayCbs_StudentReading, 1.6F);
                    wb.addColumn("Assistant", R.string.colDayMS_Assistant, 1.6F);
                    wb.addColumn("InitialCall", R.string.colDayMS_StudentStart, 1.6F);
                    wb.addColumn("ReturnVisits", R.string.colDayMS_ReturnRevisit, 1.6F);
                    wb.addColumn("Explaining", R.string.colDayMS_StudentExplain, 1.6F);
                    wb.addColumn("BibleStudy", R.string.colDayMS_BibleStudy, 1.6F);
                    wb.addColumn("Talk", R.string.colDayMS_Talk, 1.6F);
                    wb.addColumn("Frequency", R.string.colFrequency, 1.5F);
                }
            }

            if (complicated) {
                wb.addColumn("Status", R.string.colPersonStatus, 2.2F);
                wb.addColumn("Pioneer", R.string.abbrev_pioneer, 1.2F);
                wb.addColumn("SexMF", R.string.prompt_sex, 1.3F);
                wb.addColumn(ScheduleDatabase.yearBirth, R.string.prompt_lbl_birth, 1.7F);
                wb.addColumn(ScheduleDatabase.yearBapt, R.string.prompt_lbl_baptism, 1.7F);
            }

            if ((businessContact || complicated)) {
                wb.addColumn("PhoneMobile", R.string.colPhoneMobile, 2.2F);
                wb.addColumn("Email", R.string.usr_registration_email, 3.8F);
            }

            if (
                    complicated
            )
                wb.addColumn("Notes", R.string.lblNotes, 5.0F);

            FileExportUtils.shareSheetForMode(exportMode, cursor, wb, publisherTitle, renderer, activity, subtitle, footer, ScheduleIntents.computeCategoryKey(settings.listType, settings.sortKey, settings.option, sortKey), R.drawable.ic_action_mail, null, ScheduleIntents.getMeetingsLabel(activity));
        } catch (Error ex) {
            ErrorReporter.reportError(ex, activity);
        } catch (Exception ex) {
            ErrorReporter.reportException(ex, activity);
        }
        finally {
            database.closeHelper();
        }
    }

}
