/*
 * Displays a RecyclerView list of crew types, each row showing a name, an image, a tariff-change
 * icon and a price, with the selected row highlighted. Rendering reads shared singleton state:
 * CrewTypeManager for the current selection and for super/sub group links, OrderManager for the
 * order mode and preliminary cost info, PaymentManager for amount formatting and tips limits, and
 * AuthProvider for login status. Each bind sets the name, image, tariff icon, price, border and
 * opacity in that order. Binding can also change CrewTypeManager's selection when the selected
 * type is not in the list. Clicks are tracked in the adapter's own selection field and reported to
 * a listener as select or unselect.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;

import app.payments.PaymentManager;

import crewtypes.CrewTypeManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ManagedCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import app.order.OrderManager;

import auth.AuthProvider;

import address.Address2;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are bound from the crewTypes list set through setCrewTypes, and row clicks are forwarded to
 * an optional CrewTypeClickListener.
 */
public class CrewTypeAdapter2 extends BaseRecyclerAdapter<CrewTypeAdapter2.CrewTypeViewHolder> {

    /**
     * Receives a callback after each click that changes the adapter-local selection, with the
     * clicked crew type as the argument.
     */
    public interface CrewTypeClickListener {
        void onCrewTypeSelected(CrewType crewType);
        void onCrewTypeUnselected(CrewType crewType);
    }

    /**
     * Loaded once, when the class is initialised, from the application's string resources. It is
     * passed to String.format with a single formatted amount to build the "from" price text.
     */
    private final static String availableCostFormat = TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from);

    /**
     * Built once in the constructor and shared by the border of every selected row. It is null
     * when the resource cannot be loaded, and selected rows then get the unselected background.
     */
    private final LayerDrawable selectionBackground;

    private CrewTypeClickListener listener;
    /**
     * Adapter-local selection, used only by click handling to choose between select and unselect.
     * Row highlighting instead follows CrewTypeManager's selection.
     */
    private CrewType selectedCrewType;
    /**
     * The reference passed to setCrewTypes is stored as-is and may be null. getItemCount and
     * getFirstCrewType handle a null list.
     */
    private List<CrewType> crewTypes = new ArrayList<>();

    public CrewTypeAdapter2() {
        selectionBackground = createSelectionBackground();
    }

    /**
     * Clears only the adapter-local click state. It does not redraw rows or touch CrewTypeManager,
     * so the next click on any row is treated as a selection.
     */
    public void resetSelection() {
        this.selectedCrewType = null;
    }

    public class CrewTypeViewHolder extends RecyclerView.ViewHolder {

        private final ImageView crewImage;
        private final ImageView tariffIcon;
        private final TextView typeName;
        private final TextView minPrice;
        private final View borderView;
        private final TextView priceWithDiscount;
        private final TextView superTypeName;

        public CrewTypeViewHolder(View itemView) {
            super(itemView);
            ConstraintLayout itemContainer = itemView.findViewById(R.id.root);
            crewImage = itemView.findViewById(R.id.crew_image);
            tariffIcon = itemView.findViewById(R.id.inc_image_view);
            typeName = itemView.findViewById(R.id.type_name);
            minPrice = itemView.findViewById(R.id.min_price);
            borderView = itemView.findViewById(R.id.border_view);
            priceWithDiscount = itemView.findViewById(R.id.price_with_discount);
            superTypeName = itemView.findViewById(R.id.super_type_name);
            itemContainer.setOnClickListener(this::onItemClick);
        }

        /**
         * Returns null for a null or empty list. isSelected uses this entry as the fallback
         * selection.
         */
        @Nullable
        private CrewType getFirstCrewType() {
            if (crewTypes == null || crewTypes.isEmpty()) {
                return null;
            }

            return crewTypes.get(0);
        }

        /**
         * Maps CrewTypeManager's selection to its super type, so bind can tell whether a
         * super-group row owns the current selection. Returns null when nothing is selected.
         */
        private CrewType getSelectedCrewType() {
            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
            if (crewType != null) {
                return CrewTypeManager.getInstance().getSuperCrewType(crewType);
            }
            return null;
        }

        /**
         * The discount text set in bindPrice holds the cost before the tips limit, so it is drawn
         * struck through. The flag is OR-ed in, so calling this on every bind has no further
         * effect.
         */
        private void strikeThroughPrice() {
            priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        /**
         * Has a side effect: if CrewTypeManager's selection, or its super type for a group member,
         * is not in the list, the selection is replaced with the first list entry. With the timer
         * enabled, a row is selected only when its id equals the selected id. Otherwise a row
         * matches when it has the same name as the selection's super type, or, when there is no
         * super type, when it equals the selection. For example, a selected member whose super
         * type is named "Comfort" highlights the "Comfort" row.
         */
        private boolean isSelected(@NonNull CrewType boundCrewType) {
            CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();

            if (!isInCrewTypeList(selectedCrewType)) {
                CrewType firstCrewType = getFirstCrewType();
                if (firstCrewType != null) {
                    CrewTypeManager.getInstance().setSelectedCrewType(firstCrewType);
                    selectedCrewType = firstCrewType;
                }
            }

            if (OrderManager.getInstance().isTimerEnabled()) {
                if (selectedCrewType == null || !boundCrewType.getId().equals(selectedCrewType.getId())) {
                    return false;
                }
            } else {
                // A null selection passes straight to getSuperCrewType. The result of that call
                // decides which of the two tests below applies.
                CrewType superCrewType = CrewTypeManager.getInstance().getSuperCrewType(selectedCrewType);

                if ((superCrewType == null || !boundCrewType.getName().equals(superCrewType.getName()))
                        && (superCrewType != null || selectedCrewType == null || !selectedCrewType.equals(boundCrewType))) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Toggles the clicked row. Clicking the already selected id again unselects it when the
         * type is deselectable or optional. Clicking a different type selects it. A super group is
         * reselected and reported again even when it is already selected. Clicking the same plain
         * type again does nothing.
         */
        private void onItemClick(View view) {
            int position = getAdapterPosition();

            // getAdapterPosition returns -1 when the holder has no current position, and the list
            // may have been replaced since the holder was bound, so both bounds are checked before
            // indexing.
            if (position < 0 || position >= crewTypes.size()) {
                return;
            }

            CrewType crewType = crewTypes.get(position);

            if (selectedCrewType != null
                    && selectedCrewType.getId().equals(crewType.getId())
                    && (crewType.isDeselectable() || crewType.isOptional())) {
                if (listener != null) {
                    listener.onCrewTypeUnselected(crewType);
                    selectedCrewType = null;
                }
            } else if (selectedCrewType == null || !selectedCrewType.equals(crewType) || crewType.isSuperGroup()) {
                selectedCrewType = crewType;
                if (listener != null) {
                    listener.onCrewTypeSelected(crewType);
                }
            }
        }

        /**
         * Group members count as in the list when their super type is. The recursion climbs super
         * types until it reaches a non-member, or a null super type, which counts as absent.
         * Membership uses equals through List.contains.
         */
        private boolean isInCrewTypeList(CrewType crewType) {
            if (crewType == null) {
                return false;
            }

            if (crewType.isGroupMember()) {
                return isInCrewTypeList(CrewTypeManager.getInstance().getSuperCrewType(crewType));
            }

            return crewTypes != null && crewTypes.contains(crewType);
        }

        /**
         * In an extended order, only NORMAL group types can show a tariff mark. For other types,
         * the result comes from the tariff kind of the cost in the preliminary info, and it is
         * false when there is no info.
         */
        private boolean isReducedTariff(CrewType crewType) {
            if (OrderManager.getInstance().isExtendedOrder() && crewType.getGroupProperties() != CrewType.CrewGroupProperties.NORMAL) {
                return false;
            }

            if (crewType == null) {
                return false;
            }

            OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
            if (info == null) {
                return false;
            }

            return info.getCostFor(crewType).getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
        }

        /**
         * Follows the same rules as isReducedTariff but tests for the INCREASED kind. bind and
         * bindPrice use the pair to choose the icon and the price colour.
         */
        private boolean isIncreasedTariff(CrewType crewType) {
            if (OrderManager.getInstance().isExtendedOrder() && crewType.getGroupProperties() != CrewType.CrewGroupProperties.NORMAL) {
                return false;
            }

            if (crewType == null) {
                return false;
            }

            OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
            if (info == null) {
                return false;
            }

            return info.getCostFor(crewType).getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
        }

        /**
         * A null or empty text hides the view with INVISIBLE rather than GONE, so the row layout
         * keeps its space.
         */
        private void setDiscountText(String text) {
            if (text != null && !text.isEmpty()) {
                priceWithDiscount.setText(text);
                priceWithDiscount.setVisibility(View.VISIBLE);
            } else {
                priceWithDiscount.setText(null);
                priceWithDiscount.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Selected rows are fully opaque and all others are at half opacity. Because this calls
         * isSelected, it may also reset CrewTypeManager's selection.
         */
        private void updateAlpha(CrewType crewType) {
            float alpha = 0.5f;
            if (isSelected(crewType)) {
                alpha = 1f;
            }

            crewImage.setAlpha(alpha);
            tariffIcon.setAlpha(alpha);
            typeName.setAlpha(alpha);
            minPrice.setAlpha(alpha);
            borderView.setAlpha(alpha);
        }

        /**
         * Picks one of several price displays. It shows nothing for a null type, an id of -100 or
         * a hidden price. It shows the super group's name in an extended order. It shows a "from"
         * price while the trip is unfinished, info is missing or the order is blocked. Otherwise
         * it shows the exact preliminary cost, possibly with a struck-through pre-limit cost.
         * Branches that return early leave the text colour unchanged.
         */
        private void bindPrice(@Nullable CrewType crewType) {
            if (crewType != null) {
                // Hidden by default. It is shown only for a super group in an extended order while
                // a selection exists, and that branch returns without touching the price texts.
                superTypeName.setVisibility(View.GONE);
                if (OrderManager.getInstance().isExtendedOrder()) {
                    if (CrewTypeManager.getInstance().getSelectedCrewType() != null && crewType.isSuperGroup()) {
                        superTypeName.setVisibility(View.VISIBLE);
                        superTypeName.setText(crewType.getName());
                        return;
                    } else if (crewType.getGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP
                            && shouldShowMinCost(crewType)) {
                        this.minPrice.setText(null);
                        setDiscountText(null);
                        return;
                    }
                }

                OrderManager orderManager = OrderManager.getInstance();

                // Rows with this id, like rows with a hidden price below, show no price and no
                // discount.
                if (crewType.getId().intValue() == -100) {
                    this.minPrice.setText(null);
                    setDiscountText(null);
                    return;
                }

                if (crewType.isPriceHidden()) {
                    this.minPrice.setText(null);
                    setDiscountText(null);
                    return;
                }

                PaymentManager paymentManager = PaymentManager.getInstance();

                OrderPreliminaryInfo preliminaryInfo = orderManager.getPreliminaryInfo();
                // Falls back to the "from" price from getPreliminaryCost. In custom payment mode
                // it shows the plain amount; otherwise it wraps the currency amount in the "from"
                // format. A cost of 0 leaves the price blank, and the discount text is always
                // cleared here.
                if (preliminaryInfo == null || !orderManager.isTripFinished() || orderManager.isOrderBlocked()) {
                    if (getPreliminaryCost(crewType) > 0) {
                        String minPriceText;
                        if (OrderManager.getInstance().isCustomPaymentEnabled()) {
                            minPriceText = PaymentManager.getInstance().formatAmount(getPreliminaryCost(crewType));
                            this.minPrice.setText(minPriceText);
                        } else {
                            minPriceText = String.format(availableCostFormat, paymentManager.formatCurrency(getPreliminaryCost(crewType)));
                            this.minPrice.setText(minPriceText);
                        }
                    } else {
                        this.minPrice.setText(null);
                    }
                    setDiscountText(null);
                    return;
                }

                // Only ManagedCrewType instances are given this flag, and it is set before their
                // cost is read from the preliminary info below.
                if (crewType instanceof ManagedCrewType) {
                    crewType.setOrderCreatedNow(orderManager.isOrderCreatedNow());
                }

                OrderPreliminaryInfo.Cost preliminaryCost = preliminaryInfo.getCostFor(crewType);
                String cost;
                // Exact cost path. A "~" prefix is added unless the type has a fixed cost or the
                // cost is not positive. For example, a non-fixed cost of 350 shows "~" followed by
                // the formatted 350. The custom payment branch does not reset the discount text.
                if (shouldShowMinCost(crewType)) {
                    if (OrderManager.getInstance().isCustomPaymentEnabled()) {
                        String currentCost = PaymentManager.getInstance().formatAmount(preliminaryCost.getCost());
                        String symbol = crewType.isFixedCost() || !(preliminaryCost.getCost() > 0) ? "" : "~";

                        cost = String.format("%1$s%2$s", symbol, currentCost);
                        this.minPrice.setText(cost);
                    } else {
                        // When applying the tips limit changes the cost and tips exist, the
                        // limited cost becomes the main price and the original cost goes into the
                        // struck-through discount text. For example, if 500 is limited to 450, the
                        // main price reads "~450" and the discount reads "~500", both
                        // currency-formatted.
                        double limitedCost = PaymentManager.getInstance().applyTipsLimit(preliminaryCost.getCost());
                        if (limitedCost == preliminaryCost.getCost()
                                || !PaymentManager.getInstance().hasTips()) {
                            cost = paymentManager.formatCurrency(preliminaryCost.getCost());
                            String symbol = crewType.isFixedCost() || !(preliminaryCost.getCost() > 0) ? "" : "~";

                            this.minPrice.setText(String.format("%1$s%2$s", symbol, cost));
                            setDiscountText(null);
                        } else {
                            String oldCost = paymentManager.formatCurrency(preliminaryCost.getCost());
                            cost = paymentManager.formatCurrency(limitedCost);

                            String symbol = crewType.isFixedCost() || !(preliminaryCost.getCost() > 0) ? "" : "~";

                            this.minPrice.setText(String.format("%1$s%2$s", symbol, cost));
                            setDiscountText(String.format("%1$s%2$s", symbol, oldCost));
                        }
                    }
                } else {
                    // Used when shouldShowMinCost is false. Both payment modes show the "from"
                    // format, and the discount text keeps whatever it held before.
                    if (getPreliminaryCost(crewType) > 0) {
                        if (!OrderManager.getInstance().isCustomPaymentEnabled()) {
                            cost = String.format(availableCostFormat, paymentManager.formatCurrency(getPreliminaryCost(crewType)));
                            minPrice.setText(String.format("%1$s", cost));
                        } else {
                            String price = PaymentManager.getInstance().formatAmount(getPreliminaryCost(crewType));
                            this.minPrice.setText(String.format(availableCostFormat, price));
                        }
                    } else {
                        this.minPrice.setText(null);
                    }
                }

                // Any tariff change, up or down, colours the price with the accent colour; the
                // default is black.
                if (isIncreasedTariff(crewType) || isReducedTariff(crewType)) {
                    minPrice.setTextColor(ContextCompat.getColor(TaxophoneApplication.instance(), R.color.accent));
                } else {
                    minPrice.setTextColor(ContextCompat.getColor(TaxophoneApplication.instance(), android.R.color.black));
                }
            } else {
                // A null type clears both price texts.
                this.minPrice.setText(null);
                setDiscountText(null);
            }
        }

        /**
         * In an extended order, a row with sub types shows the selected sub type's image when the
         * selection is one of them. Otherwise it shows the first sub type's image, and it uses its
         * own image when there are no sub types. A null type leaves the previous image in place.
         */
        private void bindImage(@Nullable CrewType crewType) {
            if (crewType != null) {
                if (OrderManager.getInstance().isExtendedOrder()) {
                    CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
                    // This local list shadows the adapter's crewTypes field and holds only the sub
                    // types of the bound row.
                    List<CrewType> crewTypes = CrewTypeManager.getInstance().getSubCrewTypes(crewType);

                    if (selectedCrewType != null && !crewTypes.isEmpty() && crewTypes.contains(selectedCrewType)) {
                        crewImage.setImageBitmap(CrewType.toBitmap(selectedCrewType.getImageData()));
                    } else if (!crewTypes.isEmpty() && crewTypes.get(0) != null) {
                        crewImage.setImageBitmap(CrewType.toBitmap(crewTypes.get(0).getImageData()));
                    } else {
                        crewImage.setImageBitmap(CrewType.toBitmap(crewType.getImageData()));
                    }
                } else {
                    crewImage.setImageBitmap(CrewType.toBitmap(crewType.getImageData()));
                }
            }
        }

        /**
         * Binds nothing for a null type, which leaves the views as they were. The steps run in a
         * fixed order: strikethrough, name, image, tariff icon, price, border and opacity. Both
         * the border step and updateAlpha call isSelected.
         */
        void bind(@Nullable CrewType crewType) {
            if (crewType != null) {
                strikeThroughPrice();

                // A super-group row shows the name of the currently selected member when that
                // member's super type has the same name. It shows "---" when the selection belongs
                // elsewhere.
                if (crewType.isSuperGroup()) {
                    CrewType selectedCrewType = getSelectedCrewType();
                    if (selectedCrewType != null && selectedCrewType.getName().equals(crewType.getName())) {
                        CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
                        if (currentCrewType != null) {
                            typeName.setText(currentCrewType.getName());
                        } else {
                            typeName.setText(crewType.getName());
                        }
                    } else {
                        typeName.setText("---");
                    }
                } else {
                    typeName.setText(crewType.getName());
                }

                bindImage(crewType);
                boolean isIncreasedTariff = isIncreasedTariff(crewType);
                boolean isReducedTariff = isReducedTariff(crewType);

                if (isIncreasedTariff) {
                    Drawable incrementedImage = BitmapUtils.getDrawable(R.drawable.icon_tariff_increased);
                    tariffIcon.setImageDrawable(incrementedImage);
                } else if (isReducedTariff) {
                    Drawable reducedImage = BitmapUtils.getDrawable(R.drawable.icon_tariff_decreased);
                    tariffIcon.setImageDrawable(reducedImage);
                } else {
                    tariffIcon.setImageDrawable(null);
                }
                // INVISIBLE keeps the icon's space, so rows with and without a tariff mark stay
                // aligned.
                tariffIcon.setVisibility(isIncreasedTariff || isReducedTariff ? View.VISIBLE : View.INVISIBLE);

                bindPrice(crewType);

                // Selected rows share the single tinted background. The others get the unselected
                // drawable, which is also used when the tinted one could not be built.
                if (isSelected(crewType) && selectionBackground != null) {
                    borderView.setBackground(selectionBackground);
                } else {
                    borderView.setBackgroundResource(R.drawable.rounded_corners_background_unselected);
                }

                updateAlpha(crewType);
            }
        }
    }

    /**
     * Returns true only when the user is authorized, the trip is finished, ordering is enabled,
     * the type is neither hidden-price nor optional, the order draft has a non-empty address and
     * the order is not blocked. bindPrice uses it to choose between the exact cost and the "from"
     * price.
     */
    private boolean shouldShowMinCost(CrewType crewType) {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return false;
        }

        OrderManager orderManager = OrderManager.getInstance();
        if (!orderManager.isTripFinished()) {
            return false;
        }

        if (!orderManager.isOrderEnabled()) {
            return false;
        }

        if (crewType.isPriceHidden() || crewType.isOptional()) {
            return false;
        }

        boolean isBlocked = orderManager.isOrderBlocked();
        Address2 boundAddress = orderManager.getOrderDraft().getAddress();

        return boundAddress != null && !boundAddress.isEmpty() && !isBlocked;
    }

    /**
     * Tints the layers of the rounded background with the accent colour at rising alpha values:
     * item_0 to item_8 use 3, 5, 7, 9, 12, 16, 20, 23 and 25 out of 255, and item_10 uses 2. The
     * casts require the resource to be a LayerDrawable whose layers are GradientDrawables, or a
     * ClassCastException is thrown.
     */
    private LayerDrawable createSelectionBackground() {
        Context context = TaxophoneApplication.instance();
        LayerDrawable drawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.rounded_corners_background);
        if (drawable == null) {
            return null;
        }

        GradientDrawable item00 = (GradientDrawable) drawable.findDrawableByLayerId(R.id.item_0);
        item00.setColor(ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.accent), 3));
        GradientDrawable item01 = (GradientDrawable) drawable.findDrawableByLayerId(R.id.item_1);
        item01.setColor(ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.accent), 5));
        GradientDrawable item02 = (GradientDrawable) drawable.findDrawableByLayerId(R.id.item_2);
        item02.setColor(ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.accent), 7));
        GradientDrawable item03 = (GradientDrawable) drawable.findDrawableByLayerId(R.id.item_3);
        item03.setColor(ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.accent), 9));
        GradientDrawable item04 = (GradientDrawable) drawable.findDrawableByLayerId(R.id.item_4);
        item04.setColor(ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.accent), 12));
        GradientDrawable item05 = (GradientDrawable) drawable.findDrawableByLayerId(R.id.item_5);
        item05.setColor(ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.accent), 16));
        GradientDrawable item06 = (GradientDrawable) drawable.findDrawableByLayerId(R.id.item_6);
        item06.setColor(ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.accent), 20));
        GradientDrawable item07 = (GradientDrawable) drawable.findDrawableByLayerId(R.id.item_7);
        item07.setColor(ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.accent), 23));
        GradientDrawable item08 = (GradientDrawable) drawable.findDrawableByLayerId(R.id.item_8);
        item08.setColor(ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.accent), 25));

        GradientDrawable item10 = (GradientDrawable) drawable.findDrawableByLayerId(R.id.item_10);
        item10.setColor(ColorUtils.setAlphaComponent(context.getResources().getColor(R.color.accent), 2));

        return drawable;
    }

    /**
     * When calls are enabled, returns the cost from the preliminary info, or 0 if there is none.
     * Otherwise returns the type's minimal cost. Negative values are clamped to 0, so callers
     * treat a positive result as "has a price".
     */
    private double getPreliminaryCost(CrewType boundCrewType) {
        if (boundCrewType != null) {
            double cost;
            if (OrderManager.getInstance().isCallEnabled()) {
                OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
                if (preliminaryInfo != null) {
                    cost = preliminaryInfo.getCostFor(boundCrewType).getCost();
                } else {
                    return 0;
                }
            } else {
                cost = boundCrewType.getMinimalCost();
            }

            return Math.max(cost, 0);
        }

        return 0;
    }

    /**
     * Always triggers a full redraw, which reruns bind and isSelected for every visible row.
     */
    public void setCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
        notifyDataSetChanged();
    }

    public void setListener(CrewTypeClickListener listener) {
        this.listener = listener;
    }

    public void setCheckable(boolean checkable) {
    }

    @Override
    public void onBindViewHolder(@NonNull CrewTypeViewHolder holder, int position) {
        // A non-recyclable holder is not returned to RecyclerView's pool, so rows scrolled away
        // are discarded and new holders are inflated instead of being reused.
        holder.setIsRecyclable(false);
        holder.bind(crewTypes.get(position));
    }

    @NonNull
    @Override
    public CrewTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing the parent
        // still gives the row the parent's layout params.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_crew_type_new, parent, false);
        return new CrewTypeViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        // A null list, which setCrewTypes allows, counts as empty.
        return crewTypes != null ? crewTypes.size() : 0;
    }
}
