package com.service.meetingschedule;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.service.common.CommonHelper;
import com.service.common.DateUtils.CivilDate;
import com.service.common.DateUtils.CivilDate.DayOfWeek;
import com.service.common.DateUtils.Period;
import app.db.BaseDatabase;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDatabase extends BaseDatabase {

    public static final String dayWeek = "Day".concat("Week");

    public static class ScheduleRow extends ScheduleDatabase.BaseItem {
        String description;
        String name2;
        int status;

        ScheduleRow(Context context, Cursor cursor, int idColumn, int nameColumn, int flagColumn, int name2Column,
                    int secondFlagColumn, int statusColumn, int hiddenColumn, boolean ascIsDesc) {
            // These defaults remain for hidden rows: id -1, and code 0 regardless of the flags.
            super(-1L, "", 0);

            status = cursor.getInt(statusColumn);

            boolean hidden = cursor.getInt(hiddenColumn) == 1;
            // Hidden rows show only a placeholder name. id, name2 and the flag code are not read
            // from the cursor.
            if (hidden) {
                this.name = context.getString(R.string.hidden);
            } else {
                this.id = cursor.getLong(idColumn);
                this.name = cursor.getString(nameColumn);
                name2 = cursor.getString(name2Column);
                // When no second name is stored and the status needs an assistant, a volunteers
                // prompt is shown instead.
                if (StringUtils.isEmpty(name2)
                        && PersonUtils.needsAssistant(status))
                    name2 = CommonHelper.formatResource(context, R.string.seat_volunteers, context.getString(R.string.assistance));

                // Either flag column set to 1 marks the row with code 1.
                if (cursor.getInt(flagColumn) == 1
                        || cursor.getInt(secondFlagColumn) == 1)
                    this.code = 1;
            }
            // The description is built for hidden rows too, from the status column onward.
            if (ascIsDesc)
                description = PersonUtils.getAssignmentText(context, cursor, statusColumn, "");
            else
                description = PersonUtils.getAssignmentSummary(context, cursor, statusColumn);
        }

        boolean hasName() {
            return StringUtils.isEmpty(name2);
        }
    }

    /**
     * Merges the query rows with filler cards for weeks that have no row, and optionally adds
     * month header cards, within the given period.
     */
    private Cursor loadCards(Period period, boolean asc, String sqlFrom, List<String> fromPerms, boolean isShowNavigationDates, boolean keepInMonth) {
        List<ScheduleCard> cardDataList = new ArrayList<>();
        Cursor cFrom = null;
        Cursor cSpecial = null;
        Cursor cDayWeek = null;
        try {
            cFrom = rawQuery(sqlFrom, fromPerms);
            if (cFrom != null) {

                CivilDate dateS1 = period.start.copy();
                CivilDate dateS2 = period.start.copy();

                applySlotChange(dateS1, dateS2, period);

                // Для периода с типом -10 особые недели не запрашиваются
                boolean isWeekSpecial = period.type != -10;
                if (isWeekSpecial) {
                    cSpecial = querySpecialWeeksRange(dateS1, dateS2, asc);
                }

                if (cSpecial != null) {
                    cSpecial.moveToFirst();

                    DayOfWeek dayWeek1 = getPeriodRange(dateS1);

                    cDayWeek = queryTalkAssignments(dateS1, asc);

                    // Установить день недели
                    DayOfWeek dayOfWeekSpecial = resolveTalkSlot(dateS1, dayWeek1, true);
                    // The month is taken before backing to Monday, so a crossing into the previous
                    // month can be detected.
                    int month1 = dateS1.month;
                    dateS1.backToMonday();
                    int step = 7;
                    if (keepInMonth) {
                        // With keepInMonth, a Monday that falls in the previous month moves on one
                        // week. For example, a start on the 2nd whose Monday is in the prior month
                        // begins the walk 7 days later.
                        if (month1 != dateS1.month) dateS1.addDays(7);
                    }

                    // Both bounds are aligned to Mondays, so stepping by 7 always lands on week
                    // starts that compare against the row week dates.
                    dateS2.backToWeekday(resolveDayOfWeek(dayOfWeekSpecial, dateS2, cDayWeek, asc));
                    dateS2.backToMonday();

                    // Positioned at the first row before the week walk, after its use for the end
                    // bound.
                    if (cDayWeek != null) cDayWeek.moveToFirst();

                    // При обратном порядке идём от конца диапазона к началу
                    if (!asc) {
                        // For descending order the bounds are swapped, and dateS1 walks back from
                        // the end one week at a time.
                        CivilDate swap = dateS2.copy();
                        dateS2 = dateS1.copy();
                        step = -7;
                        dateS1 = swap;
                    }

                    // Holds the month of the last header. It starts empty, so the first row or
                    // filler always starts a month.
                    CivilDate dateS0 = new CivilDate();

                    if (cFrom.moveToFirst()) {

                        int idx_Id = cFrom.getColumnIndex("_id");
                        int idxYearWeek = cFrom.getColumnIndex("Year".concat("Week"));
                        int idxMonthWeek = cFrom.getColumnIndex("Month".concat("Week"));
                        int idxDayWeek = cFrom.getColumnIndex("Day".concat("Week"));

                        int idxY = cFrom.getColumnIndex("Year");
                        int idxM = cFrom.getColumnIndex("Month");
                        int idxD = cFrom.getColumnIndex("Day");

                        int idx_Confirmed = cFrom.getColumnIndex("Confirmed");
                        int idx_Praying = cFrom.getColumnIndex("Prayer");
                        int idx_type = cFrom.getColumnIndex("WeekType");
                        int idx_SpecialId = cFrom.getColumnIndex("idSpecialEvent");
                        int idx_TypeYear = cFrom.getColumnIndex("Year".concat("Special"));
                        int idx_TypeMonth = cFrom.getColumnIndex("Month".concat("Special"));
                        int idx_TypeDay = cFrom.getColumnIndex("Day".concat("Special"));

                        // Остальные поля
                        int idxStudent = cFrom.getColumnIndex("idStudent");
                        int idxStudentName = cFrom.getColumnIndex("StudentName");
                        int idxStudentFavorited = cFrom.getColumnIndex("StudentFavorite");
                        int idxStudent1Nkr = cFrom.getColumnIndex("idCongregation");
                        int idxStudentNkr = cFrom.getColumnIndex("Congregation");
                        int idxAssistant = cFrom.getColumnIndex("idSymposium");
                        int idxAssistantName = cFrom.getColumnIndex("SymposiumName");
                        int idxAssistantFavorited = cFrom.getColumnIndex("SymposiumFavorite");
                        int idxChairman = cFrom.getColumnIndex("idChairman");
                        int idxChairmanName = cFrom.getColumnIndex("ChairmanName");
                        int idxChairmanFavorited = cFrom.getColumnIndex("ChairmanFavorite");
                        int idxReader = cFrom.getColumnIndex("idReader");
                        int idxReaderName = cFrom.getColumnIndex("ReaderName");
                        int idxReaderFavorited = cFrom.getColumnIndex("ReaderFavorite");
                        int idxPraying = cFrom.getColumnIndex("idPrayerC");
                        int idxPrayingName = cFrom.getColumnIndex("PrayerName_C");
                        int idxPrayingFavorite = cFrom.getColumnIndex("PrayerFavorite_C");
                        int idxTalk = cFrom.getColumnIndex("idTalk");
                        int idxTitle = cFrom.getColumnIndex("Title");
                        int idxNumber = cFrom.getColumnIndex("Number");
                        int idxSong = cFrom.getColumnIndex("Song");
                        int idxNotes = cFrom.getColumnIndex("Notes");

                        do {
                            CivilDate dateColumnScheme = new CivilDate(cFrom, idxYearWeek, idxMonthWeek, idxDayWeek);
                            CivilDate dateCurrentRange = new CivilDate(cFrom, idxY, idxM, idxD);

                            if (isWeekSpecial) {

                                // Заполняем пустые недели. Начала периода просмотра
                                while (true) {
                                    // A row closes the filler loop once the walk reaches its week
                                    // or has passed it, so a second row for the same week gets no
                                    // filler cards before it.
                                    if (dateS1.isSameDate(dateColumnScheme)
                                            || !isBeforeOrder(dateS1, dateColumnScheme, asc)) {

                                        // A month header is added only when the month changes.
                                        // dateS0 is updated even when headers are off, so month
                                        // tracking stays consistent.
                                        if (!dateS0.isSameMonth(dateCurrentRange)) {
                                            if (isShowNavigationDates)
                                                cardDataList.add(new ScheduleCard(dateColumnScheme, dateCurrentRange, 0L));
                                            dateS0 = dateCurrentRange.copy();
                                        }

                                        break;
                                    } else {
                                        // Filler card for a week with no row. Its date is the
                                        // walk's Monday moved to the weekday resolved for that
                                        // week, and that weekday carries forward to later weeks.
                                        CivilDate date = dateS1.copy();
                                        dayOfWeekSpecial = resolveDayOfWeek(dayOfWeekSpecial, date, cDayWeek, asc);
                                        date.moveToWeekday(dayOfWeekSpecial);

                                        if (!dateS0.isSameMonth(date)) {
                                            if (isShowNavigationDates)
                                                cardDataList.add(new ScheduleCard(dateS1, date, 0L));
                                            dateS0 = date.copy();
                                        }

                                        cardDataList.add(new ScheduleCard(dateS1, date, cSpecial, asc));

                                        dateS1.addDays(step);
                                    }
                                }
                            } else {
                                if (isShowNavigationDates && !dateS0.isSameMonth(dateColumnScheme)) {
                                    cardDataList.add(new ScheduleCard(dateColumnScheme, dateCurrentRange, 0L));
                                    dateS0 = dateColumnScheme.copy();
                                }
                            }

                            ScheduleCard d = new ScheduleCard();

                            d.id = cFrom.getLong(idx_Id);
                            d.weekDate = dateColumnScheme;
                            d.date = dateCurrentRange;
                            d.confirmed = cFrom.getInt(idx_Confirmed);
                            d.prayer = cFrom.getInt(idx_Praying);

                            int typeSpecial = cFrom.getInt(idx_type);
                            long idSpecialEvent = cFrom.getLong(idx_SpecialId);

                            int typeYear = cFrom.getInt(idx_TypeYear);
                            int typeMonth = cFrom.getInt(idx_TypeMonth);
                            int typeDay = cFrom.getInt(idx_TypeDay);

                            // Устанавливаем тип недели, если он есть
                            if (isWeekTypeSupported(typeSpecial, new CivilDate(typeYear, typeMonth, typeDay))) {
                                d.weekType = typeSpecial;
                                d.idSpecialEvent = idSpecialEvent;
                            }

                            d.idStudent = cFrom.getLong(idxStudent);
                            d.studentName = cFrom.getString(idxStudentName);
                            d.studentFavorite = cFrom.getInt(idxStudentFavorited);
                            d.idCongregation = cFrom.getLong(idxStudent1Nkr);
                            d.congregation = cFrom.getString(idxStudentNkr);
                            d.idSymposium = cFrom.getLong(idxAssistant);
                            d.symposiumName = cFrom.getString(idxAssistantName);
                            d.symposiumFavorite = cFrom.getInt(idxAssistantFavorited);
                            d.idChairman = cFrom.getLong(idxChairman);
                            d.chairmanName = cFrom.getString(idxChairmanName);
                            d.chairmanFavorite = cFrom.getInt(idxChairmanFavorited);
                            d.idReader = cFrom.getLong(idxReader);
                            d.readerName = cFrom.getString(idxReaderName);
                            d.readerFavorite = cFrom.getInt(idxReaderFavorited);
                            d.idPrayer = cFrom.getLong(idxPraying);
                            d.prayerName = cFrom.getString(idxPrayingName);
                            d.prayerFavorite = cFrom.getInt(idxPrayingFavorite);
                            d.idTalk = cFrom.getLong(idxTalk);
                            d.title = cFrom.getString(idxTitle);
                            d.number = cFrom.getInt(idxNumber);
                            d.song = cFrom.getInt(idxSong);
                            d.notes = cFrom.getString(idxNotes);

                            cardDataList.add(d);

                            // Advances past the row's week, so the next row's week is compared
                            // with the week after this one.
                            dateS1.addDays(step);
                        } while (cFrom.moveToNext());
                    }

                    Log.i("TAG", "getPublicTalkAssignmentsCardData: ");

                    if (isWeekSpecial) {

                        // Заполняем пустые недели. Конечные дни месяца
                        while (cardDataList.size() == 0 || isBeforeOrder(dateS1, dateS2, asc)) {
                            CivilDate dateCheckWeekly = dateS1.copy();
                            dayOfWeekSpecial = resolveDayOfWeek(dayOfWeekSpecial, dateCheckWeekly, cDayWeek, asc);
                            dateCheckWeekly.moveToWeekday(dayOfWeekSpecial);

                            // dateS0 starts as an empty date, so the first tail week always opens
                            // a new month.
                            if (dateS0.isEmpty() || !dateS0.isSameMonth(dateCheckWeekly)) {
                                if (isShowNavigationDates)
                                    cardDataList.add(new ScheduleCard(dateS1, dateCheckWeekly, 0L));
                                dateS0 = dateCheckWeekly.copy();
                            }

                            if (dateS0.isSameMonth(dateCheckWeekly)) {
                                cardDataList.add(new ScheduleCard(dateS1, dateCheckWeekly, cSpecial, asc));
                            }

                            dateS1.addDays(step);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The error is reported and the cards built so far are still returned.
            ErrorReporter.report(e, context);
        } finally {
            if (cFrom != null) cFrom.close();
            if (cSpecial != null) cSpecial.close();
            if (cDayWeek != null) cDayWeek.close();
        }
        // The result is a cursor over the in-memory card list, with navigation headers, filler
        // weeks and rows in walk order.
        return new MeetingCursor(cardDataList);
    }
}
