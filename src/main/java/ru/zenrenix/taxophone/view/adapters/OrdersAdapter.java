/*
 * Renders the order list, where each item is either a placed Order or an ActiveOrder that is still
 * a draft. The holder's bind picks a branch by runtime type and fills one shared row layout: id
 * and creation date, consumer, cost, departure, stops, arrival, status and assigned crew. Holders
 * are recycled, so each show or hide helper sets both the text and the visibility of the views it
 * owns. Values come from singleton managers for payments, crew types, orders, data and language,
 * read at bind time, so a row reflects changes in them only when it is bound again.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;

import app.payments.PaymentManager;
import app.language.LanguageManager;
import app.order.OrderManager;

import data.DataManager;
import crewtypes.CrewTypeManager;
import utils.DateUtils;
import dates.DateFormatter;
import crews.Crew;
import paymentmethods.PaymentMethod;
import address.Address;
import address.Address2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderListItem;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class OrdersAdapter extends BaseRecyclerAdapter<OrdersAdapter.OrderViewHolder> {
    /**
     * Application context, used to inflate stop rows, read dimensions and supply strings that do
     * not depend on the row's own context.
     */
    private final Context context;

    /**
     * Starts as an empty list so getItemCount works before setOrders. setOrders and getOrders
     * share the same list reference, with no copy made.
     */
    private List<OrderListItem> orders;

    public OrdersAdapter() {
        this.context = TaxophoneApplication.instance();
        this.orders = new ArrayList<>();
    }

    public void setOrders(List<OrderListItem> orders) {
        this.orders = orders;
    }

    public List<OrderListItem> getOrders() {
        return orders;
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_orders, parent, false);

        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {
        holder.bind(orders.get(position), position);
    }

    /**
     * Looks up the row's views once per inflation and refills them on every bind.
     */
    class OrderViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup container;
        private final TextView consumer;
        private final TextView itemId;
        private final TextView header;
        private final TextView totalAmount;
        private final ImageView departureIcon;
        private final ImageView destinationIcon;
        private final TextView departureTitle;
        private final TextView departureSubtitle;
        private final TextView departurePlaceholder;
        private final TextView arrivalTitle;
        private final TextView arrivalSubtitle;
        private final TextView arrivalPlaceholder;

        private final LinearLayout stopsBlock;

        private final TextView statusView;

        private final TextView assignedCrew;
        private final TextView assignedCrewNumber;

        private final Context context;

        OrderViewHolder(View itemView) {
            super(itemView);

            // The item view's context supplies most status strings; cost strings and stop
            // inflation use the adapter's application context instead.
            context = itemView.getContext();

            container = itemView.findViewById(R.id.item_orders_view);
            consumer = itemView.findViewById(R.id.order_consumer);
            itemId = itemView.findViewById(R.id.order_item_id);
            header = itemView.findViewById(R.id.order_item_header);
            totalAmount = itemView.findViewById(R.id.total_amount);
            departureIcon = itemView.findViewById(R.id.departure_icon);
            destinationIcon = itemView.findViewById(R.id.destination_icon);
            departureTitle = itemView.findViewById(R.id.departure_title);
            departureSubtitle = itemView.findViewById(R.id.departure_subtitle);
            departurePlaceholder = itemView.findViewById(R.id.departure_placeholder);
            arrivalTitle = itemView.findViewById(R.id.arrival_title);
            arrivalSubtitle = itemView.findViewById(R.id.arrival_subtitle);
            arrivalPlaceholder = itemView.findViewById(R.id.arrival_placeholder);
            stopsBlock = itemView.findViewById(R.id.stops_block);
            statusView = itemView.findViewById(R.id.order_status);
            assignedCrew = itemView.findViewById(R.id.assigned_crew);
            assignedCrewNumber = itemView.findViewById(R.id.assigned_crew_number);
        }

        /**
         * A null order counts as inactive here.
         */
        private boolean isOrderInactive(Order order) {
            return order == null || order.isInactive();
        }

        /**
         * True only for an order that is not inactive and whose state is waiting_confirm or
         * driver_refused. showCrewInfo uses this to hide crew details in those two states.
         */
        private boolean isWaitingOrRefused(Order order) {
            String state = order.getState();

            return !isOrderInactive(order) &&
                    state != null && (state.equals("waiting_confirm") || state.equals("driver_refused"));
        }

        /**
         * Reads the globally selected crew type at bind time; a missing type counts as not active.
         */
        private boolean hasActiveCrewType() {
            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();

            return crewType != null && crewType.isActive();
        }

        void bind(OrderListItem order, int position) {

            // For a placed order, each section is filled from the order's own data, and
            // setupItemView from the base adapter runs last with the container and position. An
            // item that is neither an Order nor an ActiveOrder leaves the holder untouched.
            if (order instanceof Order) {
                Order or = (Order) order;

                showOrderId(or);
                showOrderComment(or);
                showOrderCost(or);

                showDepartureAddress(or);
                showStops(or);
                showArrivalAddress(or);

                showOrderStatus(or);

                showCrewInfo(or);
                setupItemView(this.container, position);
            }
            else if (order instanceof ActiveOrder) {
                // For a draft, the id, header, consumer and crew are cleared, and cost, status and
                // addresses come from the preliminary data. showPreliminaryArrival must stay after
                // showPreliminaryStops, because when it hides the arrival it also hides the stops
                // block, overriding what the stops step set.
                ActiveOrder activeOrder = (ActiveOrder) order;
                hideOrderId();
                showOrderComment(null);

                showPreliminaryCost(activeOrder);
                showUncreatedStatus();
                hideCrewInfo();

                showPreliminaryDeparture(activeOrder);
                showPreliminaryStops(activeOrder);
                showPreliminaryArrival(activeOrder);
                setupItemView(this.container, position);
            }
        }

        /**
         * Prepends "~" when the order's crew type does not have a fixed cost, then formats the
         * total with the payment manager's format key in the system locale. Returns an empty
         * string when the crew type id is unknown, so the amount field shows blank rather than
         * failing.
         */
        private String getCostText(Order order) {
            int crewTypeId = order.getCrewTypeId();
            CrewType crewType = CrewTypeManager.getInstance().getCrewTypeById(crewTypeId);
            if (crewType == null) {
                return "";
            }
            String format = crewType.isFixedCost() ? "" : "~";
            LanguageManager manager = LanguageManager.getInstance();
            format += String.format(manager.getSystemLocale(), PaymentManager.getInstance().getPaymentsKey(), order.getTotalCost());

            return format;
        }

        /**
         * The id line follows DataManager's visibility flag and collapses with GONE when that flag
         * is off. The header always shows the creation date, parsed and then reformatted by
         * DataManager.
         */
        private void showOrderId(Order order) {
            DataManager dm = DataManager.getInstance();

            if (DataManager.getInstance().isOrderIdVisible()) {
                this.itemId.setText(dm.getOrderIdText(order));
                this.itemId.setVisibility(View.VISIBLE);
            }
            else {
                this.itemId.setText(null);
                this.itemId.setVisibility(View.GONE);
            }

            Date created = dm.parseDate(order.getCreationDate());
            String caption = dm.formatDate(created);

            header.setText(caption);
            header.setVisibility(View.VISIBLE);
        }

        /**
         * Uses INVISIBLE rather than GONE, so the id and header keep their space in the layout on
         * draft rows.
         */
        private void hideOrderId() {
            this.itemId.setText(null);
            this.itemId.setVisibility(View.INVISIBLE);
            this.header.setText(null);
            this.header.setVisibility(View.INVISIBLE);
        }

        private void showUncreatedStatus() {
            this.statusView.setText(context.getString(R.string.order_list_state_uncreated));
            this.statusView.setVisibility(View.VISIBLE);
        }

        /**
         * The consumer shows only for a non-null order that has a non-empty consumer name and a
         * positive consumer id. Otherwise it is cleared and made INVISIBLE. Passing null is how
         * the draft branch hides it.
         */
        private void showOrderComment(Order order) {
            boolean isConsumerVisible = order != null &&
                    !TextUtils.isEmpty(order.getConsumer()) && order.getConsumerId() > 0;
            String text = isConsumerVisible ? order.getConsumer() : null;

            this.consumer.setText(text);
            this.consumer.setVisibility(isConsumerVisible ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * The amount appears only while OrderManager reports the trip as finished. With custom
         * payment it is formatted by formatCurrency; otherwise getCostText applies the "~" rule.
         * In every other case the field is cleared and made INVISIBLE.
         */
        private void showOrderCost(Order order) {
            if (OrderManager.getInstance().isTripFinished()) {
                // A null order here returns without touching the field.
                if (order == null) return;

                if (OrderManager.getInstance().isCustomPaymentEnabled()) {
                    this.totalAmount.setText(PaymentManager.getInstance().formatCurrency(order.getTotalCost()));
                } else {
                    this.totalAmount.setText(getCostText(order));
                }

                this.totalAmount.setVisibility(View.VISIBLE);
            } else {
                this.totalAmount.setText(null);
                this.totalAmount.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Crew details are hidden when there is no crew or the order is waiting or refused.
         * Otherwise the name and the number each show only when non-empty.
         */
        private void showCrewInfo(Order order) {
            Crew crew = order.getCrew();

            if (crew == null || isWaitingOrRefused(order)) {
                this.assignedCrew.setText(null);
                this.assignedCrew.setVisibility(View.GONE);
                this.assignedCrewNumber.setText(null);
                this.assignedCrewNumber.setVisibility(View.GONE);
            }
            else {
                String lastName = crew.getLastName();
                String firstName = crew.getFirstName();
                // Missing parts become empty strings and trim removes the leftover space. A crew
                // with only the first name "X" gives " X" and then "X". With neither name the text
                // is empty and the line is hidden.
                String text = String.format("%s %s", lastName != null ? lastName : "",
                        firstName != null ? firstName : "").trim();

                if (text != null && !text.isEmpty()) {
                    this.assignedCrew.setText(text);
                    this.assignedCrew.setVisibility(View.VISIBLE);
                }
                else {
                    this.assignedCrew.setText(null);
                    this.assignedCrew.setVisibility(View.GONE);
                }

                text = crew.getNumber();

                if (text != null && !text.isEmpty()) {
                    this.assignedCrewNumber.setText(text);
                    this.assignedCrewNumber.setVisibility(View.VISIBLE);
                }
                else {
                    this.assignedCrewNumber.setText(null);
                    this.assignedCrewNumber.setVisibility(View.GONE);
                }
            }
        }

        private void hideCrewInfo() {
            this.assignedCrew.setText(null);
            this.assignedCrew.setVisibility(View.GONE);
            this.assignedCrewNumber.setText(null);
            this.assignedCrewNumber.setVisibility(View.GONE);
        }

        private void showDepartureAddress(Order order) {
            // The accent-colored departure icon is set again on each bind. With a description, the
            // title is the comma-joined short address, falling back to the full address, and the
            // description goes below it. Without a description only the placeholder shows, using
            // the short address or else the address title. Each branch clears the other branch's
            // views, so a recycled row never shows both.
            Drawable icon = BitmapUtils.getColoredDrawable(R.drawable.ic_departure, R.color.accent);
            this.departureIcon.setImageDrawable(icon);
            Address address = order.getDepartureAddress();

            if (address != null) {
                if (!TextUtils.isEmpty(address.getDescription())) {
                    String title = address.getShortAddress(Address.AddressType.DEPARTURE, ", ");
                    String subtitle = address.getDescription();

                    if (title.isEmpty()) {
                        title = Address.getFullAddress(address, Address.AddressType.DEPARTURE, ", ");
                    }

                    this.departurePlaceholder.setText(null);
                    this.departureTitle.setText(title);
                    this.departureSubtitle.setText(subtitle);
                } else {
                    String placeholder = address.getShortAddress(Address.AddressType.DEPARTURE, ", ");
                    if (placeholder.isEmpty()) {
                        placeholder = address.getTitle();
                    }

                    this.departureTitle.setText(null);
                    this.departureSubtitle.setText(null);
                    this.departurePlaceholder.setText(placeholder);
                }
            }
        }

        /**
         * Same display rules as showDepartureAddress, applied after wrapping the preliminary
         * Address2 in an Address so the shared formatting methods can be used.
         */
        private void showPreliminaryDeparture(ActiveOrder activeOrder) {
            Drawable icon = BitmapUtils.getColoredDrawable(R.drawable.ic_departure, R.color.accent);
            this.departureIcon.setImageDrawable(icon);
            Address2 address2 = activeOrder.getDepartureAddress();

            if (address2 != null) {
                Address address = new Address(address2, true);

                if (!TextUtils.isEmpty(address.getDescription())) {
                    String title = address.getShortAddress(Address.AddressType.DEPARTURE, ", ");
                    String subtitle = address.getDescription();

                    if (title.isEmpty()) {
                        title = Address.getFullAddress(address, Address.AddressType.DEPARTURE, ", ");
                    }

                    this.departurePlaceholder.setText(null);
                    this.departureTitle.setText(title);
                    this.departureSubtitle.setText(subtitle);
                } else {
                    String placeholder = address.getShortAddress(Address.AddressType.DEPARTURE, ", ");
                    if (placeholder.isEmpty()) {
                        placeholder = address.getTitle();
                    }

                    this.departureTitle.setText(null);
                    this.departureSubtitle.setText(null);
                    this.departurePlaceholder.setText(placeholder);
                }
            }
        }

        /**
         * The arrival views are made visible first because an earlier draft bind on this holder
         * may have set them to GONE. The titled branch joins the short address with a space, while
         * the placeholder branch uses ", ".
         */
        private void showArrivalAddress(Order order) {
            Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.ic_arrival, R.color.accent);
            this.destinationIcon.setImageDrawable(icon);
            this.destinationIcon.setVisibility(View.VISIBLE);
            this.arrivalTitle.setVisibility(View.VISIBLE);
            this.arrivalSubtitle.setVisibility(View.VISIBLE);
            this.arrivalPlaceholder.setVisibility(View.VISIBLE);
            Address address = order.getArrivalAddress();

            if (address != null) {
                if (!TextUtils.isEmpty(address.getDescription())) {
                    String title = address.getShortAddress(Address.AddressType.ARRIVAL, " ");
                    String subtitle = address.getDescription();

                    if (title.isEmpty()) {
                        title = Address.getFullAddress(address, Address.AddressType.ARRIVAL, ", ");
                    }

                    this.arrivalPlaceholder.setText(null);
                    this.arrivalTitle.setText(title);
                    this.arrivalSubtitle.setText(subtitle);
                } else {
                    String placeholder = address.getShortAddress(Address.AddressType.ARRIVAL, ", ");

                    if (placeholder.isEmpty()) {
                        placeholder = address.getTitle();
                    }

                    this.arrivalTitle.setText(null);
                    this.arrivalSubtitle.setText(null);
                    this.arrivalPlaceholder.setText(placeholder);
                }
            }
        }

        /**
         * The arrival is shown only when OrderManager has orders enabled and no active crew type
         * is selected. Unlike the placed-order path, a missing arrival address shows the
         * empty-address string as the placeholder.
         */
        private void showPreliminaryArrival(ActiveOrder activeOrder) {
            boolean isNewOrdersConsidered = OrderManager.getInstance().isOrderEnabled();
            boolean isArrivalShown = isNewOrdersConsidered && !hasActiveCrewType();

            if (isArrivalShown) {
                Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.ic_arrival, R.color.accent);
                this.destinationIcon.setImageDrawable(icon);
                Address2 address2 = activeOrder.getArrivalAddress();

                if (address2 != null) {
                    Address address = new Address(address2, true);

                    if (!TextUtils.isEmpty(address.getDescription())) {
                        String title = address.getShortAddress(Address.AddressType.ARRIVAL, " ");
                        String subtitle = address.getDescription();

                        if (title.isEmpty()) {
                            title = Address.getFullAddress(address, Address.AddressType.ARRIVAL, ", ");
                        }

                        this.arrivalPlaceholder.setText(null);
                        this.arrivalTitle.setText(title);
                        this.arrivalSubtitle.setText(subtitle);
                    } else {
                        String placeholder = address.getShortAddress(Address.AddressType.ARRIVAL, ", ");

                        if (placeholder.isEmpty()) {
                            placeholder = address.getTitle();
                        }

                        this.arrivalTitle.setText(null);
                        this.arrivalSubtitle.setText(null);
                        this.arrivalPlaceholder.setText(placeholder);
                    }
                } else {
                    this.arrivalPlaceholder.setText(R.string.orders_activity_empty_address);
                    this.arrivalTitle.setText(null);
                    this.arrivalSubtitle.setText(null);
                }
            } else {
                this.arrivalTitle.setText(null);
                this.arrivalSubtitle.setText(null);
                this.arrivalPlaceholder.setText(null);

                this.destinationIcon.setImageDrawable(null);
                this.arrivalTitle.setVisibility(View.GONE);
                this.arrivalSubtitle.setVisibility(View.GONE);
                this.arrivalPlaceholder.setVisibility(View.GONE);
                this.destinationIcon.setVisibility(View.GONE);
                this.stopsBlock.setVisibility(View.GONE);
            }
        }

        /**
         * Pre-orders are handled first. An aborted pre-order shows the client-aborted text.
         * Otherwise a message with the formatted delivery date is set, but only when both a
         * delivery date and a payment method exist; if either is missing, no text is set. Regular
         * orders map their state string to a text, and a null state sets nothing.
         */
        private void showOrderStatus(Order order) {
            if (order.isPreOrder()) {
                String orderState = order.getState();
                if (orderState == null) {
                    return;
                }

                switch (orderState) {
                    case "aborted":
                        this.statusView.setText(this.context.getString(R.string.special_transport_work_status_client_aborted));
                        return;
                }

                String deliveryDate = order.getDeliveryDate();
                PaymentMethod paymentMethod = order.getPaymentMethod();
                if (deliveryDate == null || paymentMethod == null) {
                    return;
                }

                String date = DateUtils.formatOrderDate(order, true);

                String message = this.context.getString(R.string.pre_order_accepted_message, date);
                this.statusView.setText(message);
                return;
            }

            String state = order.getState();
            if (state == null) {
                return;
            }

            switch (state) {
                case "aborted":
                    this.statusView.setText(context.getString(R.string.special_transport_work_status_client_aborted));
                    break;
                case "finished":
                    this.statusView.setText(context.getString(R.string.order_list_state_complete));
                    break;
                case "client_inside":
                    this.statusView.setText(context.getString(R.string.available_crews_status_on_the_way));
                    break;
                // If the arrival text equals the "now" string, compared ignoring case, it is shown
                // alone. Otherwise the elapsed-time prefix is added unless the client is already
                // in the car on the way. With an empty prefix the "%s %s" format still produces a
                // leading space.
                case "crew_assigned":
                    if (this.context.getString(R.string.available_crews_time_to_arrive_now_2)
                            .equalsIgnoreCase(getArrivalTimeText(order))) {
                        this.statusView.setText(getArrivalTimeText(order));
                        break;
                    }

                    boolean clientInCarOnWay = order.isClientInCarOnWay();
                    String prefix = clientInCarOnWay
                            ? ""
                            : this.context.getString(R.string.available_crews_status_elapsed_time);

                    this.statusView.setText(String.format("%s %s", prefix, getArrivalTimeText(order)));
                    break;
                case "crew_at_place":
                    this.statusView.setText(context.getString(R.string.available_crews_status_crew_arrived_to_departure_address));
                    break;
                // waiting_confirm and driver_refused both depend on activity: an inactive order
                // gets its own message, while an active one gets the auto-search text.
                case "waiting_confirm":
                    if (isOrderInactive(order)) {
                        this.statusView.setText(this.context.getString(R.string.available_crews_status_checking_availability));
                    }
                    else {
                        this.statusView.setText(this.context.getString(R.string.order_list_state_auto_search));
                    }
                    break;
                case "in_queue":
                    this.statusView.setText(this.context.getString(R.string.order_in_queue));
                    break;
                case "driver_refused":
                    if (isOrderInactive(order)) {
                        this.statusView.setText(this.context.getString(R.string.order_state_driver_refused_desc));
                    }
                    else {
                        this.statusView.setText(this.context.getString(R.string.order_list_state_auto_search));
                    }
                    break;
                case "calc_completed":
                case "pay_type_defined":
                    this.statusView.setText(this.context.getString(R.string.order_state_pay_type_defined_desc));
                    break;
                case "moving_to_source_address":
                    this.statusView.setText(this.context.getString(R.string.available_crews_time_to_arrive_now_2));
                    break;
                // With no break, a "new" order that OrderManager does not report as editable falls
                // into default and gets the auto-search text.
                case "new":
                    if (OrderManager.getInstance().isEditable()) {
                        this.statusView.setText(this.context.getString(R.string.suggested_crew_msg));
                        break;
                    }
                default:
                    this.statusView.setText(this.context.getString(R.string.order_list_state_auto_search));
                    break;
            }
        }

        /**
         * Compares the order's arrival time with the current time converted to server time. More
         * than one minute ahead gives whole minutes, truncated, so a gap of 150000 ms gives 2. A
         * gap of one minute or less, including a time already passed, gives the "now" string. An
         * empty arrival time returns null.
         */
        public String getArrivalTimeText(Order order) {
            String arrivalTime = order.getArrivalTime();
            if (!TextUtils.isEmpty(arrivalTime)) {
                Date time = DateUtils.parseDate(arrivalTime);
                Date currentTime = DateFormatter.getInstance().toServerTime(new Date());
                long diff = time.getTime() - currentTime.getTime();
                if (diff > 60000L) {
                    Long minutes = (diff / 60000);
                    return context.getString(R.string.time_minutes_abbr, minutes);
                }
                else {
                    return this.context.getString(R.string.available_crews_time_to_arrive_now_2);
                }
            }
            return null;
        }

        /**
         * Inflates one stop row through the application context with no parent. Returns null if
         * the inflater service is unavailable, and the caller then skips that stop.
         */
        private View createStopView() {
            LayoutInflater inflater = (LayoutInflater) OrdersAdapter.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                return inflater.inflate(R.layout.layout_order_history_detail_single_address, null);
            }
            return null;
        }

        /**
         * Null entries are dropped. If the list is empty or none remain, the stops block is
         * hidden, so a recycled row does not keep an earlier order's stops.
         */
        private void showStops(Order order) {
            List<Address> stops = order.getStops();
            if (!stops.isEmpty()) {
                List<Address> prepared = new ArrayList<>();
                for (Address stop : stops) {
                    if (stop != null) {
                        prepared.add(stop);
                    }
                }
                if (!prepared.isEmpty()) {
                    addStopViews(prepared);
                    return;
                }
            }
            this.stopsBlock.setVisibility(View.GONE);
        }

        /**
         * Same as showStops, except each Address2 is wrapped in an Address first.
         */
        private void showPreliminaryStops(ActiveOrder activeOrder) {

            List<Address2> stops = activeOrder.getStopAddresses();
            if (!stops.isEmpty()) {
                List<Address> prepared = new ArrayList<>();
                for (Address2 stop : stops) {
                    if (stop != null) {
                        prepared.add(new Address(stop, true));
                    }
                }
                if (!prepared.isEmpty()) {
                    addStopViews(prepared);
                    return;
                }
            }
            this.stopsBlock.setVisibility(View.GONE);
        }

        /**
         * Old children are removed first because the block is reused across binds. Each stop
         * becomes one inflated row, added in list order.
         */
        private void addStopViews(List<Address> stops) {
            this.stopsBlock.setVisibility(View.VISIBLE);
            if (this.stopsBlock.getChildCount() > 0) this.stopsBlock.removeAllViews();
            for (int i = 0; i < stops.size(); i++) {
                Address address = stops.get(i);
                if (address == null) continue;
                View addressView = createStopView();
                if (addressView == null) continue;

                TextView placeholder = addressView.findViewById(R.id.address_placeholder);
                TextView title = addressView.findViewById(R.id.address_title);
                TextView subtitle = addressView.findViewById(R.id.address_subtitle);
                TextView startTime = addressView.findViewById(R.id.stop_time_start);
                TextView endTime = addressView.findViewById(R.id.stop_time_end);

                // The caption drops a trailing comma left by the short address format
                String caption = address.getShortAddress(Address.AddressType.ARRIVAL, " ").trim();
                // For example, "A 1," becomes "A 1"; a lone "," is kept because the length must be
                // greater than 1.
                if (caption.length() > 1 && caption.endsWith(",")) {
                    caption = caption.substring(0, caption.length() - 1);
                }

                if (!TextUtils.isEmpty(address.getDescription())) {
                    if (caption.isEmpty()) caption = Address.getFullAddress(address, Address.AddressType.ARRIVAL, ", ");

                    placeholder.setText(null);
                    title.setText(caption);
                    subtitle.setText(address.getDescription());
                }
                else {
                    // The caption is rebuilt the same way here. This branch falls back to the full
                    // address rather than to the address title used for departure and arrival.
                    caption = address.getShortAddress(Address.AddressType.ARRIVAL, " ").trim();
                    if (caption.length() > 1 && caption.endsWith(",")) {
                        caption = caption.substring(0, caption.length() - 1);
                    }
                    if (caption.isEmpty()) caption = Address.getFullAddress(address, Address.AddressType.ARRIVAL, ", ");

                    title.setText(null);
                    subtitle.setText(null);
                    placeholder.setText(caption);
                }

                this.stopsBlock.addView(addressView);
                // Stop rows in this list show no start or end times, so both are hidden.
                startTime.setVisibility(View.GONE);
                endTime.setVisibility(View.GONE);
                // The stop title's left margin is set to small_margin. The cast expects the
                // title's layout params to be ConstraintLayout params.
                ConstraintLayout.LayoutParams layoutParams =
                        (ConstraintLayout.LayoutParams) title.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.leftMargin =
                            (int) OrdersAdapter.this.context.getResources().getDimension(R.dimen.small_margin);
                    title.setLayoutParams(layoutParams);
                }
            }
        }

        /**
         * A cost shows only while the trip is reported as finished. With preliminary info and a
         * known crew type, the matching cost is shown, prefixed with "~" for a non-fixed type with
         * a positive cost. It is formatted as currency under custom payment and as a plain amount
         * otherwise.
         */
        private void showPreliminaryCost(ActiveOrder activeOrder) {
            if (OrderManager.getInstance().isTripFinished()) {
                PaymentManager paymentManager = PaymentManager.getInstance();
                int crewTypeId = activeOrder.getSelectedCrewTypeId();
                CrewType crewType = CrewTypeManager.getInstance().getCrewTypeById(crewTypeId);
                OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();

                // If the info and the crew type both exist but no cost matches, control skips the
                // else branch and reaches the hiding code below.
                if (info != null && crewType != null) {
                    OrderPreliminaryInfo.Cost cost = info.getCostFor(crewType);
                    if (cost != null) {
                        String prefix = !crewType.isFixedCost() && cost.getCost() > 0 ? "~" : "";
                        if (OrderManager.getInstance().isCustomPaymentEnabled()) {
                            String paymentString;
                            paymentString = paymentManager.formatCurrency(cost.getCost());
                            this.totalAmount.setText(String.format("%s%s", prefix, paymentString));
                        } else {
                            String cashless;
                            cashless = paymentManager.formatAmount(cost.getCost());
                            this.totalAmount.setText(String.format("%s%s", prefix, cashless));
                        }

                        this.totalAmount.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                else {
                    // With no info or no crew type, a "from" minimal-cost string is shown. Under
                    // custom payment this needs only a known type; otherwise the minimal cost must
                    // also be above zero.
                    if (OrderManager.getInstance().isCustomPaymentEnabled() && crewType != null) {
                        String cost = TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from);
                        String text = String.format(cost, paymentManager.formatCurrency(crewType.getMinimalCost()));
                        this.totalAmount.setText(text);
                        this.totalAmount.setVisibility(View.VISIBLE);
                        return;
                    } else if (crewType != null && crewType.getMinimalCost() > 0.0) {
                        String cost = TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from);
                        String text = String.format(cost, paymentManager.formatAmount(crewType.getMinimalCost()));
                        this.totalAmount.setText(text);
                        this.totalAmount.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }

            // Every path that did not return above clears the amount and makes it INVISIBLE,
            // keeping its space in the row.
            this.totalAmount.setText(null);
            this.totalAmount.setVisibility(View.INVISIBLE);
        }
    }
}
