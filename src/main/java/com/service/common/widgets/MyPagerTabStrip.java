/*
 * A PagerTabStrip whose indicator, background and text colors come from the app's primary colors
 * and resources.
 */
package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.service.common.CommonHelper;

import com.service.meetingschedule.R;

/*
  Tab strip colored with the app's primary colors
 */
@ViewPager.DecorView
public class MyPagerTabStrip extends PagerTabStrip {

    public MyPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTabIndicatorColor(CommonHelper.getPrimaryColor(context));
        setBackgroundColor(context.getResources().getColor(R.color.primaryLightColor));
        setTextColor(context.getResources().getColor(R.color.primaryTextColor));
    }

}
