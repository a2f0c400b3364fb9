package fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Fragment that shows one record, given by the "_id" of its arguments. Subclasses load the record
 * into bundle and fill their views in refreshViews.
 */
public abstract class DetailFragmentBase extends Fragment {
	protected Context context;
	protected long id;
	protected Bundle bundle;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
			id = getArguments().getLong("_id");
	}

	protected abstract void refreshViews();
}
