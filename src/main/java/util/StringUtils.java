package util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Text helpers shared by the screens, lists and exports.
 * Null counts as empty text. Joins leave out empty parts, so no separator is left dangling.
 */
public abstract class StringUtils {
    /**
     * Separator of the parts of a list line, e.g. "Name • 12/05/2024".
     */
    private static final String BULLET = " \u2022 ";

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEmpty(String text) {
        return isNullOrEmpty(text);
    }

    /**
     * Empty or only white space.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static boolean isNumeric(String text) {
        return text != null && text.matches("\\d+");
    }

    /**
     * Digits, optionally split by spaces or dashes, e.g. "01310-100".
     */
    public static boolean isPostalCode(String text) {
        return text != null && text.matches("\\d[\\d -]*");
    }

    public static boolean hasText(CharSequence text) {
        return text != null && text.length() > 0;
    }

    /**
     * True when the field holds no text but white space.
     */
    public static boolean isEmptyView(TextView view) {
        return isBlank(view.getText().toString());
    }

    public static boolean isEmpty(TextView view) {
        return isEmptyView(view);
    }

    public static boolean isEmptyField(TextView view) {
        return isEmptyView(view);
    }

    public static boolean isEmptyInput(TextView view) {
        return isEmptyView(view);
    }

    public static boolean isEditTextEmpty(TextView view) {
        return isEmptyView(view);
    }

    /**
     * Null-safe equality; null equals only null.
     */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEqual(String a, String b) {
        return areEqual(a, b);
    }

    public static boolean isSameText(String a, String b) {
        return areEqual(a, b);
    }

    public static boolean sameText(String a, String b) {
        return areEqual(a, b);
    }

    public static boolean equalsNullSafe(String a, String b) {
        return areEqual(a, b);
    }

    /**
     * Compares texts such as zero-padded "HH:mm" times; null counts as "".
     */
    public static boolean isOnOrAfter(String a, String b) {
        return nullToEmpty(a).compareTo(nullToEmpty(b)) >= 0;
    }

    public static boolean isGreaterOrEqual(String a, String b) {
        return isOnOrAfter(a, b);
    }

    /**
     * The earlier of two "HH:mm" times; an empty one is ignored.
     */
    public static String mergeStart(String a, String b) {
        return isEmpty(b) || !isEmpty(a) && isOnOrAfter(b, a) ? a : b;
    }

    /**
     * The later of two "HH:mm" times; an empty one is ignored.
     */
    public static String mergeEnd(String a, String b) {
        return isEmpty(b) || !isEmpty(a) && isOnOrAfter(a, b) ? a : b;
    }

    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    public static String clean(String text) {
        return nullToEmpty(text).trim();
    }

    /**
     * The parts one after the other, without separator; null parts are left out.
     */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts)
            if (part != null)
                sb.append(part);
        return sb.toString();
    }

    public static String concatNullable(String a, String b) {
        return concat(a, b);
    }

    public static String concatParts(String a, String b, String c, String d) {
        return concat(a, b, c, d);
    }

    public static String concatWithSeparator(String a, String b) {
        return concat(a, b);
    }

    public static String append(String a, String b) {
        return concat(a, b);
    }

    /**
     * a + separator + b, or only the non-empty one of a and b.
     */
    public static String joinWith(String a, String separator, String b) {
        if (isEmpty(a))
            return nullToEmpty(b);
        return isEmpty(b) ? a : a.concat(separator).concat(b);
    }

    public static String join(String a, String separator, String b) {
        return joinWith(a, separator, b);
    }

    public static String joinWithSeparator(String a, String separator, String b) {
        return joinWith(a, separator, b);
    }

    /**
     * Joins the parts of a list line with a bullet.
     */
    public static String join(String a, String b) {
        return joinWith(a, BULLET, b);
    }

    public static String joinWith(String a, String b) {
        return join(a, b);
    }

    public static String joinLabel(String a, String b) {
        return join(a, b);
    }

    public static String appendPart(String a, String b) {
        return join(a, b);
    }

    public static String combine(String a, String b) {
        return join(a, b);
    }

    public static String joinWithDate(Context context, String text, String date) {
        return join(text, date);
    }

    public static String formatWithLocation(Context context, String location, String dayHour) {
        return join(location, dayHour);
    }

    public static String formatPublisherLine(Context context, String slot, String names) {
        return join(slot, names);
    }

    /**
     * Words of one sentence, joined with spaces.
     */
    public static String join3(String a, String b, String c) {
        return joinWith(joinWith(a, " ", b), " ", c);
    }

    /**
     * Adds a line to a text, e.g. a note to the notes.
     */
    public static String appendText(String text, String line) {
        return joinWith(text, "\n", line);
    }

    public static String concatText(String text, String line) {
        return appendText(text, line);
    }

    /**
     * Fills the %s of format with value.
     */
    public static String format(String format, String value) {
        return String.format(format, value);
    }

    public static String formatMessage(String format, String value) {
        return format(format, value);
    }

    public static String formatLabelValue(String format, String value) {
        return format(format, value);
    }

    public static String formatSummary(Context context, String format, String value) {
        return format(format, value);
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    public static String getStringRes(Context context, int resId) {
        return getString(context, resId);
    }

    public static String localizeRes(Context context, int resId) {
        return getString(context, resId);
    }

    public static String getStringWithSuffix(Context context, int resId, String suffix) {
        return context.getString(resId).concat(suffix);
    }

    /**
     * The resource text followed by ": ", to stand before a value.
     */
    public static String getLabel(Context context, int resId) {
        return context.getString(resId).concat(": ");
    }

    public static String formatLabel(Context context, int resId) {
        return getLabel(context, resId);
    }

    /**
     * Fills the %s of resource formatId with value.
     */
    public static String format(Context context, int formatId, String value) {
        return context.getString(formatId, value);
    }

    public static String formatString(Context context, int formatId, String value) {
        return format(context, formatId, value);
    }

    public static String formatResource(Context context, int formatId, String value) {
        return format(context, formatId, value);
    }

    public static String getFormattedString(Context context, int formatId, String value) {
        return format(context, formatId, value);
    }

    /**
     * Fills the %s of resource formatId with the text of resource valueId.
     */
    public static String formatMessage(Context context, int formatId, int valueId) {
        return format(context, formatId, context.getString(valueId));
    }

    public static String formatStrings(Context context, int formatId, int valueId) {
        return formatMessage(context, formatId, valueId);
    }

    public static String formatWithResource(Context context, int formatId, int valueId) {
        return formatMessage(context, formatId, valueId);
    }

    /**
     * The texts of the resources, one per line, e.g. a message and the question about it.
     */
    public static String joinStrings(Context context, int... resIds) {
        String text = "";
        for (int resId : resIds)
            text = appendText(text, context.getString(resId));
        return text;
    }

    public static String join(Context context, int first, int second) {
        return joinStrings(context, first, second);
    }

    public static String joinLines(Context context, int first, int second) {
        return joinStrings(context, first, second);
    }

    public static String getStringPair(Context context, int first, int second) {
        return joinStrings(context, first, second);
    }

    public static String combineStrings(Context context, int first, int second) {
        return joinStrings(context, first, second);
    }

    public static String concatResources(Context context, int first, int second) {
        return joinStrings(context, first, second);
    }

    public static String concatStrings(Context context, int first, int second) {
        return joinStrings(context, first, second);
    }

    public static String joinResStrings(Context context, int first, int second) {
        return joinStrings(context, first, second);
    }

    public static String buildWarningText(Context context, int first, int second, int third) {
        return joinStrings(context, first, second, third);
    }

    /**
     * Names and texts are stored in the language they were entered or created in, and are shown
     * as they are.
     */
    public static String localize(Context context, String text) {
        return text;
    }

    public static String localizeText(Context context, String text) {
        return localize(context, text);
    }

    public static String translate(Context context, String text) {
        return localize(context, text);
    }

    public static String toDisplayText(Context context, String text) {
        return localize(context, text);
    }

    /**
     * Upper-cases the first letter by the rules of the current language.
     */
    public static String capitalizeFirst(Context context, String text) {
        if (isEmpty(text))
            return text;
        return text.substring(0, 1).toUpperCase(context.getResources().getConfiguration().locale).concat(text.substring(1));
    }

    /**
     * A tap on the section header shows or hides the section's content.
     */
    public static void setupSection(Activity activity, View root, int headerId, int contentId) {
        final View content = root.findViewById(contentId);
        root.findViewById(headerId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content.setVisibility(content.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Hides the given text views of root that have no text.
     */
    public static void setupDialogFields(Activity activity, View root, int... viewIds) {
        for (int viewId : viewIds) {
            TextView view = (TextView) root.findViewById(viewId);
            if (view != null && isEmptyView(view))
                view.setVisibility(View.GONE);
        }
    }

    public static void bindViews(Activity activity, int... viewIds) {
        setupDialogFields(activity, activity.getWindow().getDecorView(), viewIds);
    }
}
