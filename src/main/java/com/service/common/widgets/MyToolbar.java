/*
 * A Toolbar whose title and subtitle can be hidden and later brought back. While hidden, calls to
 * setTitle or setSubtitle store the text in fields instead of showing it, and re-enabling puts the
 * stored text back.
 */
package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

public class MyToolbar extends Toolbar {
    private boolean titleEnabled = true;
    private CharSequence titleText;
    private CharSequence subtitleText;

    public MyToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Any setTitle or setSubtitle call made inside the Toolbar constructor runs before
        // titleEnabled's initializer, while it is still false, so its text lands in these fields.
        // Applying it here shows that text.
        if ( titleText != null )
            super.setTitle(titleText);
        if ( subtitleText != null )
            super.setSubtitle(subtitleText);
    }

    public void setDisplayShowTitleEnabled(boolean enabled) {
        if ( titleEnabled != enabled ) {
            titleEnabled = enabled;
            if (enabled) {
                super.setTitle(titleText);
                super.setSubtitle(subtitleText);
            } else {
                // The visible text is stored before clearing so that enabling again can restore
                // it.
                titleText = getTitle();
                subtitleText = getSubtitle();
                super.setTitle(null);
                super.setSubtitle(null);
            }
        }
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        if ( titleEnabled )
            super.setSubtitle(subtitle);
        else
            subtitleText = subtitle;
    }

    @Override
    public void setTitle(CharSequence title) {
        if ( titleEnabled )
            super.setTitle(title);
        else
            titleText = title;
    }

    @Override
    public void setSubtitle(int resId) {
        if ( titleEnabled )
            super.setSubtitle(resId);
        else
            subtitleText = getContext().getText(resId);
    }

    @Override
    public void setTitle(int resId) {
        if ( titleEnabled )
            super.setTitle(resId);
        else
            titleText = getContext().getText(resId);
    }
}
