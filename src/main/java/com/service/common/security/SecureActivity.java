/*
 * Base for screens behind the PIN. Every resume and every options-menu selection calls
 * AuthenticationActivity.checkAuthentication, which may launch the PIN screen, and
 * onActivityResult passes that screen's answer to onActivityResultSecurity, which restarts the
 * activity after a data reset. The remaining methods are helpers for loaders, margins and result
 * extras.
 */
package com.service.common.security;

import com.service.meetingschedule.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;

import com.service.common.CommonHelper;


public abstract class SecureActivity extends AppCompatActivity {
    protected void destroyLoader(int id) {
        getSupportLoaderManager().destroyLoader(id);
    }

    public float getMarginCard() {
        return getMarginCard(false);
    }

    /**
     * Activity margin plus card margin in pixels, plus half the scrollbar width when asked; with
     * 16, 8 and 4 that gives 16 + 8 + 2 = 26.
     */
    public float getMarginCard(boolean scrollbar) {
        float margin = getResources().getDimension(R.dimen.activityMargin) + getResources().getDimension(R.dimen.cardMargin);

        if(scrollbar) {
            margin += getResources().getDimension(R.dimen.scrollbarSize) / 2.0f;
        }

        return margin;
    }

    public float getMarginList() {
        return getResources().getDimension(R.dimen.listMargin);
    }

    /**
     * Reads "_id" from the returned extras; 0 when absent.
     */
    public long getReturnExtraId(Intent intent) {
        return getReturnExtras(intent).getLong("_id");
    }

    /**
     * Never null: a missing intent or missing extras give an empty Bundle.
     */
    public Bundle getReturnExtras(Intent intent) {
        Bundle extras = null;
        if(intent != null) {
            extras = intent.getExtras();
        }

        if(extras == null) {
            extras = new Bundle();
        }

        return extras;
    }

    /**
     * forceLoad starts loading at once instead of waiting for the loader's own start.
     */
    protected <D> void initLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<D> callback) {
        getSupportLoaderManager().initLoader(id, args, callback).forceLoad();
    }

    // Restarts the calling activity when the authentication screen reported a data reset
    public static boolean onActivityResultSecurity(Activity activity, int requestCode, int resultCode, Intent intent) {
        // Any result for 7667 counts as handled, even without a reset, so callers can skip their
        // own handling.
        if(requestCode == 7667) {
            if(resultCode == Activity.RESULT_OK && intent != null) {
                Bundle extras = intent.getExtras();
                if(extras != null) {
                    if(extras.getBoolean("DataReset", false)) {
                        // Restarts with the same intent so the activity reloads from the emptied
                        // data; finish comes first so the old instance does not stay on the stack.
                        Intent reloadIntent = activity.getIntent();

                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();

                        activity.startActivity(reloadIntent);
                    }
                }
            }

            return true;
        }

        return false;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        onActivityResultSecurity(this, requestCode, resultCode, intent);
    }

    public boolean ValidateSecurity() {
        return AuthenticationActivity.checkAuthentication(this);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // When a prompt was started and the timeout is 10 seconds or more, the item is consumed
        // without being handled.
        if(!this.ValidateSecurity()) {
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    public void onResume() {
        super.onResume();

        // The result is ignored here; any prompt has already been launched by the check.
        this.ValidateSecurity();
    }

    /**
     * Delegates to CommonHelper.initLoader for this activity.
     */
    protected <D> void restartLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<D> callback) {
        CommonHelper.initLoader(this, id, args, callback);
    }
}
