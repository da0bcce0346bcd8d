/*
 * Settings screen for alert channels and the alert location. Each number in CHANNEL_IDS gets a
 * switch; toggling a switch subscribes or unsubscribes that channel through Channel and then asks
 * the host SettingsActivity to start push registration. Picking a location writes alertCounty and
 * alertTownship into the shared config. updateLocationText then shows or hides the switches listed
 * in DIVIDER_IDS, together with their dividers, depending on whether a location is set. Every
 * switch gets a SwitchTrackDrawable, which paints a pill-shaped track with OFF and ON labels.
 */
package com.gallatec.taiwansuperweather;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.transition.TransitionManager;

import com.gallatec.taiwansuperweather.app.BaseFragment;
import com.gallatec.taiwansuperweather.app.Channel;
import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.TownshipWithWeather;
import com.gallatec.taiwansuperweather.app.WidgetSettings;

import java.util.Locale;

public class NotifySettingFragment extends BaseFragment {

    /**
     * Each number must have a switch whose view id is named "channel" plus the number, e.g.
     * channel40.
     */
    private static final int[] CHANNEL_IDS = { 10, 20, 40, 50, 60, 70, 80, 90 };
    /**
     * Must be a subset of CHANNEL_IDS; these switches and their dividers (id "divider_c" plus the
     * number) are hidden while no alert location is set. Switches 10 and 20 stay visible.
     */
    private static final int[] DIVIDER_IDS = { 40, 50, 60, 70, 80, 90 };

    private SparseArray<SwitchCompat> channelSwitches;
    private SparseArray<View> dividerViews;
    private ViewGroup rootView;
    private TextView locationText;

    /**
     * Built on the first click and reused afterwards, so its list keeps the townships present at
     * that moment.
     */
    private AlertDialog locationDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_notify_setting, container, false);

        channelSwitches = new SparseArray<>();
        dividerViews = new SparseArray<>();

        String packageName = getContext().getPackageName();
        Resources resources = getResources();

        for(int channelId : CHANNEL_IDS) {
            // getIdentifier returns 0 for a missing name; findViewById then yields null and the
            // next line throws, so the layout must define every id.
            int switchViewId = resources.getIdentifier("channel" + channelId, "id", packageName);
            SwitchCompat switchView = (SwitchCompat) rootView.findViewById(switchViewId);
            switchView.setTrackDrawable(new SwitchTrackDrawable(getContext()));
            // The initial state is set before the listener is attached, so restoring it neither
            // subscribes nor starts registration.
            switchView.setChecked(Channel.isSubscribed(channelId));
            // One listener body serves every switch; the tag is how it recovers the channel
            // number.
            switchView.setTag(R.id.channel_id, channelId);
            channelSwitches.put(channelId, switchView);
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean switchOn) {
                    // After subscribing or unsubscribing, the listener casts the host to
                    // SettingsActivity, so this fragment only works inside that activity.
                    int channelId = (int) view.getTag(R.id.channel_id);
                    if (switchOn) {
                        Channel.subscribe(channelId);
                    } else {
                        Channel.unsubscribe(channelId);
                    }

                    ((SettingsActivity) getActivity()).startPushRegistration();
                }
            });
        }

        for(int dividerIndex : DIVIDER_IDS) {
            int dividerViewId = resources.getIdentifier("divider_c" + dividerIndex, "id", packageName);
            dividerViews.put(dividerIndex, rootView.findViewById(dividerViewId));
        }

        View locationButton = rootView.findViewById(R.id.location_button);
        locationText = (TextView) locationButton.findViewById(R.id.location);

        // With no townships the button gets no click listener at all, so the location cannot be
        // picked and the listed switches stay hidden.
        if(GlobalVariable.townships.size() == 0) {
            locationText.setText("請先新增自訂地點");
            hideDividers();
        } else {
            locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (locationDialog == null) {
                        locationDialog = createLocationDialog(getContext());
                    }

                    locationDialog.show();
                }
            });

            updateLocationText(GlobalVariable.getConfigStore());
        }

        return rootView;
    }

    /**
     * Looks up switches by divider number, so every entry of DIVIDER_IDS must also be in
     * CHANNEL_IDS or get() returns null.
     */
    private void hideDividers() {
        for(int dividerId : DIVIDER_IDS) {
            channelSwitches.get(dividerId).setVisibility(View.GONE);
            dividerViews.get(dividerId).setVisibility(View.GONE);
        }
    }

    private void showDividers() {
        for(int dividerId : DIVIDER_IDS) {
            channelSwitches.get(dividerId).setVisibility(View.VISIBLE);
            dividerViews.get(dividerId).setVisibility(View.VISIBLE);
        }
    }

    /**
     * null or empty county or township counts as unset; otherwise both names are joined with no
     * separator.
     */
    private void updateLocationText(WidgetSettings settings) {
        if(TextUtils.isEmpty(settings.alertCounty) || TextUtils.isEmpty(settings.alertTownship)) {
            locationText.setText("尚未設定");
            hideDividers();
        } else {
            locationText.setText(String.format(Locale.TAIWAN, "%s%s",
                    settings.alertCounty, settings.alertTownship
            ));
            showDividers();
        }
    }

    /**
     * Row 0 clears the location, so row n selects townships.get(n - 1), e.g. row 2 selects index
     * 1.
     */
    private AlertDialog createLocationDialog(Context context) {
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add("清除地點");
        for(TownshipWithWeather township : GlobalVariable.townships) {
            arrayAdapter.add(township.description);
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WidgetSettings settings = GlobalVariable.getConfigStore();

                // The clear entry stores null here; updateLocationText handles that through
                // TextUtils.isEmpty.
                if(which == 0) {
                    settings.alertCounty = null;
                    settings.alertTownship = null;
                } else {
                    TownshipWithWeather township = GlobalVariable.townships.get(which - 1);
                    settings.alertCounty = township.county;
                    settings.alertTownship = township.township;
                }

                // Animates the switches and dividers that updateLocationText shows or hides.
                TransitionManager.beginDelayedTransition(rootView);
                updateLocationText(settings);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setAdapter(arrayAdapter, listener);
        return builder.create();
    }

    /**
     * The track is split into an OFF half on the left and an ON half on the right, and both labels
     * are drawn every time.
     */
    private static class SwitchTrackDrawable extends Drawable {
        /**
         * Static and created only once, so every instance shares one Paint and one set of
         * measurements.
         */
        private static Paint paint;
        private static float onTextWidth;
        private static float offTextWidth;
        private static float textCenterOffset;
        private static float strokeWidth;

        public SwitchTrackDrawable(Context context) {
            // Only the first constructor call sets up the paint, using the metrics of its own
            // context; later calls ignore their context.
            if (paint != null) return;
            paint = new Paint();
            paint.setAntiAlias(true);
            strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1F, context.getResources().getDisplayMetrics());
            paint.setStrokeWidth(strokeWidth);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12F, context.getResources().getDisplayMetrics()));
            // ascent is negative, so this equals the text's height from ascent to descent, used
            // below to centre the baseline.
            textCenterOffset = -(paint.descent() + paint.ascent());
            onTextWidth = paint.measureText("ON");
            offTextWidth = paint.measureText("OFF");
        }

        @Override
        public void draw(Canvas canvas) {
            Rect vRect = getBounds();

            // vWidth is half the bounds, e.g. bounds 100x40 give vWidth 50 and vShortRadius 25.
            float vWidth = vRect.width() * 0.5f;
            float vHeight = vRect.height();

            RectF vRectF = new RectF(vRect.left, vRect.top, vRect.left+vWidth, vRect.bottom);
            float vShortRadius = vWidth * 0.5f;

            // alpha background
            paint.setColor(0x1affffff);
            paint.setStyle(Paint.Style.FILL);

            // With 100x40 bounds: the left half-oval covers x 0–25, the rect moved by 25 covers
            // 25–75, and the right half-oval of the oval at 50–100 covers 75–100, forming one
            // pill.
            canvas.drawArc(vRectF, 90, 180, true, paint);
            vRectF.offset(vShortRadius, 0);
            canvas.drawRect(vRectF, paint);
            vRectF.offset(vShortRadius, 0);
            canvas.drawArc(vRectF, 270, 180, true, paint);
            vRectF.offset(-vWidth, 0);

            paint.setColor(0xffffffff);
            paint.setStyle(Paint.Style.FILL);

            // Each label is centred in its half: OFF is nudged right by one stroke width, ON left
            // by two. The baseline is top + (textCenterOffset + height) / 2, e.g. ascent -11,
            // descent 3, height 40 give a baseline at 24.
            canvas.drawText("OFF", vRect.left + 0 + (vWidth - offTextWidth) * 0.5f + strokeWidth * 1, vRect.top + (textCenterOffset + vHeight) * 0.5f, paint);
            canvas.drawText("ON", vRect.left + vWidth + (vWidth - onTextWidth) * 0.5f - strokeWidth * 2, vRect.top + (vHeight + textCenterOffset) * 0.5f, paint);
        }

        /**
         * Changes the shared Paint, so every track drawn afterwards is affected, not just this
         * one.
         */
        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        /**
         * Always reports TRANSLUCENT because the track is painted with partly transparent fills.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
