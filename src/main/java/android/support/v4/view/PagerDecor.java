/*
 * Binds a decoration view to a ViewPager when it is attached to a window, either as the pager's
 * direct child or by looking up a pager id read from XML attributes. One inner listener receives
 * page scroll, page selection, adapter change and data set callbacks and forwards them to three
 * abstract hooks that subclasses implement. Attaching registers the listener with the pager and
 * its current adapter, and detaching unregisters both and drops the pager. The adapter is held
 * weakly so that an earlier registration can be undone on the next attach.
 */
package android.support.v4.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

@ViewPager.DecorView
public abstract class PagerDecor extends ViewGroup {
    /**
     * Set only between onAttachedToWindow and onDetachedFromWindow, so getPager returns null
     * before attach and after detach.
     */
    private ViewPager pager;
    /**
     * Adapter that currently has the observer registered; swapAdapter clears it when that adapter
     * is swapped out.
     */
    private WeakReference<PagerAdapter> adapterRef;
    /**
     * One instance acts as page change, adapter change and data set observer, so the same object
     * can be removed from each source.
     */
    private final PagerDecorListener observer = new PagerDecorListener();

    private int pagerId = 0;

    /**
     * This constructor skips applyStyle, so pagerId stays 0 and attaching succeeds only under a
     * ViewPager parent.
     */
    public PagerDecor(Context context) {
        super(context);
    }

    public PagerDecor(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(context, attrs, 0, 0);
    }

    public PagerDecor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyStyle(context, attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PagerDecor(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyStyle(context, attrs, defStyleAttr, defStyleRes);
    }

    private void applyStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The finally block recycles the TypedArray even if reading the attribute throws.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, com.gallatec.taiwansuperweather.R.styleable.PagerDecor, defStyleAttr, defStyleRes);
        try
        {
            // A result of 0 means no pager id was given, and attaching then succeeds only as a
            // direct child of a ViewPager.
            pagerId = a.getResourceId(com.gallatec.taiwansuperweather.R.styleable.PagerDecor_pagerId, 0);
        } finally {
            a.recycle();
        }
    }

    protected ViewPager getPager() {
        return pager;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final ViewParent parent = getParent();
        ViewPager pager;

        // With a non-zero pagerId, the search runs from the parent, so a sibling pager can be
        // found; with pagerId 0, pagerView is null and the instanceof check throws.
        if (!(parent instanceof ViewPager)) {
            final View pagerView =
                    (pagerId > 0) ? ((ViewGroup) parent).findViewById(pagerId) : null;

            if (!(pagerView instanceof ViewPager)) {
                throw new IllegalStateException("PageDecor must be a direct child of a ViewPager.");
            }

            pager = (ViewPager) pagerView;
        } else {
            pager = (ViewPager) parent;
        }

        this.pager = pager;
        pager.addOnPageChangeListener(observer);
        pager.addOnAdapterChangeListener(observer);

        // Passing the adapter from an earlier attachment unregisters any leftover observer before
        // registering on the pager's current adapter; either argument may be null.
        swapAdapter(adapterRef == null ? null : adapterRef.get(), pager.getAdapter());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        final ViewPager pager = this.pager;
        if (pager != null) {
            // The data set observer is removed from the pager's current adapter before the pager
            // listeners are removed.
            swapAdapter(pager.getAdapter(), null);
            pager.removeOnPageChangeListener(observer);
            pager.removeOnAdapterChangeListener(observer);
            this.pager = null;
        }
    }

    /**
     * Either argument may be null. With old set and new null, the observer is unregistered and
     * adapterRef ends null; with both set, the reference ends pointing at the new adapter.
     */
    protected void swapAdapter(PagerAdapter oldAdapter, PagerAdapter newAdapter) {
        if (oldAdapter != null) {
            oldAdapter.unregisterDataSetObserver(observer);
            adapterRef = null;
        }
        if (newAdapter != null) {
            newAdapter.registerDataSetObserver(observer);
            adapterRef = new WeakReference<PagerAdapter>(newAdapter);
        }
    }

    protected abstract void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels);
    protected abstract void onPageSelected(int position);
    protected abstract void onDataSetChanged();

    private class PagerDecorListener extends DataSetObserver
            implements ViewPager.OnPageChangeListener, ViewPager.OnAdapterChangeListener {
        /**
         * Starts at 0, which is ViewPager.SCROLL_STATE_IDLE, so selections before any scroll are
         * forwarded.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            PagerDecor.this.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // Selections reported while the pager is dragging or settling are dropped, not
            // forwarded later.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                PagerDecor.this.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
            // Keeps the data set registration following whichever adapter the pager now holds.
            swapAdapter(oldAdapter, newAdapter);
        }

        @Override
        public void onChanged() {
            PagerDecor.this.onDataSetChanged();
        }
    }
}
