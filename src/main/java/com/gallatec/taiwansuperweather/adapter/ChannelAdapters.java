/*
 * Groups the channel list adapter and its row holder, which shows a channel's name, subscriber
 * count, profile and background images, and a subscribe toggle. A toggle updates the Channel
 * store, flips the button at once and starts a PushRegistrationTask. A single static field holds
 * that task for every holder and adapter, so a new toggle cancels the pending one, the task clears
 * the field when it reports status, and cancelLoad cancels and clears it. The adapter passes
 * permission results to the pending task through onPermissionsResult.
 */
package com.gallatec.taiwansuperweather.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gallatec.taiwansuperweather.ChannelActivity;
import com.gallatec.taiwansuperweather.R;
import com.gallatec.taiwansuperweather.app.Channel;
import com.gallatec.taiwansuperweather.app.GlobalVariable;
import app.images.BitmapLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ChannelAdapters {
    private static DecimalFormat countFormat = new DecimalFormat("###,###,###");

    /**
     * The latest registration task, shared by every holder; null when none is pending.
     */
    private static PushRegistrationTask subscribeTask = null;

    public static class ChannelAdapter extends RecyclerView.Adapter<ChannelViewHolder> {
        private Activity activity;
        private LayoutInflater inflater;
        private ArrayList<Channel> channels;

        public ChannelAdapter(Activity activity) {
            this.activity = activity;
            inflater = LayoutInflater.from(activity);
            channels = new ArrayList<>();
        }

        public void setChannels(ArrayList<Channel> channels) {
            this.channels.clear();
            if (channels != null) {
                this.channels.addAll(channels);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }

        @Override
        public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_channel, parent, false);
            return new ChannelViewHolder(activity, view);
        }

        public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Permission results that arrive while no task is pending are dropped.
            if (subscribeTask != null) {
                subscribeTask.handlePermissionResult(requestCode, permissions, grantResults);
            }
        }

        public void cancelLoad() {
            if (subscribeTask != null) {
                subscribeTask.cancel(true);
            }
            // Cleared even when no task existed, so the next toggle starts from an empty field.
            subscribeTask = null;
        }

        @Override
        public void onBindViewHolder(ChannelViewHolder holder, int position) {
            // Positions outside the current list are ignored.
            if (position >= 0 && position < channels.size()) {
                holder.bind(channels.get(position));
            }
        }
    }

    public static class ChannelViewHolder extends BaseViewHolder<Channel> {
        private Activity activity;
        private ImageView backgroundView, profileView;
        private TextView nameView, subscribeButton, subscriptionCountView;
        private int boundChannelId = -1;

        public ChannelViewHolder(Activity activity, View itemView) {
            super(itemView);

            this.activity = activity;

            backgroundView = (ImageView) itemView.findViewById(R.id.background);
            profileView = (ImageView) itemView.findViewById(R.id.profile);
            nameView = (TextView) itemView.findViewById(R.id.name);
            subscribeButton = (TextView) itemView.findViewById(R.id.subscription_button);
            subscriptionCountView = (TextView) itemView.findViewById(R.id.subscription_count);
            // Shadow blur of 20 dp converted to pixels and capped at 25 px. At density 1.0 it is
            // 20, and at 2.0 it would be 40, so it is clamped to 25.
            float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics());
            size = Math.min(size, 25);
            nameView.setShadowLayer(size, 0, 0, 0xff000000);
            subscribeButton.setShadowLayer(size, 0, 0, 0xff000000);
            subscriptionCountView.setShadowLayer(size, 0, 0, 0xff000000);
            TextView textView = (TextView) itemView.findViewById(R.id.subscription_label);
            textView.setShadowLayer(size, 0, 0, 0xff000000);
        }

        public void bind(final Channel channel) {
            // Button state is set before the id check, so rebinding the same channel still
            // refreshes it.
            if (channel.subscribed) {
                subscribeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_unsubscribe, 0, 0);
                subscribeButton.setText("取消訂閱");
            } else {
                subscribeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_subscribe, 0, 0);
                subscribeButton.setText("訂閱頻道");
            }
            if (boundChannelId == channel.channelId) {
                return;
            }

            boundChannelId = channel.channelId;
            nameView.setText(channel.name);
            subscriptionCountView.setText(channel.subscribeCount);

            final String profileUrl = channel.profilePic;
            // Each image view is tagged with its URL so a late load for a previous channel is
            // ignored. A null result falls back to the default author or channel image.
            profileView.setTag(R.id.image_url, profileUrl);
            GlobalVariable.bitmapLoader.loadIntoViewWithPrefix(profileView, profileUrl, "channel_profile", new BitmapLoader.BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    if (profileUrl.equals(profileView.getTag(R.id.image_url))) {
                        if (bitmap != null) {
                            profileView.setImageBitmap(bitmap);
                        } else {
                            profileView.setImageResource(R.drawable.img_author_default);
                        }
                    }
                }
            });

            final String imageUrl = channel.image;
            backgroundView.setTag(R.id.image_url, imageUrl);
            GlobalVariable.bitmapLoader.loadIntoViewWithPrefix(backgroundView, imageUrl, "channel_background", new BitmapLoader.BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    if (imageUrl.equals(backgroundView.getTag(R.id.image_url))) {
                        if (bitmap != null) {
                            backgroundView.setImageBitmap(bitmap);
                        } else {
                            backgroundView.setImageResource(R.drawable.img_channel_default);
                        }
                    }
                }
            });

            // The listeners keep the id and name of the channel bound at this point, because they
            // run after bind returns.
            final int channelId = channel.channelId;
            final String name = channel.name;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChannelActivity.start(activity, channelId);
                    activity.overridePendingTransition(R.anim.enter_in, R.anim.enter_out);
                }
            });

            subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Channel store is asked for the current state instead of using the value
                    // captured at bind time.
                    if (Channel.isSubscribed(channelId)) {
                        // unsubscribe
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                        // Unsubscribing needs confirmation; the negative button only closes the
                        // dialog.
                        builder.setTitle("取消訂閱");
                        builder.setMessage("您確定要取消訂閱" + name + "嗎？");
                        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The store changes first, then the button. Any pending task is
                                // cancelled before a new one replaces it in the shared field.
                                Channel.unsubscribe(channelId);
                                subscribeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_subscribe, 0, 0);
                                subscribeButton.setText("訂閱頻道");
                                if (subscribeTask != null) {
                                    subscribeTask.cancel(true);
                                }
                                subscribeTask = new PushRegistrationTask(activity, new StatusCallback() {
                                    @Override
                                    public void onStatus(boolean status) {
                                        // The shared field is cleared when this task reports,
                                        // whatever the status.
                                        subscribeTask = null;
                                    }
                                });
                                subscribeTask.execute();
                            }
                        });
                        builder.setNegativeButton("取消", null);
                        builder.show();
                    } else {
                        // Subscribing takes effect at once, without a dialog, in the same order as
                        // unsubscribing.
                        Channel.subscribe(channelId);
                        subscribeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_unsubscribe, 0, 0);
                        subscribeButton.setText("取消訂閱");
                        if (subscribeTask != null) {
                            subscribeTask.cancel(true);
                        }
                        subscribeTask = new PushRegistrationTask(activity, new StatusCallback() {
                            @Override
                            public void onStatus(boolean status) {
                                subscribeTask = null;
                            }
                        });
                        subscribeTask.execute();
                    }
                }
            });
        }
    }
}
