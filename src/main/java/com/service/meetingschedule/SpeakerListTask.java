/*
 * Exports the speaker list through FileExportUtils.shareSheetWithSide, with columns chosen by the
 * request id, the item filter and the contact mode. run opens the database, runs one of four
 * queries and describes the columns in a Border. It then passes SpeakerRowCallback to format
 * status, pioneer, talk-list and congregation-header cells. Errors and exceptions are reported
 * through ErrorReporter rather than rethrown, and the cursor and database are closed on every
 * exit.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.database.Cursor;

import app.export.FileExportUtils;
import util.ErrorReporter;
import util.StringUtils;
import xlsx.Border;

class SpeakerListTask implements Runnable
{
    final SpeakerListFragment fragment;
    final Activity activity;
    /**
     * When built by the fragment's runExport, contactMode holds the fragment's assignment flag and
     * statusFilter holds its itemType.
     */
    final boolean contactMode;
    final long talkId;
    final int requestId;
    final int statusFilter;
    final String ids;
    final String filter;
    final int sortMode;
    final long groupId;
    final FileExportUtils.ExportMode mode;
    final String fileName;
    final String sheetName;

    SpeakerListTask(SpeakerListFragment fragment, Activity activity, boolean contactMode, long talkId, int requestId, int statusFilter, String ids, String filter, int sortMode, long groupId, FileExportUtils.ExportMode mode, String fileName, String sheetName)
    {
        this.fragment = fragment;
        this.activity = activity;
        this.contactMode = contactMode;
        this.talkId = talkId;
        this.requestId = requestId;
        this.statusFilter = statusFilter;
        this.ids = ids;
        this.filter = filter;
        this.sortMode = sortMode;
        this.groupId = groupId;
        this.mode = mode;
        this.fileName = fileName;
        this.sheetName = sheetName;
    }

    @Override
    public void run()
    {
        ScheduleDatabase scheduledatabase = new ScheduleDatabase(activity, true);
        Cursor cursor = null;
        SpeakerRowCallback rowCallback;
        Border col;
        try {
            boolean showStatus = !contactMode;
            boolean showPioneer = !contactMode;
            // grouped reads the fragment's menuSort when run executes, while the query uses the
            // sortMode captured at construction.
            boolean grouped = SpeakerListActivity.isGrouped(fragment.menuSort, talkId);
            // Grouped exports drop the Congregation column; congregation names appear instead as
            // header rows through the _id column.
            boolean showCongregation = !grouped;
            boolean showContacts = !contactMode;
            boolean showNotes;
            // Two request ids add notes. Two remove pioneer, status, congregation and notes. Two
            // drop phone and email. Any other id keeps the defaults without notes.
            switch (requestId) {
                case 2131296570:
                case 2131296602:
                    showNotes = true;
                    break;

                case 2131296571:
                case 2131296603:
                    showPioneer = false;
                    showStatus = false;
                    showCongregation = false;
                    showNotes = false;
                    break;

                case 2131296581:
                case 2131296613:
                    showContacts = false;
                    showNotes = false;
                    break;

                default:
                    showNotes = false;
                    break;
            }

            // these item filters already fix the status or the pioneer column
            switch (statusFilter) {
                case 8:
                case 9:
                    showStatus = false;
                    break;
                case 10:
                    showPioneer = false;
                    break;
                default:
                    break;
            }

            scheduledatabase.openDatabase();
            // Ids take precedence. With no talk, the group and statusFilter decide. For a talk,
            // contactMode selects the assigned speakers, and otherwise the speakers of that talk
            // are used.
            if (!StringUtils.isEmpty(ids)) {
                cursor = scheduledatabase.querySpeakersByIds(filter, ids, sortMode, false, true, false);
            } else if (talkId == 0L) {
                cursor = scheduledatabase.querySpeakers(filter, "", groupId, statusFilter, sortMode, false, true);
            } else if (contactMode) {
                cursor = scheduledatabase.queryAssignedSpeakers(filter, talkId);
            } else {
                cursor = scheduledatabase.querySpeakersByTalk(filter, talkId, true);
            }

            rowCallback = new SpeakerRowCallback(this);
            col = new Border(activity, cursor);

            // The narrow _id column is added first, so SpeakerRowCallback writes congregation
            // header names into the leftmost column.
            if (grouped) {
                col.addColumn("_id", "", 0.4F);
            }
            if (contactMode) {
                col.addColumn("Year", 2131755185, 1.5F);
            }
            col.addColumn("FullName", 2131755278, 3F);
            // ListTalks is added only for exports not tied to one talk.
            if (talkId == 0L) {
                col.addColumn("ListTalks", 2131755549, 4F);
            }
            if (showContacts) {
                col.addColumn("PhoneMobile", 2131755745, 2.0F);
                col.addColumn("Email", 2131755636, 3.8F);
            }
            if (showStatus) {
                col.addColumn("Status", 2131755560, 2.0F);
            }
            if (showPioneer) {
                col.addColumn("Pioneer", 2131755482, 1.2F);
            }
            if (showCongregation) {
                col.addColumn("Congregation", 2131755619, 2.9F);
            }
            if (showNotes) {
                col.addColumn("Notes", 2131755291, 5F);
            }
            FileExportUtils.shareSheetWithSide(mode, cursor, col, null, rowCallback, activity, fileName, sheetName, ActionUtils.fourSentinel, 2131230913, null);
        } catch (Error e) {
            ErrorReporter.reportError(e, activity);
        } catch (Exception e2) {
            ErrorReporter.reportException(e2, activity);
        } finally {
            FileExportUtils.closeCursor(cursor);
            scheduledatabase.closeDatabase();
        }
    }
}
