/*
 * A drag is live while dragWindow is non-null. originRect holds the selected row's slot in list
 * coordinates, dragRect holds the floating copy, and listRect, filled in by onLayout, turns both
 * into screen positions for the popup. Each ACTION_MOVE recentres the copy on the finger, then
 * either scrolls the list at an edge or asks the adapter to move the selection by a row. An
 * internal scroll listener keeps originRect on its row while the list scrolls and forwards events
 * to the caller's listener.
 */
package com.gallatec.taiwansuperweather.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.gallatec.taiwansuperweather.R;

/**
 * ListView with drag-to-reorder: startDragging floats a bitmap of a row in a PopupWindow under the
 * finger, and the adapter, a SelectableAdapter that may be wrapped in a HeaderViewListAdapter,
 * moves the selected item.
 */
@SuppressWarnings("ALL")
public class ReorderListView extends ListView {
    /**
     * Non-null exactly while a drag is in progress; the touch handling checks it before touching
     * the rects.
     */
    private PopupWindow dragWindow;
    private Rect dragRect;
    private Rect listRect;
    /**
     * Shifted by one row height on each accepted move and by list scrolling.
     */
    private Rect originRect;
    private boolean scrolling;

    @SuppressWarnings("all")
    public ReorderListView(Context context) {
        super(context);
        new Paint();
        initScrollListener();
    }

    @SuppressWarnings("all")
    public ReorderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new Paint();
        initScrollListener();
    }

    @SuppressWarnings("all")
    public ReorderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        new Paint();
        initScrollListener();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("all")
    public ReorderListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        new Paint();
        initScrollListener();
    }

    @Override
    protected void onDraw(Canvas canvas) {
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    /**
     * Estimated scroll distance at the latest and the previous scroll callback; scroll callbacks
     * set both to -1 when no drag is active.
     */
    private int currentOffset, previousOffset;

    private void initScrollListener() {
        currentOffset = 0;
        previousOffset = 0;
        // super is used because this class's setOnScrollListener only stores the caller's
        // listener, while the internal listener must be the one registered with the list.
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (originRect != null) {
                    currentOffset = computeOffset(firstVisibleItem, originRect.height());
                    // Shifting by previous minus current keeps the rect on the same row: if the
                    // offset grows from 340 to 400, the rect moves up by 60px.
                    originRect.offset(0, previousOffset - currentOffset);
                    previousOffset = currentOffset;
                } else {
                    currentOffset = -1;
                    previousOffset = -1;
                }

                if (userScrollListener != null) {
                    userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                scrolling = (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                if (userScrollListener != null) {
                    userScrollListener.onScrollStateChanged(view, scrollState);
                }
            }
        });
    }

    private int computeOffset(int firstVisibleItem, int rowHeight) {
        // Assumes every row is rowHeight tall: first visible item 3, row height 100 and a first
        // child top of -40 give 340. Needs at least one child.
        return firstVisibleItem * rowHeight - getChildAt(0).getTop();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (listRect == null) {
            listRect = new Rect();
        }
        listRect.set(getLeft(), getTop(), getRight(), getBottom());
        int[] xy = new int[2];
        getLocationOnScreen(xy);
        // Turns the parent-relative bounds into screen coordinates: a top of 100 in the parent
        // with a screen y of 250 makes listRect.top 250.
        listRect.offset(xy[0] - getLeft(), xy[1] - getTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            if (dragWindow != null) {
                stopDragging();
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (dragWindow != null) {
                // keep the dragged row centred under the finger
                int dragHeight = dragRect.height();
                // With the finger at y 300 and a 120px row, the copy's top becomes 240.
                int newTop = (int) ev.getY() - dragHeight / 2;
                dragRect.offset(0, newTop - dragRect.top);
                // The popup takes screen coordinates, hence listRect is added; the left edge stays
                // at the list's left, so the copy moves only vertically.
                dragWindow.update(listRect.left, dragRect.top + listRect.top, dragRect.width(), dragRect.height());

                // scroll the list when the row is dragged past its top or bottom edge
                boolean autoScrolled;
                // Upward auto-scroll needs the copy at the list's top and above its slot; it stops
                // once the first item is fully shown.
                if (dragRect.top <= 0 && originRect.top > dragRect.top) {
                    if (getFirstVisiblePosition() <= 0 && getChildAt(0).getTop() >= 0) {
                        autoScrolled = false;
                    } else {
                        // Scrolling by the first child's top over 100ms lines that row up with the
                        // list's top edge.
                        smoothScrollBy(getChildAt(0).getTop(), 100);
                        autoScrolled = true;
                    }
                } else if (dragRect.bottom < getHeight() || originRect.top >= dragRect.top) {
                    autoScrolled = false;
                } else {
                    int firstVisible = getFirstVisiblePosition();
                    int lastVisible = getLastVisiblePosition();
                    if (lastVisible >= getAdapter().getCount() - 1
                            && getChildAt(lastVisible - firstVisible).getBottom() <= getHeight()) {
                        autoScrolled = false;
                    } else {
                        // Scrolls by however far the last visible child reaches past the bottom: a
                        // bottom at 1050 in a 1000px list scrolls 50px.
                        smoothScrollBy(getChildAt(lastVisible - firstVisible).getBottom() - getHeight(), 100);
                        autoScrolled = true;
                    }
                }

                // move the selection once the row has been dragged a full row height
                if (!autoScrolled) {
                    // A move is requested only without auto-scroll and once the copy is a full row
                    // from the slot: with row height 100, slot top 200 and copy top 305 the gap is
                    // 105, so the item moves down and the slot top becomes 300.
                    if (dragRect.top - originRect.top >= originRect.height()) {
                        if (getDragAdapter().moveSelectedDown()) {
                            // The slot follows only when the adapter reports that the move
                            // happened.
                            originRect.offset(0, originRect.height());
                        }
                    } else if (dragRect.top - originRect.top <= -originRect.height()
                            && getDragAdapter().moveSelectedUp()) {
                        originRect.offset(0, -originRect.height());
                    }
                }
                // Consuming the move keeps the base ListView from acting on it while a drag is
                // live.
                return true;
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            if (dragWindow != null) {
                stopDragging();
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Must run after a layout, which sets listRect, with view being a child row of this list. The
     * adapter must be a SelectableAdapter, possibly inside a HeaderViewListAdapter, because it is
     * used without a null check.
     */
    public BitmapDrawable startDragging(View view) {
        int dw = view.getWidth();
        int dh = view.getHeight();

        // bitmap of the reordering row
        Bitmap bitmap = createDragBitmap(view);

        // view.getTop() and view.getLeft() return the row's position within this ListView
        int dTop = view.getTop();
        int dLeft = view.getLeft();
        BitmapDrawable dragDrawable = new BitmapDrawable(getResources(), bitmap);
        // the pixel-based coordinates of the reordering row
        originRect = new Rect(dLeft, dTop, dw + dLeft, dh + dTop);
        // The copy starts exactly over the row, so dragRect equals originRect until the first
        // move.
        dragDrawable.setBounds(dragRect = new Rect(originRect));
        ImageView uiBitmap = new ImageView(getContext());
        uiBitmap.setImageBitmap(bitmap);

        // Any earlier popup is dismissed, so only one copy floats at a time.
        if (dragWindow != null) {
            dragWindow.dismiss();
            dragWindow = null;
        }
        dragWindow = new PopupWindow(uiBitmap,
                bitmap.getWidth(),
                bitmap.getHeight(),
                false);
        dragWindow.showAtLocation(
                this,
                Gravity.NO_GRAVITY,
                listRect.left,
                listRect.top + dTop);

        SelectableAdapter adapter = getDragAdapter();
        int position = adapter.getPositionOf(view);
        adapter.selectItem(position);

        // Both offsets start at the current scroll, so the first scroll callback shifts originRect
        // only by scrolling that happens after this point.
        currentOffset = previousOffset = computeOffset(getFirstVisiblePosition(), originRect.height());

        return dragDrawable;
    }

    private SelectableAdapter getDragAdapter() {
        SelectableAdapter adapter = null;
        ListAdapter listAdapter = getAdapter();
        // Header or footer views wrap the adapter, so the inner adapter is unwrapped; null is
        // returned when it is not a SelectableAdapter.
        if (listAdapter instanceof HeaderViewListAdapter) {
            listAdapter = ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
        }
        if (listAdapter instanceof SelectableAdapter) {
            adapter = (SelectableAdapter) listAdapter;
        }
        return adapter;
    }

    public void stopDragging() {
        if (dragWindow != null) {
            dragWindow.dismiss();
            dragWindow = null;
            dragRect = originRect = null;
            getDragAdapter().onItemsChanged();
        }
    }

    private Bitmap createDragBitmap(View uiView) {
        int w = uiView.getWidth();
        int h = uiView.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        int translucentBlack = 0x3F000000;
        // Drawing the row over a translucent black fill darkens any part of the row that has no
        // background of its own.
        canvas.drawColor(translucentBlack);
        // The row must contain a view with id image, because the lookup result is used directly.
        uiView.findViewById(R.id.image).destroyDrawingCache();
        uiView.draw(canvas);

        return bitmap;
    }

    private AbsListView.OnScrollListener userScrollListener;

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // The caller's listener is kept here and called by the internal listener after the drag
        // state has been updated.
        this.userScrollListener = l;
    }

}
