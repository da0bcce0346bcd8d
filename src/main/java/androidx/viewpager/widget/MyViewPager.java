package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The alert pager (AlertActivity), kept in the ViewPager's package.
 */
public class MyViewPager extends ViewPager {
    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
