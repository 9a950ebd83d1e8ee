/*
 * Shows crew types as RecyclerView cards. Each card holds a name, a plain or HTML description (the
 * HTML one in a WebView), an optional Glide-loaded image, a tariff-kind icon and a price. Every
 * bind reads the singletons OrderManager, SybeRaManager, PaymentManager and CrewTypeManager to
 * decide highlighting, transparency, and whether the card shows a preliminary cost or a minimal
 * "from" cost. Binding the selected row records selectedPosition, and HTML rows also tag their
 * WebView with their position. WebView callbacks compare that tag with selectedPosition, so taps
 * and links in unselected rows select the row instead of acting. Click handling through
 * onItemClick, which tells single taps from double taps, is attached only to rows bound after
 * setListener.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import recycler.BaseRecyclerAdapter;

import app.payments.PaymentManager;

import app.sybera.SybeRaManager;

import java.util.List;

import app.order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ManagedCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import helpers.NumberFormatter;
import helpers.NumberUtils;
import screen.ScreenUtils;
import helpers.IntentHelper;

import crewtypes.CrewTypeManager;

import logging.ErrorLogger;

import address.Address2;

public class CrewTypeAdapter extends BaseRecyclerAdapter<CrewTypeAdapter.CrewTypeViewHolder> {

    /**
     * Computed once at class load from the screen width and passed to Glide as the target size.
     * Example: a 1080 px wide screen gives 432 x 216.
     */
    private static final int imageWidth = (int) (ScreenUtils.getScreenWidth() * 0.4);
    private static final int imageHeight = (int) (imageWidth * 0.5);

    private final Context context;
    /**
     * The list is held by reference. When it is null, getItemCount returns 0, so onBindViewHolder
     * is never asked for a row.
     */
    private List<CrewType> crewTypes;
    private OnItemSelectedListener itemSelectedListener;
    private OnItemClickListener listener;
    /**
     * The last row tapped and when, so a second tap on it within the double-tap timeout is told
     * apart as a double click.
     */
    private CrewType lastClickedItem;
    private long lastClickTime;
    /**
     * Only bindSelection writes this, when it binds the row matching CrewTypeManager's selected
     * crew type. It is not cleared, so after the selection moves it keeps the old position until
     * the new selected row is bound.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    /**
     * Chooses the WebView cache setup in bindHtmlDescription: true means app cache on with
     * LOAD_CACHE_ELSE_NETWORK, and false means cache off with LOAD_NO_CACHE.
     */
    private boolean appCacheEnabled = true;

    public CrewTypeAdapter(Context context) {
        this.context = context;
    }

    private boolean hasHtmlDescription(CrewType item) {
        return item != null && !TextUtils.isEmpty(item.getHtmlDescription());
    }

    @Override
    public void onBindViewHolder(CrewTypeViewHolder holder, int i) {

        holder.bind(crewTypes.get(i), i);
    }

    @Override
    public CrewTypeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_crew, viewGroup, false);

        return new CrewTypeViewHolder(v);
    }

    public void setCrewTypes(List<CrewType> crewTypes) {
        // Replaces the list and redraws every row; passing null leaves zero rows.
        this.crewTypes = crewTypes;
        notifyDataSetChanged();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    /**
     * Once set, row taps go to this listener by item instead of by position.
     */
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private void onItemClick(CrewType item) {
        // Items are matched by identity, not equals. Example, with a 300 ms timeout: tap A at 1000
        // gives a click, and tap A at 1200 gives a double click and clears lastClickedItem, so a
        // third tap at 1350 is a single click again. listener must be non-null; bind attaches this
        // only when it is.
        long now = SystemClock.uptimeMillis();
        if (item == lastClickedItem && now - lastClickTime <= ViewConfiguration.getDoubleTapTimeout()) {
            lastClickedItem = null;
            listener.onItemDoubleClick(item);
        } else {
            lastClickedItem = item;
            lastClickTime = now;
            listener.onItemClick(item);
        }
    }

    @Override
    public int getItemCount() {
        return crewTypes != null ? crewTypes.size() : 0;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public interface OnItemClickListener {
        void onItemClick(CrewType item);

        void onItemDoubleClick(CrewType item);
    }

    public class CrewTypeViewHolder extends RecyclerView.ViewHolder {

        private final TextView groupNameView;
        private final TextView costView;
        private final TextView finalCostView;
        private final ImageView groupImageView;
        private final ProgressBar loadProgress;
        private final TextView groupDescView;
        private final WebView htmlDescView;
        private final ImageView tariffIconView;
        private final View itemView;

        /**
         * Views are looked up once per holder and reused for every item bound to it.
         */
        public CrewTypeViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.groupNameView = itemView.findViewById(R.id.crew_group_name);
            this.costView = itemView.findViewById(R.id.crew_group_cost);
            this.finalCostView = itemView.findViewById(R.id.crew_group_final_cost);
            this.loadProgress = itemView.findViewById(R.id.image_load_wait_bar);
            this.groupImageView = itemView.findViewById(R.id.crew_group_image);
            this.groupDescView = itemView.findViewById(R.id.crew_group_desc);
            this.htmlDescView = itemView.findViewById(R.id.crew_group_html_desc);
            this.tariffIconView = itemView.findViewById(R.id.inc_image_view);
        }

        private void setupTouchListener(CrewType item) {
            // The pass-through touch listener is attached only to rows with an HTML description.
            if (CrewTypeAdapter.this.hasHtmlDescription(item)) {
                CrewTypeViewHolder holder = this;
                htmlDescView.setOnTouchListener((view, motionEvent) -> holder.onTouchPassThrough(view, motionEvent));
            }
        }

        private boolean canShowCost() {

            OrderManager orderManager = OrderManager.getInstance();
            ActiveOrder draftOrder = orderManager.getOrderDraft();

            Address2 destinationAddress = orderManager.getDestinationAddress();
            Address2 orderArrivalAddress = draftOrder.getArrivalAddress();

            final boolean isOrderEnabled = OrderManager.getInstance().isOrderEnabled();
            final boolean isDepartureAddressEmpty = destinationAddress == null || destinationAddress.isEmpty();

            final boolean isArrivalAddressEmpty = isOrderEnabled && (orderArrivalAddress == null || orderArrivalAddress.isEmpty());

            final boolean isBundleEnabled = SybeRaManager.getInstance().isActive();

            return orderManager.isTripFinished() && !isBundleEnabled &&
                    !isDepartureAddressEmpty && !isArrivalAddressEmpty &&
                    !orderManager.isOrderBlocked();
        }

        private WebViewClient createWebViewClient() {
            return new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // When the selected row's HTML finishes loading, the selection listener is
                    // notified again with that position.
                    if (itemSelectedListener != null && getBoundPosition() == selectedPosition) {
                        itemSelectedListener.onItemSelected(selectedPosition);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    int position = getBoundPosition();
                    // A link tapped in an untagged or unselected row performs a click on the row
                    // and blocks navigation, so the first tap selects the card rather than opening
                    // the link.
                    if (position == RecyclerView.NO_POSITION || position != selectedPosition) {
                        itemView.performClick();
                        return true;
                    }

                    // An empty URL returns false, which lets the WebView handle it itself.
                    if (url == null || url.isEmpty()) {
                        return false;
                    }
                    ErrorLogger errorLogger = ErrorLogger.getInstance();
                    // Known schemes are sent to IntentHelper by prefix. Any other URL is still
                    // consumed by returning true, so the WebView never navigates away from the
                    // description.
                    if (url.startsWith("tel:")) {
                        IntentHelper.dial(context, url);
                    } else if (url.startsWith("mailto")) {
                        IntentHelper.sendMail(context, url);
                    } else if (url.startsWith("callto:")) {
                        IntentHelper.callTo(context, url, errorLogger);
                    } else if (url.startsWith("intent") || url.startsWith("market")) {
                        IntentHelper.openMarket(context, url, errorLogger);
                    } else if (url.startsWith("http")) {
                        IntentHelper.openUrl(context, url, errorLogger);
                    }
                    return true;
                }
            };
        }

        private void bindHtmlDescription(CrewType item) {
            // Settings are applied again on every bind, because the holder's WebView is reused
            // across items.
            htmlDescView.getSettings().setJavaScriptEnabled(true);
            htmlDescView.getSettings().setDomStorageEnabled(true);

            htmlDescView.getSettings().setBuiltInZoomControls(true);
            htmlDescView.getSettings().setDisplayZoomControls(false);
            htmlDescView.getSettings().setUseWideViewPort(true);
            if (appCacheEnabled) {
                htmlDescView.getSettings().setAppCacheEnabled(true);
                htmlDescView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            } else {
                htmlDescView.getSettings().setAppCacheEnabled(false);
                htmlDescView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            }
            // A scale of 0 leaves the initial zoom to the WebView default.
            htmlDescView.setInitialScale(0);
            htmlDescView.setWebChromeClient(new WebChromeClient());
            htmlDescView.setWebViewClient(createWebViewClient());

            // A null item is wrapped as empty content; the HTML is loaded with no base URL.
            String html = NumberFormatter.wrapHtml(item != null ? item.getHtmlDescription() : "");

            htmlDescView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

            // Long clicks are consumed and disabled, and haptic feedback is turned off, so a long
            // press on the description does nothing.
            htmlDescView.setOnLongClickListener(view -> consumeLongClick(view));

            htmlDescView.setLongClickable(false);
            htmlDescView.setHapticFeedbackEnabled(false);
        }

        private boolean onTouchPassThrough(View v, MotionEvent event) {
            // For unselected rows the same event is also fed to the row's onTouchEvent, so
            // touching the description can select the card. Returning false still lets the WebView
            // handle the event.
            if (getBoundPosition() != selectedPosition) {
                itemView.onTouchEvent(event);
            }
            return false;
        }

        private static boolean consumeLongClick(View view) {
            return true;
        }

        private int getBoundPosition() {
            // The tag is set in bindSelection only for items with an HTML description; without a
            // tag the result is NO_POSITION.
            Object tag = htmlDescView.getTag();
            return tag != null ?
                    NumberUtils.parseInt(tag.toString()) :
                    RecyclerView.NO_POSITION;
        }

        private void bindSelection(CrewType item, int position) {
            CrewType selectedItem = CrewTypeManager.getInstance().getSelectedCrewType();
            // Selection here uses equals, while bindAlpha compares id and name separately.
            if (item.equals(selectedItem)) {
                itemView.setBackgroundResource(R.drawable.super_group_background_selected);
                selectedPosition = position;
            } else {
                itemView.setBackgroundResource(R.drawable.super_group_background);
            }

            if (CrewTypeAdapter.this.hasHtmlDescription(item)) {
                // Stores this row's position for the WebView callbacks, which compare it with
                // selectedPosition.
                htmlDescView.setTag(position);
            }
        }

        private void setConstraintBelow(int belowId, int aboveId) {
            // Copies the current constraints, attaches the top of aboveId to the bottom of
            // belowId, and applies them back. The method does nothing when the root is not a
            // ConstraintLayout.
            if (itemView instanceof ConstraintLayout) {
                ConstraintLayout constraintLayout = (ConstraintLayout) itemView;
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(constraintLayout);
                constraintSet.connect(aboveId, ConstraintSet.TOP, belowId, ConstraintSet.BOTTOM);
                constraintSet.applyTo(constraintLayout);
            }
        }

        private void bindImage(CrewType item) {
            if (item == null) {
                return;
            }
            // getImageUrl() must not be null. An empty URL hides the image and the spinner and
            // moves the description up under the tariff icon.
            if (item.getImageUrl().isEmpty()) {
                groupImageView.setImageDrawable(null);
                groupImageView.setVisibility(View.GONE);
                loadProgress.setVisibility(View.GONE);
                setConstraintBelow(R.id.inc_image_view, CrewTypeAdapter.this.hasHtmlDescription(item) ?
                        R.id.crew_group_html_desc : R.id.crew_group_desc);
            } else {
                // INVISIBLE keeps the image's space while the spinner shows. On success the
                // description goes below the image; on failure the layout falls back to the
                // no-image case. DiskCacheStrategy.NONE keeps loaded images off the disk cache.
                groupImageView.setVisibility(View.INVISIBLE);

                loadProgress.setVisibility(View.VISIBLE);
                Glide.with(context)
                        .load(item.getImageUrl())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .override(imageWidth, imageHeight)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                loadProgress.setVisibility(View.GONE);
                                groupImageView.setVisibility(View.VISIBLE);

                                setConstraintBelow(R.id.crew_group_image, CrewTypeAdapter.this.hasHtmlDescription(item) ?
                                        R.id.crew_group_html_desc : R.id.crew_group_desc);
                                // Returning false lets Glide go on and put the drawable into
                                // groupImageView.
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                loadProgress.setVisibility(View.GONE);
                                groupImageView.setVisibility(View.GONE);

                                setConstraintBelow(R.id.inc_image_view, CrewTypeAdapter.this.hasHtmlDescription(item) ?
                                        R.id.crew_group_html_desc : R.id.crew_group_desc);
                                return false;
                            }
                        })
                        .into(groupImageView);
            }
        }

        private void bindFinalCost(CrewType item) {
            // Reached only from bindPrice, so canShowCost() was already true on entry. Each of the
            // first two branches empties and hides the final cost.
            if ((SybeRaManager.getInstance().isActive() || item.isUnavailable()) && canShowCost()) {
                finalCostView.setText(null);
                finalCostView.setVisibility(View.GONE);
            } else if (SybeRaManager.getInstance().isActive() && canShowCost()) {
                finalCostView.setText(null);
                finalCostView.setVisibility(View.GONE);
            } else {

                OrderPreliminaryInfo prelInfo = OrderManager.getInstance().getPreliminaryInfo();
                // Without preliminary info, or with ordering disabled, the text is cleared but
                // visibility is left as it was.
                if (prelInfo == null || !canShowCost() || !OrderManager.getInstance().isOrderEnabled()) {
                    finalCostView.setText(null);
                    return;
                }

                if (item instanceof ManagedCrewType) {
                    item.setOrderCreated(OrderManager.getInstance().isOrderCreatedNow());
                }

                // getCostFor must return a non-null cost for this item.
                OrderPreliminaryInfo.Cost cost = prelInfo.getCostFor(item);

                // Estimated prices get a "~" prefix. Example: a non-fixed cost of 350.0 gives "~"
                // plus the formatted 350.0, while a fixed cost or a cost of 0.0 gets no prefix.
                String prefix = !item.isFixedCost() && cost.getCost() > 0.0 ? "~" : "";

                if (OrderManager.getInstance().isCustomPaymentEnabled()) {
                    String customTenderTitle = PaymentManager.getInstance().formatAmount(cost.getCost());
                    finalCostView.setText(String.format("%1$s%2$s", prefix, customTenderTitle));
                } else {
                    // When the tips limit changes the cost and tips are on, the full cost is
                    // struck through at half transparency and the limited cost shows beside it.
                    // Example: 500.0 capped to 450.0 shows a struck "~500" and "~450".
                    double costWithLimit = PaymentManager.getInstance().applyTipsLimit(cost.getCost());

                    if (costWithLimit != cost.getCost() && PaymentManager.getInstance().hasTips()) {
                        String costWithTips = PaymentManager.getInstance().formatCurrency(cost.getCost());
                        finalCostView.setText(String.format("%1$s%2$s", prefix, costWithTips));
                        finalCostView.setVisibility(View.VISIBLE);
                        finalCostView.setPaintFlags(finalCostView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        finalCostView.setAlpha(0.5f);

                        String costStr = PaymentManager.getInstance().formatCurrency(costWithLimit);
                        costView.setText(String.format("%1$s%2$s", prefix, costStr));
                        costView.setVisibility(View.VISIBLE);
                    } else {
                        String costStr = PaymentManager.getInstance().formatCurrency(cost.getCost());
                        finalCostView.setText(String.format("%1$s%2$s", prefix, costStr));
                        finalCostView.setVisibility(View.VISIBLE);
                        finalCostView.setPaintFlags(finalCostView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

                        costView.setText(null);
                        costView.setVisibility(View.GONE);
                        // Copies the name view's alpha, which bindAlpha set earlier in bind.
                        finalCostView.setAlpha(groupNameView.getAlpha());
                    }
                }

                //Меняем цвет стоимости в зависимости от вида тарифа

                boolean isTariffRaised = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
                boolean isTariffReduced = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;

                int color = (isTariffRaised || isTariffReduced) ? R.color.accent : R.color.primary_text_color;

                Context context = TaxophoneApplication.instance();
                // Only costView takes the tariff color here; finalCostView keeps whatever color it
                // already has.
                costView.setTextColor(ContextCompat.getColor(context, color));
            }
        }

        private void bindDescription(CrewType item) {
            if (CrewTypeAdapter.this.hasHtmlDescription(item)) {

                bindHtmlDescription(item);

                groupNameView.setText(item.getName());
                htmlDescView.setVisibility(View.VISIBLE);
                groupDescView.setVisibility(View.GONE);
            } else {
                groupNameView.setText(item.getName());
                groupDescView.setText(item.getDescription());
                htmlDescView.setVisibility(View.GONE);
                groupDescView.setVisibility(View.VISIBLE);
            }
        }

        private void bindTariffIcon(CrewType item) {
            OrderPreliminaryInfo prelInfo = OrderManager.getInstance().getPreliminaryInfo();

            // Without preliminary info the icon is hidden. Otherwise INCREASED and REDUCED get
            // their own icons, and any other kind clears and hides the view.
            if (prelInfo == null) {
                tariffIconView.setVisibility(View.GONE);
                return;
            }

            OrderPreliminaryInfo.Cost cost = prelInfo.getCostFor(item);

            boolean isTariffRaised = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
            boolean isTariffReduced = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;

            int tariffIconRes;

            if (isTariffRaised) {
                tariffIconRes = R.drawable.icon_tariff_increased;
            } else if (isTariffReduced) {
                tariffIconRes = R.drawable.icon_tariff_decreased;
            } else {
                tariffIconView.setImageDrawable(null);
                tariffIconView.setVisibility(View.GONE);
                return;
            }

            Drawable tariffIcon = BitmapUtils.getDrawable(tariffIconRes);
            tariffIconView.setImageDrawable(tariffIcon);
            tariffIconView.setVisibility(View.VISIBLE);
        }

        private void bindMinimalCost(CrewType item) {
            // Resets the held-over state first: costView hidden and strike-through removed, since
            // the holder may have shown a tipped cost before.
            costView.setText(null);
            costView.setVisibility(View.GONE);

            finalCostView.setPaintFlags(finalCostView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

            // Unavailable or disabled items only have their text cleared; visibility is left as it
            // was.
            if (item != null && item.isUnavailable()) {
                finalCostView.setText(null);
                return;
            }

            if (item != null && item.isDisabled()) {
                finalCostView.setText(null);
                return;
            }

            // With a created order and a finished trip, a positive preliminary cost for this item
            // hides the minimal cost.
            if (OrderManager.getInstance().getCreatedOrder() != null) {
                OrderPreliminaryInfo prelInfo = OrderManager.getInstance().getPreliminaryInfo();
                if (prelInfo != null && prelInfo.getCostFor(item).getCost() > 0.0 && OrderManager.getInstance().isTripFinished()) {
                    finalCostView.setText(null);
                    finalCostView.setVisibility(View.GONE);
                    return;
                }
            }

            Address2 orderArrivalAddress = OrderManager.getInstance().getOrderDraft().getArrivalAddress();
            // When SybeRaManager is active or the draft has an arrival address, and cost could be
            // shown, the minimal cost is hidden.
            if ((SybeRaManager.getInstance().isActive() || orderArrivalAddress != null) && canShowCost()) {
                finalCostView.setText(null);
                finalCostView.setVisibility(View.GONE);
            } else {
                PaymentManager paymentManager = PaymentManager.getInstance();

                // With custom payment the "from" text is set even for a minimal cost of 0, and
                // visibility is left as it was. Otherwise only a positive minimal cost is shown;
                // example: 200.0 fills the "from" format with the formatted 200.0.
                if (OrderManager.getInstance().isCustomPaymentEnabled()) {
                    if (item != null) {
                        String customTenderTitle = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from), PaymentManager.getInstance().formatAmount(item.getMinimalCost()));
                        finalCostView.setText(customTenderTitle);
                    }
                } else {
                    if (item != null && item.getMinimalCost() > 0.0) {
                        String costStr = paymentManager.formatCurrency(item.getMinimalCost());
                        costStr = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from), costStr);
                        finalCostView.setText(costStr);
                        finalCostView.setVisibility(View.VISIBLE);
                    } else {
                        finalCostView.setText(null);
                        finalCostView.setVisibility(View.GONE);
                    }
                }

                OrderPreliminaryInfo minimalPrelInfo = OrderManager.getInstance().getPreliminaryInfo();
                OrderPreliminaryInfo.Cost cost = minimalPrelInfo != null ? minimalPrelInfo.getCostFor(item) : null;

                boolean isTariffRaised = cost != null && cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
                boolean isTariffReduced = cost != null && cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;

                // Increased or reduced tariffs get the accent color; everything else, including a
                // missing cost, gets the primary text color.
                int color = (isTariffRaised || isTariffReduced) ? R.color.accent : R.color.primary_text_color;

                Context context = TaxophoneApplication.instance();
                finalCostView.setTextColor(ContextCompat.getColor(context, color));
            }
        }

        private void bindPrice(CrewType item) {
            // Disabled or hidden items, or any item when canShowCost() is false, get the minimal
            // cost; the rest get the final cost.
            if (!canShowCost() || item.isDisabled() || item.isHidden()) {
                bindMinimalCost(item);
            } else {
                bindFinalCost(item);
            }
        }

        private void limitDescriptionLines() {
            ViewTreeObserver vto = groupDescView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so it runs only on the next layout pass
                    // after this bind.
                    groupDescView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int linesCount = 200;
                    // Caps the text at 200 lines. Example: if the 200th line ends at character
                    // 9000, the first 8800 characters are kept and "..." is added. Shorter text
                    // has its line count fixed to its current count.
                    if (groupDescView.getLineCount() > linesCount) {
                        int lastLineEndIndex = groupDescView.getLayout().getLineEnd(linesCount - 1);
                        String textWithLinesLimit = groupDescView.getText()
                                .subSequence(0, lastLineEndIndex - 200) + "...";
                        groupDescView.setText(textWithLinesLimit);
                        groupDescView.setLines(linesCount);
                    } else {
                        groupDescView.setLines(groupDescView.getLineCount());
                    }
                }
            });
        }

        private void bindAlpha(CrewType item) {
            float alpha = 0.5f;
            CrewType selectedItem = CrewTypeManager.getInstance().getSelectedCrewType();

            // Full opacity only when the selected crew type has the same id and name; every other
            // row is drawn at half transparency.
            if (selectedItem != null && item != null && selectedItem.getId().equals(item.getId()) && selectedItem.getName().equals(item.getName())) {
                alpha = 1;
            }
            groupNameView.setAlpha(alpha);
            finalCostView.setAlpha(alpha);
            groupImageView.setAlpha(alpha);
            groupDescView.setAlpha(alpha);
            costView.setAlpha(alpha);
            tariffIconView.setAlpha(alpha);
        }

        void bind(CrewType item, int position) {

            if (item == null) {
                return;
            }
            // The order matters. bindSelection sets the position tag that the WebView callbacks
            // read, and bindAlpha must come before bindPrice because bindFinalCost copies the name
            // view's alpha.
            bindDescription(item);
            bindSelection(item, position);
            bindImage(item);

            setupItemView(itemView, position);
            // Click handling through onItemClick is attached only if setListener was called before
            // this bind.
            if (listener != null) {
                itemView.setOnClickListener(v -> onItemClick(item));
            }

            limitDescriptionLines();

            bindAlpha(item);
            bindPrice(item);
            bindTariffIcon(item);

            setupTouchListener(item);
        }
    }
}
