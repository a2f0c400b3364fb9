/*
 * Steps shared by the screen tests to drive Robolectric activities. idle and waitFor pump the main
 * looper so that posted clicks and loader results arrive. next and returnTo follow an activity to
 * the screen it starts and hand that screen's result back. texts and rows render views into
 * strings that can be compared. select, groups, menu and dialog reach spinners, the action-bar
 * spinner, options menus and the latest alert dialog. Most steps idle first, because an earlier
 * click may only have posted its work.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.service.common.CommonHelper.GroupItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps of the screen tests: the screen started next, a list's rows as shown, menus, spinners, dialogs. */
final class Screens {
    static void idle() {
        // Runs every task already queued on the paused main looper, where click handlers post
        // their work and loaders deliver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The loaders run on their own threads and answer on the main looper. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times with a 30 ms sleep, about three seconds in all. It returns quietly
        // on timeout, so callers assert afterwards, as assertRows does.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(30);
        }
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Idling first lets a click that was posted actually start its activity before the intent
        // is read.
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when the started screen is of another class. setup then takes the new screen
        // through its lifecycle with the same intent and extras.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the result of a finished screen to the one that started it. */
    static void returnTo(Activity parent, Activity child) {
        // Passes the child's result code and result intent to the parent as the answer to the
        // child's own intent; the idle lets the parent's reload run.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** The visible texts of a view, joined by spaces. */
    static String texts(View view) {
        // A hidden or gone view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        // A TextView ends the descent with its own text.
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        List<String> parts = new ArrayList<>();
        // The instanceof test in the loop condition means a leaf that is not a TextView yields no
        // parts. Empty parts are then dropped, so children "Adam Local", "" and "3,12" join as
        // "Adam Local 3,12".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            parts.add(texts(((ViewGroup) view).getChildAt(i)));
        parts.removeIf(String::isEmpty);
        return String.join(" ", parts);
    }

    static ListView list(FragmentActivity activity) {
        // The list is reached through the ListFragment placed in list_container.
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.list_container)).getListView();
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Each row is built fresh from the adapter with no recycled view; a list that has no
        // adapter yields no rows.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    static void assertRows(FragmentActivity activity, String... expected) throws InterruptedException {
        // Waits until the rows match, then asserts, so a timeout fails showing the rows actually
        // on screen.
        waitFor(() -> rows(list(activity)).equals(Arrays.asList(expected)));
        assertEquals(Arrays.asList(expected), rows(list(activity)));
    }

    static void clickRow(FragmentActivity activity, int position) {
        ListView list = list(activity);
        // The item id comes from the list at that position, so listeners get the same id a real
        // tap would give.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    static Menu menu(Activity activity) {
        // A standalone MenuBuilder lets the options menu be built and searched without a toolbar.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Picks the entry of this id in a spinner of groups or of rows, once it has its entries. */
    static void select(Spinner spinner, long id) throws InterruptedException {
        idle();
        // Waits until the spinner has more than one entry before searching it.
        waitFor(() -> spinner.getCount() > 1);
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            // Group entries carry their own id field, while plain rows use the adapter's id. Each
            // matching position is selected in turn, so the last match wins.
            if ((item instanceof GroupItem ? ((GroupItem) item).id : spinner.getItemIdAtPosition(i)) == id)
                spinner.setSelection(i);
        }
        idle();
    }

    /** The title bar's spinner of an AccountSpinner. */
    static Spinner groups(AppCompatActivity activity) {
        return (Spinner) activity.getSupportActionBar().getCustomView();
    }

    static AlertDialog dialog() {
        idle();
        // ShadowAlertDialog keeps the dialog shown most recently; the idle lets a posted show
        // happen first.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
