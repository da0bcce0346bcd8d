/*
 * Covers the saved-place list on MainActivity. Five places are stored through AppState; list
 * position 0 is the current location, so saved place i sits at position i + 1. Tapping a row sets
 * GlobalVariable.selectedIndex and loads that place's weather. Edit mode lets a row be dragged to
 * a new position or deleted after a confirmation dialog, with selectedIndex kept pointing at the
 * right place. The new order is saved when the activity stops. ReorderListView also scrolls when a
 * drag reaches its bottom edge.
 */
package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.widget.ReorderListView;
import com.gallatec.taiwansuperweather.widget.SelectableAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationListTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ReorderListView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.host();
        AppState.reset();
        // County and township pairs, giving five saved places in this order.
        AppState.places("臺北市", "松山區", "高雄市", "前鎮區", "臺中市", "西屯區", "新北市", "板橋區", "臺北市", "中正區");
        launch();
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        list = main.findViewById(R.id.list);
        // Waits until the current-location row and all five saved places are laid out.
        assertTrue(TestSupport.idleUntil(() -> list.getChildCount() >= 6));
    }

    @Test
    public void tappingAPlaceSelectsAndLoadsIt() {
        assertEquals("臺北市 松山區", TestSupport.text(row(0), R.id.location));
        assertTrue(TestSupport.idleUntil(() -> "24°".equals(TestSupport.text(row(0), R.id.temp_current))));
        ImageView image = row(0).findViewById(R.id.image);
        // The row image must be the very bitmap held as the first place's thumbnail, compared by
        // identity.
        assertTrue(TestSupport.idleUntil(() -> GlobalVariable.townships.get(0).thumbnail.get() != null
                && ((BitmapDrawable) image.getDrawable()).getBitmap() == GlobalVariable.townships.get(0).thumbnail.get()));
        // A row built fresh from the wrapped adapter, outside edit mode, has a delete button that
        // takes no clicks.
        View fresh = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
        assertFalse(fresh.findViewById(R.id.delete).isClickable());
        row(1).performClick();
        // row(1) is the second saved place, so the selection index is 1.
        assertEquals(1, GlobalVariable.selectedIndex);
        TextView feel = main.findViewById(R.id.temp_feel);
        assertTrue(TestSupport.idleUntil(() -> "體感溫度 29°".contentEquals(feel.getText())));
        assertTrue(TestSupport.idleUntil(() -> row(1).findViewById(R.id.indicator).getVisibility() == View.VISIBLE));
        // Unselected rows hide the indicator as INVISIBLE, keeping its space in the layout.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.indicator).getVisibility());
    }

    /**
     * Native graphics give text its real measured size, which the overlap check of the name and 刪除
     * below depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editModeReordersByDragAndDeletesAfterConfirming() {
        TextView edit = main.findViewById(R.id.edit);
        edit.performClick();
        assertEquals("完成", edit.getText().toString());
        View first = row(0);
        // The press goes to the row itself so it can start the drag; the moves and the release go
        // to the list.
        first.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, first.getTop() + first.getHeight() / 2));
        TestSupport.idle();
        // The target y is one row height plus 2 pixels below the press, putting the finger in the
        // lower half of the second row, far enough to swap the two places.
        list.onTouchEvent(event(MotionEvent.ACTION_MOVE, first.getTop() + first.getHeight() * 3 / 2 + 2));
        TestSupport.idle();
        // the gap left under the dragged place stands for its new position
        assertEquals(1, ((SelectableAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getPositionOf(row(1)));
        list.onTouchEvent(event(MotionEvent.ACTION_UP, first.getTop() + first.getHeight() * 3 / 2 + 2));
        // After the drop the first two places have swapped, and selectedIndex is 1, where 臺北市松山區
        // now sits.
        assertEquals("高雄市前鎮區", GlobalVariable.townships.get(0).toString());
        assertEquals("臺北市松山區", GlobalVariable.townships.get(1).toString());
        assertEquals(1, GlobalVariable.selectedIndex);

        // leaving the screen saves the new order, which the next launch shows
        controller.pause().stop().destroy();
        AppState.reset();
        launch();
        List<String> shown = new ArrayList<>();
        // Reads the five place rows of the relaunched activity to confirm it loaded the saved
        // order.
        for (int i = 0; i < 5; i++) shown.add(TestSupport.text(row(i), R.id.location));
        assertEquals(List.of("高雄市 前鎮區", "臺北市 松山區", "臺中市 西屯區", "新北市 板橋區", "臺北市 中正區"), shown);
        assertTrue(TestSupport.idleUntil(() -> row(1).findViewById(R.id.indicator).getVisibility() == View.VISIBLE));

        edit = main.findViewById(R.id.edit);
        edit.performClick();
        TestSupport.idle();
        // Entering edit mode makes the delete buttons clickable.
        assertTrue(row(0).findViewById(R.id.delete).isClickable());
        // name and 刪除 apart, as drawn with the text's real size
        Rect name = new Rect();
        Rect delete = new Rect();
        row(0).findViewById(R.id.location).getHitRect(name);
        row(0).findViewById(R.id.delete).getHitRect(delete);
        // The hit rectangles of the name and the delete button must not touch.
        assertFalse(Rect.intersects(name, delete));
        row(0).findViewById(R.id.delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否刪除高雄市前鎮區？", TestSupport.message(dialog));
        // Confirming removes 高雄市前鎮區, which stood before the selected place, so selectedIndex
        // shifts from 1 to 0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(4, GlobalVariable.townships.size());
        assertEquals("已刪除高雄市前鎮區", ShadowToast.getTextOfLatestToast());
        assertEquals(0, GlobalVariable.selectedIndex);

        row(0).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // This time the deleted place is the selected one at index 0, so nothing stays selected
        // and the index becomes -1.
        assertEquals(-1, GlobalVariable.selectedIndex);
        assertEquals("臺中市西屯區", GlobalVariable.townships.get(0).toString());
        edit.performClick();
        assertEquals("編輯", edit.getText().toString());
        TestSupport.idle();
        // Leaving edit mode turns the delete buttons off again.
        assertFalse(row(0).findViewById(R.id.delete).isClickable());
    }

    @Test
    public void draggingToTheBottomEdgeScrollsTheListByTheHiddenPart() {
        main.findViewById(R.id.edit).performClick();
        TestSupport.idle();
        View last = list.getChildAt(list.getChildCount() - 1);
        // How far the last visible row reaches below the list's bottom; the check requires it to
        // be only partly hidden.
        int hidden = last.getBottom() - list.getHeight();
        assertTrue(hidden > 0 && hidden < last.getHeight());
        View first = row(0);
        first.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, first.getTop() + first.getHeight() / 2));
        // Holding the finger on the list's last pixel row triggers the edge scroll.
        list.onTouchEvent(event(MotionEvent.ACTION_MOVE, list.getHeight() - 1));
        TestSupport.idle();
        list.onTouchEvent(event(MotionEvent.ACTION_UP, list.getHeight() - 1));
        TestSupport.idle();
        // The list scrolled by exactly the hidden part, so its first child now starts that far
        // above the top.
        assertEquals(-hidden, list.getChildAt(0).getTop());
        // The place order is unchanged.
        assertEquals("臺北市松山區", GlobalVariable.townships.get(0).toString());
    }

    /** The list row of the saved place at the position (row 0 of the list is the current location). */
    private View row(int position) {
        // Subtracting the first visible position keeps the lookup right after the list has
        // scrolled.
        return list.getChildAt(position + 1 - list.getFirstVisiblePosition());
    }

    /**
     * Builds a touch at x 10 and the given y, using the current uptime as both its down time and
     * event time.
     */
    private static MotionEvent event(int action, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 10, y, 0);
    }
}
