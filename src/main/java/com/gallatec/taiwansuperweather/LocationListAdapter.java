/*
 * List adapter for the city list, reading GlobalVariable.townships directly, so deletes and drag
 * swaps edit the shared list. Each of those moves GlobalVariable.selectedIndex so the selection
 * stays on the same township. A ReorderListView drives dragging through selectItem,
 * moveSelectedUp/Down and onItemsChanged, and the dragged row is drawn as a blank placeholder. In
 * reordering mode a touch-down starts a drag, thumbnails narrow and delete becomes clickable;
 * otherwise a click selects and loads a city. Each row's tag holds its position, which the
 * listeners and getPositionOf read back later.
 */
package com.gallatec.taiwansuperweather;

import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.TownshipWithWeather;
import com.gallatec.taiwansuperweather.app.Weather;
import com.gallatec.taiwansuperweather.widget.ReorderListView;
import com.gallatec.taiwansuperweather.widget.SelectableAdapter;
import com.gallatec.taiwansuperweather.widget.ViewWidthAnimation;

import app.images.BitmapLoader;

import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class LocationListAdapter extends SelectableAdapter {

    /**
     * Position of the row being dragged, or -1 when none; getItemViewType and getView compare
     * against it.
     */
    private int selectedPosition = -1;
    private Context context;
    private MainScreenController host;
    private boolean reordering = false;
    private LayoutInflater inflater;
    private View placeholderView;
    /**
     * Created lazily on the first getView and shared by every row, since they read the row from
     * its tag rather than capturing it.
     */
    private View.OnClickListener clickListener;
    private View.OnTouchListener touchListener;
    /**
     * Created in the constructor and used for the delayed city load after a click.
     */
    private Handler handler;

    public LocationListAdapter(Context context, MainScreenController host) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);
        placeholderView = null;
        this.host = host;

        handler = new Handler();

        // Every notifyDataSetChanged or notifyDataSetInvalidated also invalidates the visible row
        // views so they redraw.
        registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                invalidateVisibleChildren();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                invalidateVisibleChildren();
            }
        });
    }

    @Override
    public int getCount() {
        return GlobalVariable.townships.size();
    }

    @Override
    public Object getItem(int position) {
        return GlobalVariable.townships.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they follow the slot, not the township, when items are
        // swapped.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type 1 is the drag placeholder; a separate type keeps the list from passing that bare
        // View back as convertView for a normal row, where bindView looks up child views.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return selectedPosition == position ? 1 : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The item being dragged is shown as an empty view of the same size
        if (selectedPosition == position) {
            // The placeholder is built once and reused. It takes the item layout's params so the
            // gap keeps the row's size. Its tag follows the position it now stands for.
            if (placeholderView == null) {
                View tmpView = inflater.inflate(R.layout.item_location, parent, false);
                placeholderView = new View(context);
                placeholderView.setLayoutParams(tmpView.getLayoutParams());
            }
            placeholderView.setTag(position);

            return placeholderView;
        }
        else {
            if (touchListener == null) {
                // The first parent seen is kept by the shared listener, so the adapter expects one
                // ReorderListView.
                final ReorderListView list = (ReorderListView) parent;
                touchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {

                        if (reordering && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            Vibrator vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            vibe.vibrate(100);
                            list.startDragging(view);
                        }

                        // Returning false lets the row's click handling still receive the event.
                        return false;
                    }
                };
            }

            if (clickListener == null) clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!reordering) {
                        GlobalVariable.selectedIndex = (Integer) view.getTag();
                        host.endRefresh();
                        host.setCityName(GlobalVariable.selectedIndex);
                        // load the selected city after a short delay
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                host.loadCity(GlobalVariable.selectedIndex);
                                notifyDataSetChanged();
                            }
                        }, 400);
                        // The second argument is true when no bitmap is cached for the newly
                        // selected township.
                        host.applyHeaderPhoto(true, GlobalVariable.getBitmap(GlobalVariable.selectedIndex) == null);

                        host.logEvent("location_select", GlobalVariable.townships.get(GlobalVariable.selectedIndex).toString());
                    }
                }
            };

            TownshipWithWeather township = GlobalVariable.townships.get(position);
            // A reused row keeps the listeners attached when it was inflated; only bindView's data
            // and tag change.
            if(convertView != null){
                bindView(convertView, township, position);
                return convertView;
            }
            else {
                View result = inflater.inflate(R.layout.item_location, parent, false);

                result.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the tag of the delete button's parent, so delete must sit directly
                        // in the row root that bindView tags.
                        final int p = (Integer) ((View)view.getParent()).getTag();
                        final String name = GlobalVariable.townships.get(p).toString();

                        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(context);
                        dialog.setTitle("確認");
                        dialog.setMessage(String.format(Locale.TAIWAN, "是否刪除%s？", name));
                        dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // the list may have changed while the dialog was open
                                if (p < GlobalVariable.townships.size() && GlobalVariable.townships.get(p).toString().equals(name)) {
                                    // Deleting the selected city clears the selection to -1 and
                                    // loads that; deleting one above it shifts the index down,
                                    // e.g. selected 3, delete 1 gives 2.
                                    if (GlobalVariable.selectedIndex == p) {
                                        GlobalVariable.selectedIndex = -1;
                                        host.loadCity(GlobalVariable.selectedIndex);
                                    }
                                    else if (GlobalVariable.selectedIndex > p) {
                                        GlobalVariable.selectedIndex--;
                                    }

                                    GlobalVariable.townships.remove(p);

                                    notifyDataSetChanged();
                                    Toast.makeText(context, String.format(Locale.TAIWAN, "已刪除%s", name), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        dialog.setNegativeButton("取消", null);
                        dialog.show();
                    }
                });

                result.setOnTouchListener(touchListener);

                result.setOnClickListener(clickListener);

                // Bound after the listeners, since setOnClickListener makes delete clickable again.
                bindView(result, township, position);

                return result;
            }
        }
    }

    private void invalidateVisibleChildren() {
        // Walks list positions, which count header views. With first visible 2 and one header, k=3
        // gives data index 2 and child index 1.
        for (int k = host.cityList.getFirstVisiblePosition(); k <= host.cityList.getLastVisiblePosition(); k++) {
            int index = k - host.cityList.getHeaderViewsCount();
            int position = k - host.cityList.getFirstVisiblePosition();
            View itemView = host.cityList.getChildAt(position);
            if (index >= 0 && index < getCount() && itemView != null) {
                itemView.invalidate();
            }
        }
    }

    @Override
    public int getPositionOf(View view) {
        // The tag is set by bindView for normal rows and by getView for the placeholder.
        return (Integer) view.getTag();
    }

    @Override
    public boolean moveSelectedDown() {
        // Fails at the last row: with 5 items and selectedPosition 4, nothing moves and false is
        // returned.
        if (selectedPosition < this.getCount() -1) {
            swapItems(selectedPosition, selectedPosition + 1);
            return true;
        }
        return false;
    }

    @Override
    public boolean moveSelectedUp() {
        if (selectedPosition > 0) {
            swapItems(selectedPosition, selectedPosition - 1);
            return true;
        }
        return false;
    }

    @Override
    public void selectItem(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public boolean isReordering() {
        return reordering;
    }

    private void swapItems(int position1, int position2) {
        // swap the township items
        Collections.swap(GlobalVariable.townships, position1, position2);

        // keep the selection on the same township
        if (GlobalVariable.selectedIndex == position1) {
            GlobalVariable.selectedIndex = position2;
        }
        else if (GlobalVariable.selectedIndex == position2) {
            GlobalVariable.selectedIndex = position1;
        }

        // The placeholder moves to the new slot so it stays where the dragged township now is.
        selectedPosition = position2;
        notifyDataSetChanged();
    }

    @Override
    public void onItemsChanged() {
        // Ends the drag state so every row is drawn normally again.
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Sets the row's tag, name, temperature, selection indicator and thumbnail, then animates the
     * thumbnail width to match the reordering mode.
     */
    private void bindView(final View itemView, final TownshipWithWeather township, final int position) {
        itemView.setTag(position);

        TextView name = (TextView) itemView.findViewById(R.id.location);
        name.setText(township.description);

        // When lastUpdated is null or rank is Integer.MIN_VALUE the cutoff becomes the epoch, so
        // any weather with a time counts as current.
        Date compareDate = GlobalVariable.lastUpdated;
        if (compareDate == null || township.rank == Integer.MIN_VALUE) compareDate = new Date(0);

        Date date = township.updateTime;
        if (date == null) date = new Date(0);

        // Shows weather.avgTemp only when weather exists and its time is not before the cutoff.
        // Otherwise rank is formatted as a temperature, or "--°" when rank is Integer.MIN_VALUE.
        if (township.weather == null || date.before(compareDate)) {
            if (township.rank == Integer.MIN_VALUE) {
                ((TextView)itemView.findViewById(R.id.temp_current)).setText("--°");
            }
            else {
                ((TextView)itemView.findViewById(R.id.temp_current)).setText(Weather.formatTemperature(GlobalVariable.getConfigStore().temperatureUnit, township.rank));
            }
        }
        else {
            ((TextView)itemView.findViewById(R.id.temp_current)).setText(Weather.formatTemperature(GlobalVariable.getConfigStore().temperatureUnit, township.weather.avgTemp));
        }

        // indicator
        itemView.findViewById(R.id.indicator).setVisibility(
                position == GlobalVariable.selectedIndex ? View.VISIBLE : View.INVISIBLE
        );

        final ImageView image = (ImageView) itemView.findViewById(R.id.image);
        // Same object as township; both come from townships.get(position).
        final TownshipWithWeather item = GlobalVariable.townships.get(position);

        final float imageExpandedWidth, imageCollapsedWidth;
        // With no thumbnail held, the default drawable shows at once and the photo, if any, loads
        // asynchronously.
        if (item.thumbnail.get() == null) {
            image.setImageResource(R.drawable.bg_default_thumbnail);

            if (item.getPhoto() != null) {
                final String imageUrl = item.getPhoto().url;
                {
                    GlobalVariable.bitmapLoader.loadBitmap(imageUrl, new BitmapLoader.BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            if (bitmap != null) {
                                // The row view may have been recycled for another position before
                                // the bitmap arrives; the tag check stops it landing on the wrong
                                // row.
                                if ((Integer)((View)image.getParent()).getTag() == position) {
                                    item.setIcon(context.getResources(), bitmap, imageUrl);
                                    image.setImageBitmap(item.thumbnail.get());

                                    notifyDataSetChanged();
                                }
                            }
                        }
                    });
                }
            }
        }
        else {
            image.setImageBitmap(item.thumbnail.get());
        }

        // the normal thumbnail width
        imageExpandedWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 224, context.getResources().getDisplayMetrics());
        // a narrower thumbnail while reordering
        imageCollapsedWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 152, context.getResources().getDisplayMetrics());

        if (reordering) {
            // A new animation starts only when the width differs and none is running, so repeated
            // rebinds during one animation don't restart it.
            if (image.getWidth() != imageCollapsedWidth
                    && (image.getAnimation() == null || image.getAnimation().hasEnded())) {
                Animation collapse = new ViewWidthAnimation(image, (int)imageCollapsedWidth);
                collapse.setDuration(300);
                image.startAnimation(collapse);
            }

            itemView.findViewById(R.id.delete).setClickable(true);
        }
        else {
            if (image.getWidth() != imageExpandedWidth
                    && (image.getAnimation() == null || image.getAnimation().hasEnded())) {
                Animation extend = new ViewWidthAnimation(image, (int)imageExpandedWidth);
                extend.setDuration(300);
                image.startAnimation(extend);
            }

            itemView.findViewById(R.id.delete).setClickable(false);
        }
    }

    /**
     * Rebinding only happens on an actual change, which triggers the width animations in bindView.
     */
    public void setReordering(boolean value) {
        if (reordering != value) {
            reordering = value;
            notifyDataSetChanged();
        }
    }
}
