/*
 * Backs a menu list: an ArrayAdapter over MenuItem2 entries, where each item's ItemType, active
 * flag and image source pick the row layout that getView inflates. getItemViewType and
 * getViewTypeCount report four row kinds, and isEnabled lets the list click only enabled Normal
 * rows. MenuItem2 holds each entry's display data and can write its group id and title to an
 * Intent, a Bundle or SharedPreferences under optionally suffixed keys. Its Bundle and
 * SharedPreferences constructors read those same keys back.
 */
package app.db;

import com.service.meetingschedule.R;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import util.StringUtils;

public class MenuAdapter extends ArrayAdapter {
    /**
     * This layout is passed to the superclass constructor and is also the row layout for items
     * that carry only an icon resource.
     */
    private static final int itemLayout;

    static {
        itemLayout = R.layout.menu_item_icon;
    }

    private final LayoutInflater inflater;
    /**
     * getItem, getCount, getView and the other lookups read this field rather than the superclass.
     * The constructor replaces the initial empty list with the caller's list.
     */
    List items = Collections.emptyList();

    public MenuAdapter(Context context, List menuItems) {
        super(context, itemLayout, android.R.id.text1, menuItems);
        inflater = LayoutInflater.from(context);
        items = menuItems;
    }

    /**
     * Fills text1 with the title and text2 with the subtitle, so any layout passed here must
     * contain both ids. Otherwise findViewById returns null and setText throws.
     */
    private View inflateRow(int layout, MenuItem2 item, ViewGroup parent) {
        View view = inflater.inflate(layout, parent, false);
        TextView text = (TextView) view.findViewById(android.R.id.text1);
        text.setText(item.getTitle());
        text = (TextView) view.findViewById(android.R.id.text2);
        text.setText(item.getSubtitle());
        // The subtitle row collapses when the subtitle is empty.
        text.setVisibility(StringUtils.isEmpty(item.getSubtitle()) ? View.GONE : View.VISIBLE);
        return view;
    }

    private View inflateItem(MenuItem2 item, ViewGroup parent) {
        return inflateRow(R.layout.menu_item_image, item, parent);
    }

    public MenuItem2 getItem(int position) {
        return (MenuItem2) items.get(position);
    }

    /**
     * Walks backwards from the row above position and returns the nearest Header. It stops with
     * null at the first Separator, so a header never reaches past a separator. Normal and
     * AppHeader rows are stepped over. For example, with [Header A, Normal, Normal], findHeader(2)
     * checks index 1, then returns A at index 0. Position 0 skips the loop and returns null.
     */
    public MenuItem2 findHeader(int position) {
        for (int i = position - 1; i >= 0; i--) {
            if (((MenuItem2) items.get(i)).getType() == ItemType.Header) {
                return (MenuItem2) items.get(i);
            } else if (((MenuItem2) items.get(i)).getType() == ItemType.Separator) {
                break;
            }
        }

        return null;
    }

    public List getItems() {
        return items;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Maps Normal to 0, Header to 1, Separator to 2 and AppHeader to 3. These four values must
     * stay within getViewTypeCount.
     */
    public int getItemViewType(int position) {
        int viewType = 0;
        ItemType type = ((MenuItem2) items.get(position)).getType();
        if (type == ItemType.Header) {
            viewType = 1;
        }

        if (type == ItemType.Separator) {
            viewType = 2;
        }

        if (type == ItemType.AppHeader) {
            viewType = 3;
        }

        return viewType;
    }

    /**
     * Always inflates a fresh view and never reuses convertView. The inactive check comes first,
     * so an inactive header or separator also gets the inactive layout.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem2 item = (MenuItem2) items.get(position);
        ItemType type = item.getType();
        View view;
        if (!item.isActive()) {
            view = inflater.inflate(R.layout.menu_item_inactive, parent, false);
        } else if (type == ItemType.Header) {
            view = inflater.inflate(R.layout.menu_header, parent, false);
            TextView title = (TextView) view.findViewById(android.R.id.text1);
            title.setText(item.getTitle());
        } else if (type == ItemType.AppHeader) {
            view = inflater.inflate(R.layout.menu_app_header, parent, false);
            TextView title = (TextView) view.findViewById(android.R.id.text1);
            title.setText(item.getTitle());
        } else if (type == ItemType.Separator) {
            view = inflater.inflate(R.layout.menu_separator, parent, false);
        } else if (item.hasIcon()) {
            view = inflateItem(item, parent);
            ImageView icon = (ImageView) view.findViewById(R.id.iconItem);
            icon.setImageBitmap(item.getIcon());
        } else if (item.hasDrawable()) {
            view = inflateItem(item, parent);
            ImageView icon = (ImageView) view.findViewById(R.id.iconItem);
            icon.setImageDrawable(item.getDrawable());
        } else if (item.hasIconResource()) {
            // Resource-icon rows use the icon layout and the iconResItem view, not the image
            // layout's iconItem.
            view = inflateRow(itemLayout, item, parent);
            ImageView icon = (ImageView) view.findViewById(R.id.iconResItem);
            icon.setImageResource(item.getIconResource());
        } else {
            view = inflater.inflate(R.layout.menu_item, parent, false);
            TextView title = (TextView) view.findViewById(android.R.id.text1);
            title.setText(item.getTitle());
        }

        return view;
    }

    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Headers, app headers and separators are never clickable, and a Normal item is clickable only
     * while its enabled flag is set. The outer class can read that private flag directly.
     */
    public boolean isEnabled(int position) {
        MenuItem2 item = (MenuItem2) items.get(position);
        return item.getType() == ItemType.Normal && item.enabled;
    }

    /**
     * Returning false makes the list consult isEnabled for each row. Non-Normal rows depend on
     * that check.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Holds one menu entry. Its type decides how MenuAdapter draws it. Only groupId and title are
     * persisted.
     */
    public static class MenuItem2 {
        private Bitmap icon;
        private Drawable drawable;
        private int iconResource;
        protected int groupId;
        protected String title;
        protected String subtitle;
        private boolean enabled;
        protected ItemType type;
        private Object tag;

        public String getSubtitle() {
            return subtitle;
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public int getGroupId() {
            return groupId;
        }

        /**
         * Same as getGroupId.
         */
        public int getKind() {
            return groupId;
        }

        public Bitmap getIcon() {
            return icon;
        }

        public ItemType getType() {
            return type;
        }

        public int getIconResource() {
            return iconResource;
        }

        public Object getTag() {
            return tag;
        }

        public String getTitle() {
            return title;
        }

        public boolean isActive() {
            return enabled;
        }

        public boolean hasDrawable() {
            return drawable != null;
        }

        public boolean hasIcon() {
            return icon != null;
        }

        public boolean hasIconResource() {
            return iconResource != 0;
        }

        /**
         * Uses the same idGroup and GroupDesc keys as the Bundle and SharedPreferences methods,
         * with no suffix.
         */
        public void writeToIntent(Intent intent) {
            intent.putExtra("idGroup", getGroupId());
            intent.putExtra("GroupDesc", getTitle());
        }

        public void save(SharedPreferences prefs) {
            saveWithSuffix(prefs, "");
        }

        public void saveToBundle(Bundle outState) {
            saveToBundleWithSuffix(outState, "");
        }

        public void saveToBundleWithSuffix(Bundle outState, String suffix) {
            outState.putInt("idGroup" + suffix, getGroupId());
            outState.putString("GroupDesc" + suffix, getTitle());
        }

        /**
         * The suffix lets several items share one preferences file or Bundle without overwriting
         * each other. apply commits the write in the background.
         */
        public void saveWithSuffix(SharedPreferences prefs, String suffix) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("idGroup" + suffix, getGroupId());
            edit.putString("GroupDesc" + suffix, getTitle());
            edit.apply();
        }

        /**
         * A no-argument item is a Separator with group id -1, so a blank entry renders as a
         * divider.
         */
        public MenuItem2() {
            this.groupId = -1;
            this.icon = null;
            this.drawable = null;
            this.enabled = true;
            type = ItemType.Separator;
        }

        public void setIcon(Bitmap icon) {
            this.icon = icon;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }

        public void setActive(boolean active) {
            this.enabled = active;
        }

        /**
         * Returns true if the current group id is one of the given groups. Otherwise it resets the
         * id to the first given group and returns false. For example, id 5 with groups (2, 3)
         * becomes 2 and the call returns false. Calling it with no groups throws
         * ArrayIndexOutOfBoundsException.
         */
        public boolean checkOrUpdateGroupId(int... groups) {
            for (int groupId : groups) {
                if (this.groupId == groupId) {
                    return true;
                }
            }

            this.groupId = groups[0];
            return false;
        }

        public MenuItem2(Bundle inState) {
            this(inState, "");
        }

        /**
         * Missing keys come back as 0 and null from the Bundle. The restored item is always
         * Normal, with no icon, drawable or subtitle.
         */
        public MenuItem2(Bundle savedState, String suffix) {
            this(savedState.getInt("idGroup" + suffix), savedState.getString("GroupDesc" + suffix));
        }

        /**
         * When a key is absent, the group id and title come from defaultValues, which therefore
         * must not be null.
         */
        public MenuItem2(SharedPreferences prefs, String suffix, MenuItem2 defaultValues) {
            this(prefs.getInt("idGroup" + suffix, defaultValues.getGroupId()), prefs.getString("GroupDesc" + suffix, defaultValues.getTitle()));
        }

        public MenuItem2(SharedPreferences prefs, MenuItem2 defaultValues) {
            this(prefs, "", defaultValues);
        }

        public MenuItem2(int groupId, String title, int iconRes) {
            this(groupId, title, "", iconRes);
        }

        public MenuItem2(int groupId, String title, String subtitle, int iconRes) {
            this(groupId, title, subtitle);
            this.iconResource = iconRes;
        }

        public MenuItem2(int groupId, String title, Drawable drawable) {
            this(groupId, title, "", drawable);
        }

        public MenuItem2(int groupId, String title, String subtitle, Drawable drawable) {
            this(groupId, title, subtitle);
            this.drawable = drawable;
        }

        /**
         * Every Normal-item constructor ends here, so iconResource stays 0 and hasIconResource
         * stays false unless a resource id is given.
         */
        private MenuItem2(int groupId, String title, String subtitle) {
            this.icon = null;
            this.drawable = null;
            this.enabled = true;
            this.groupId = groupId;
            this.title = title;
            this.subtitle = subtitle;
            this.type = ItemType.Normal;
        }

        public MenuItem2(int groupId, String title) {
            this(groupId, title, "");
        }

        public MenuItem2(String header) {
            this.groupId = -1;
            this.icon = null;
            this.drawable = null;
            this.enabled = true;
            this.title = header;
            this.type = ItemType.Header;
        }

        /**
         * appDesc chooses between an AppHeader and a plain Header. getView then inflates a
         * different layout for each.
         */
        public MenuItem2(String header, boolean appDesc) {
            this.groupId = -1;
            this.icon = null;
            this.drawable = null;
            this.enabled = true;
            this.title = header;
            this.type = appDesc ? ItemType.AppHeader : ItemType.Header;
        }

        /**
         * Builds a Normal item, then copies the real type over it. The bitmap, drawable and tag
         * are shared with the copy, not duplicated.
         */
        public MenuItem2 clone() {
            MenuItem2 copy = new MenuItem2(groupId, title, subtitle, iconResource);
            copy.icon = icon;
            copy.drawable = drawable;
            copy.enabled = enabled;
            copy.tag = tag;
            copy.type = type;
            return copy;
        }
    }

    /**
     * MenuAdapter gives these values view-type numbers explicitly, so reordering the constants
     * does not change that mapping.
     */
    public enum ItemType {
        Normal, Header, Separator, AppHeader
    }
}
