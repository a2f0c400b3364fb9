/*
 * Exercises MenuAdapter over a flat list of MenuItem2 entries, where a title-only item acts as a
 * header, an item with an id and title is an action, and a no-argument item is a separator. The
 * first test checks which positions are enabled, which header owns each entry, and the row text
 * and view type. The second test round-trips one item through a Bundle and checks
 * checkOrUpdateGroupId.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The share dialog of the lists: one header per scope (selected / checked rows), its entries below it. */
@RunWith(RobolectricTestRunner.class)
public class MenuAdapterTest {

    @Test
    public void entriesBelongToTheHeaderAboveThem() {
        Context context = RuntimeEnvironment.getApplication();
        MenuAdapter.MenuItem2 selected = new MenuAdapter.MenuItem2("Selected");
        MenuAdapter.MenuItem2 checked = new MenuAdapter.MenuItem2("Checked");
        // The positions are: 0 Selected header, 1 Share (13), 2 Export (14), 3 separator, 4
        // Checked header, 5 Share (11).
        List<MenuAdapter.MenuItem2> items = Arrays.asList(selected, new MenuAdapter.MenuItem2(13, "Share"),
                new MenuAdapter.MenuItem2(14, "Export"), new MenuAdapter.MenuItem2(),
                checked, new MenuAdapter.MenuItem2(11, "Share"));
        MenuAdapter adapter = new MenuAdapter(context, items);
        FrameLayout parent = new FrameLayout(context);

        // Headers and separators are not enabled; action entries are enabled until deactivated.
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));
        assertFalse(adapter.isEnabled(3));
        // findHeader walks up from an entry to the nearest header, here from position 2 to
        // position 0.
        assertSame(selected, adapter.findHeader(2));
        assertSame(checked, adapter.findHeader(5));
        // Position 4 is the Checked header itself.
        assertNull(adapter.findHeader(4)); // a separator ends the scope above it
        items.get(1).setActive(false);
        assertFalse(adapter.isEnabled(1));

        assertEquals("Checked", ((TextView) adapter.getView(4, null, parent).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Share", ((TextView) adapter.getView(5, null, parent).findViewById(android.R.id.text1)).getText().toString());
        // Headers use view type 1 and separators use view type 2.
        assertEquals(1, adapter.getItemViewType(4));
        assertEquals(2, adapter.getItemViewType(3));
    }

    /** A list filter chosen from the menu is kept in the saved state and comes back as the same group. */
    @Test
    public void chosenFilterSurvivesSavedState() {
        Bundle state = new Bundle();
        // The suffix keys the saved values, so several items can share one Bundle.
        new MenuAdapter.MenuItem2(42, "Group A").saveToBundleWithSuffix(state, "2");
        MenuAdapter.MenuItem2 restored = new MenuAdapter.MenuItem2(state, "2");
        assertEquals(42, restored.getGroupId());
        assertEquals("Group A", restored.getTitle());
        // The call returns true when its second argument equals the stored id, 42. With 8 it
        // returns false, and afterwards the group id reads 7.
        assertTrue(restored.checkOrUpdateGroupId(7, 42));
        assertFalse(restored.checkOrUpdateGroupId(7, 8));
        assertEquals(7, restored.getGroupId());
    }
}
