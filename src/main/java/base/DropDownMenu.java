package base;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/**
 * Popup menu inflated from a menu resource and anchored to a view with the given gravity.
 */
public class DropDownMenu extends PopupMenu {

	public DropDownMenu(Context context, View anchor, int menuRes, int gravity) {
		super(context, anchor, gravity);
		inflate(menuRes);
	}

	public void setOnItemClick(OnMenuItemClickListener listener) {
		setOnMenuItemClickListener(listener);
	}
}
