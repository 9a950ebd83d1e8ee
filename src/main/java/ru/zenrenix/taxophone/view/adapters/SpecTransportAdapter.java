/*
 * Lists special transport items, each a crew type with availability and an optional start and
 * finish time. Taps on the time and remove controls are forwarded to a SpecTransportListener.
 * setItems copies the given items into the adapter's own list, and each bind reads that list by
 * position. Bind then runs a fixed sequence of binders for name, icon, status, time range, remove
 * button, divider and tap handling. Whether the time and remove controls are active depends on the
 * current order from SybeRaManager, read at bind time. Times are completed from the order draft
 * and the selected transport, and converted with the draft's time zone.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import crews.Crew;

import dates.DateFormatter;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import app.order.OrderManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportInfo;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportItem;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import app.sybera.SybeRaManager;

import utils.DateUtils;

public class SpecTransportAdapter extends BaseRecyclerAdapter<SpecTransportAdapter.SpecTransportHolder> {

    /**
     * Built once at class load from two labels: %1$s takes the start time and %2$s the finish
     * time, on two lines. For example, formatting with "10:00" and "12:00" gives the start label
     * with 10:00, a line break, then the finish label with 12:00.
     */
    private static final String timeRangeFormat;

    static {
        final Context context = TaxophoneApplication.instance();
        final String startTime = context.getString(R.string.sp_trans_time_group_start_time)   + " %1$s";
        final String endTime = context.getString(R.string.sp_trans_time_group_finish_time) + " %2$s";

        timeRangeFormat = startTime + "\n" + endTime;
    }

    /**
     * The adapter's own copy; later changes to a list passed to setItems are not seen here.
     */
    private final List<SpecialTransportItem> items = new ArrayList<>();
    private SpecTransportListener listener;

    @Override
    public void onBindViewHolder(@NonNull SpecTransportHolder holder, int position) {
        holder.bind(position);
    }

    @NonNull
    @Override
    public SpecTransportHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.list_item_spec_transport, parent, false);
        return new SpecTransportHolder(itemView);
    }

    public void setItems(List<SpecialTransportItem> items) {
        // Null and empty input both leave the list empty; otherwise the old items are replaced by
        // the new ones, in order.
        if (items == null || items.isEmpty()) {
            this.items.clear();
        } else {
            this.items.clear();
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setListener(SpecTransportListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Glide signature from the crew type's icon URL, so the cached icon changes when the URL does.
     * With no crew type or an empty URL, a random UUID is hashed and the key matches no earlier
     * one.
     */
    static class TechIconKey implements Key {

        private final int hash;

        TechIconKey(CrewType crewType) {
            String value;

            if (crewType == null || TextUtils.isEmpty(crewType.getIconUrl())) {
                value = UUID.randomUUID().toString();
            } else {
                value = crewType.getIconUrl();
            }

            hash = value.hashCode();
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            // The four hash bytes lead a 32-byte buffer that is digested whole, so only the hash
            // affects the disk cache key.
            messageDigest.update(ByteBuffer.allocate(32).putInt(hash).array());
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof TechIconKey && hash == ((TechIconKey) obj).hash;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    public class SpecTransportHolder extends RecyclerView.ViewHolder {

        private final ProgressBar loadWaitBar;
        private final ImageView icon;
        private final ImageView statusIcon;
        private final TextView statusText;
        private final ImageButton removeButton;
        private final TextView nameText;
        private final View divider;
        private final TextView timeStatusText;
        private final ImageView setTimeIcon;
        private final View timeStatusClickable;

        SpecTransportHolder(@NonNull View itemView) {
            super(itemView);

            // Every view is looked up once per holder and reused on each bind.
            loadWaitBar = itemView.findViewById(R.id.tech_icon_load_wait_bar);
            icon = itemView.findViewById(R.id.tech_icon);
            statusIcon = itemView.findViewById(R.id.tech_status_icon);
            statusText = itemView.findViewById(R.id.tech_status);
            removeButton = itemView.findViewById(R.id.remove_tech);
            nameText = itemView.findViewById(R.id.tech_name);
            divider = itemView.findViewById(R.id.divider);
            timeStatusText = itemView.findViewById(R.id.time_status);
            timeStatusClickable = itemView.findViewById(R.id.time_status_clickable);
            setTimeIcon = itemView.findViewById(R.id.set_time_icon);
        }

        /**
         * With no order draft the date is returned as is. Otherwise it is passed through
         * DateFormatter with the draft's time zone, and the resulting calendar's Date is returned.
         */
        private Date toLocalTime(Date date) {
            ActiveOrder orderDraft = OrderManager.getInstance().getOrderDraft();
            if (orderDraft != null) {
                TimeZone orderDraftTimeZone = orderDraft.getTimeZone();
                Calendar calendar = DateFormatter.getInstance().toCalendar(date, orderDraftTimeZone);
                return calendar.getTime();
            }

            return date;
        }

        private void onRemoveClicked(SpecialTransportInfo currentStoredTransportInfo,
                                     int position,
                                     View v) {
            // Acts only when a listener is set and the current order captured at bind time is
            // enabled. The item is looked up by the position captured at bind time, not the
            // holder's current position.
            if (listener != null && currentStoredTransportInfo != null &&
                    currentStoredTransportInfo.isEnabled()) {
                SpecialTransportItem item = items.get(position);
                listener.onRemoveClicked(item);
            }
        }
        
        private void onTimeClicked(SpecialTransportInfo currentStoredTransportInfo,
                                   Context context,
                                   SpecialTransportItem item,
                                   View _v) {
            // A disabled or missing current order ignores the tap entirely; the color flash runs
            // even with no listener.
            if (currentStoredTransportInfo != null && currentStoredTransportInfo.isEnabled()) {
                flashTimeColor(context);

                if (listener != null) {
                    listener.onTimeClicked(item);
                }
            }
        }

        private void setTimeColor(int color) {
            timeStatusText.setTextColor(color);
        }

        private void bindSetTimeIcon() {
            // Replaces whatever icon bindTimeStatus set on the same view, because bind calls this
            // afterwards.
            setTimeIcon.setImageDrawable(BitmapUtils.getTintedIcon(R.drawable.ic_options_more, R.color.accent));
        }
        
        private void bindName(CrewType crewType) {
            // An empty name leaves the view's previous text in place.
            if (!TextUtils.isEmpty(crewType.getName()))
                nameText.setText(crewType.getName());
        }

        private void bindStatus(SpecialTransportItem item) {
            final Drawable statusIconDrawable;
            final int statusStringId;

            // Available items show the available icon and text; unavailable ones use a separately
            // tinted icon and the unavailable text.
            if (item.available) {
                statusIconDrawable = BitmapUtils.getTintedIcon(R.drawable.ic_tech_available,
                                                            R.color.spec_tech_btn_default);
                statusStringId = R.string.special_transport_create_order_tech_available;
            } else {
                statusIconDrawable = BitmapUtils.getTintedIcon(R.drawable.ic_tech_unavailable,
                                                            R.color.enabled_heart_color);

                statusStringId = R.string.special_transport_create_order_tech_unavailable;
            }

            statusIcon.setImageDrawable(statusIconDrawable);
            statusText.setText(statusStringId);
        }

        private void bindIcon(Context context, CrewType crewType) {
            // Cleared first so no icon from an earlier item shows while the new one loads.
            icon.setImageDrawable(null);

            if (!TextUtils.isEmpty(crewType.getIconUrl())) {
                loadWaitBar.setVisibility(View.VISIBLE);

                // The listener hides the wait bar on success or failure, and a failed load shows
                // the crew type's default icon. Loading through the application context means the
                // request is not tied to an activity's lifecycle.
                Glide.with(context)
                        .asBitmap()
                        .signature(new TechIconKey(crewType))
                        .load(crewType.getIconUrl())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .error(Crew.getDefaultIcon(crewType))
                        .listener(createPhotoListener(loadWaitBar))
                        .into(icon);
            } else {
                loadWaitBar.setVisibility(View.GONE);
                // Clearing cancels any earlier load into this view, so a late result cannot
                // replace the default icon set next.
                Glide.with(context).clear(icon);
                icon.setImageDrawable(Crew.getDefaultIcon(crewType));
            }
        }

        private RequestListener<Bitmap> createPhotoListener(final ProgressBar loadWaitBar) {
            // Both callbacks return false, so Glide still delivers the bitmap or error drawable to
            // the view after the wait bar is hidden.
            return new RequestListener<Bitmap>() {

                @Override
                public boolean onLoadFailed(GlideException e,
                                 Object model,
                                 Target<Bitmap> target,
                                 boolean isFirstResource) {
                    loadWaitBar.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource,
                                 Object model,
                                 Target<Bitmap> target,
                                 DataSource dataSource,
                                 boolean isFirstResource) {
                    loadWaitBar.setVisibility(View.GONE);
                    return false;
                }
            };
        }

        private void bindRemoveButton(int position) {
            SpecialTransportInfo currentStoredTransportInfo = SybeRaManager
                                                                    .getInstance()
                                                                    .getCurrentOrder();

            int status = View.GONE;

            // The button shows only when a current order exists and is enabled. The click handler
            // captures this same order and position, so it acts on the state read at bind time,
            // not the state at click time.
            if (currentStoredTransportInfo != null && currentStoredTransportInfo.isEnabled()) {
                status = View.VISIBLE;
            }

            removeButton.setVisibility(status);
            removeButton.setOnClickListener(v -> {
                onRemoveClicked(currentStoredTransportInfo, position, v);
            });
        }
        
        private void bindTimeClick(SpecialTransportItem item, Context context) {
            final SpecialTransportInfo currentStoredTransportInfo = SybeRaManager
                                                                        .getInstance()
                                                                        .getCurrentOrder();
            
            // The order state is read once here and captured, so taps use the state from the last
            // bind.
            timeStatusClickable.setOnClickListener((v) -> {
                onTimeClicked(currentStoredTransportInfo, context, item, v);
            });
        }

        private void bindTimeStatus(SpecialTransportItem item) {
            final SpecialTransportInfo currentStoredTransportInfo = SybeRaManager.getInstance()
                                                                    .getCurrentOrder();
            
            // The time row is shown when there is no current order or when it is enabled. A
            // disabled order hides the icon and text, clears the text and stops.
            boolean needShowTimeStatus = currentStoredTransportInfo == null ||
                                            currentStoredTransportInfo.isEnabled();
            int timeStatusVisibility = View.GONE;
            
            if (needShowTimeStatus) {
                timeStatusVisibility = View.VISIBLE;
            } else {
                this.setTimeIcon.setVisibility(timeStatusVisibility);
                timeStatusText.setVisibility(timeStatusVisibility);
                timeStatusText.setText(null);

                return;
            }

            setTimeIcon.setVisibility(timeStatusVisibility);
            timeStatusText.setVisibility(timeStatusVisibility);

            setTimeIcon.setImageDrawable(
                    BitmapUtils.getArrowIcon(R.drawable.ic_arrow_default_v)
            );
            
            String timeStatus;

            final Date startTime = item.startTime;
            final Date finishTime = item.finishTime;
            
            // Four cases: both times give the full range, and neither gives the hint text. Only a
            // start takes the finish as order time plus the selected transport's offset hours.
            // Only a finish takes the order time as the start. For example, an order time of 14:00
            // with an offset of 3 gives a finish of 17:00.
            if (startTime != null && finishTime != null) {
                String startTimeStr = DateUtils.formatTime(toLocalTime(startTime));
                String finishTimeStr = DateUtils.formatTime(toLocalTime(finishTime));

                timeStatus = String.format(timeRangeFormat, startTimeStr, finishTimeStr);
            } else if (startTime == null && finishTime == null) {
                timeStatusText.setText(R.string.sp_trans_time_group_status_hint);

                return;
            } else {
                final ActiveOrder orderDraft = OrderManager.getInstance().getOrderDraft();
                final SpecialTransport selectedSpecialTransport = SybeRaManager.getInstance()
                                                                    .getSelectedItem();
                
                // Without a draft, a selected transport or an order date, the method returns and
                // the view keeps whatever text it had.
                if (orderDraft == null || selectedSpecialTransport == null) {
                    return;
                }

                final Date orderTime = orderDraft.getDate();
                if (orderTime == null) {
                    return;
                }
                
                if (startTime != null) {
                    Date extendedFinishTime;

                    // Missing finish time: order time shifted by the selected transport's offset
                    Calendar extendedFinishTimeCalendar = Calendar.getInstance();
                    extendedFinishTimeCalendar.setTime(orderTime);
                    // Adding to Calendar.HOUR shifts the time by whole hours, so an offset past
                    // midnight rolls into the next day.
                    extendedFinishTimeCalendar.add(Calendar.HOUR, selectedSpecialTransport.getOffsetHours());
                    extendedFinishTime = extendedFinishTimeCalendar.getTime();

                    String startTimeStr = DateUtils.formatTime(toLocalTime(startTime));
                    String finishTimeStr = DateUtils.formatTime(toLocalTime(extendedFinishTime));

                    timeStatus = String.format(timeRangeFormat, startTimeStr, finishTimeStr);
                } else if (finishTime != null) {
                    String startTimeStr = DateUtils.formatTime(toLocalTime(orderTime));
                    String finishTimeStr = DateUtils.formatTime(toLocalTime(finishTime));

                    timeStatus = String.format(timeRangeFormat, startTimeStr, finishTimeStr);
                }

                else {
                    return;
                }
            }

            timeStatusText.setText(timeStatus);
        }

        private void flashTimeColor(Context context) {
            int secondaryColor = ContextCompat.getColor(context,
                                                R.color.secondary_text_color);
            int primaryColor = ContextCompat.getColor(context,
                                                R.color.primary_text_color);
            timeStatusText.setTextColor(primaryColor);

            // The primary color lasts 100 ms and then reverts to the secondary color; the delayed
            // task runs on the view's UI thread.
            timeStatusText.postDelayed(() -> setTimeColor(secondaryColor), 100);
        }

        private void bindDivider(int position) {
            if (items != null && items.size() > 0) {
                int visibility;

                // Every row but the last shows the divider; the last is INVISIBLE, keeping its
                // space. An empty list leaves the divider untouched.
                if (position != items.size() - 1) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                divider.setVisibility(visibility);
            }
        }

        void bind(int position) {
            // A null item or crew type binds nothing, leaving the holder's views as they were.
            // Order matters here: bindSetTimeIcon must follow bindTimeStatus, or the arrow icon
            // would stay.
            SpecialTransportItem item = items.get(position);
            
            if (item != null) {
                Context context = TaxophoneApplication.instance();
                CrewType crewType = item.crewType;

                if (crewType != null) {
                    bindName(crewType);
                    bindIcon(context, crewType);
                    bindStatus(item);
                    bindTimeStatus(item);
                    bindRemoveButton(position);
                    bindDivider(position);
                    bindSetTimeIcon();

                    bindTimeClick(item, context);
                }
            }
        }
    }

    /**
     * Receives the tapped item; called only while the current order is enabled.
     */
    public interface SpecTransportListener {
        void onTimeClicked(SpecialTransportItem item);
        void onRemoveClicked(SpecialTransportItem item);
    }
}
