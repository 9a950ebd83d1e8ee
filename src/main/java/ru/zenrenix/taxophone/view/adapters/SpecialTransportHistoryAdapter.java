/*
 * Shows past special-transport trips as rows built from TripDetails. bind checks that the position
 * is in range and the entry is non-null. It then fills an id header, a date header, the work name,
 * the first stop, the order time and the duration. Most helpers write an empty string when their
 * source is missing, so a recycled row does not keep stale text. setupItemView runs for every
 * position, including ones that bound nothing.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.language.LanguageManager;
import app.trip.TripDetails;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;
import address.Address;

public class SpecialTransportHistoryAdapter extends BaseRecyclerAdapter<SpecialTransportHistoryAdapter.SpecialTransportHistoryViewHolder> {

    /**
     * Stays null until setHistories is called. getItemCount then reports zero, so bind is not
     * reached.
     */
    private List<TripDetails> histories;

    public SpecialTransportHistoryAdapter() {

    }

    public class SpecialTransportHistoryViewHolder extends RecyclerView.ViewHolder{

        private final ViewGroup rootView;
        private final TextView idHeaderText;
        private final TextView dateTimeText;
        private final TextView workNameText;
        private final TextView addressTitleText;
        private final TextView addressSubTitleText;
        private final TextView workTimeText;
        private final TextView durationText;

        public SpecialTransportHistoryViewHolder(View view) {
            super(view);
            rootView = (ViewGroup)view.findViewById(R.id.root_view);

            idHeaderText = (TextView)view.findViewById(R.id.id_header);
            dateTimeText = (TextView)view.findViewById(R.id.date_time_header);
            workNameText = (TextView)view.findViewById(R.id.work_name);
            addressTitleText = (TextView)view.findViewById(R.id.work_address_title);
            addressSubTitleText = (TextView)view.findViewById(R.id.work_address_sub_title);
            workTimeText = (TextView)view.findViewById(R.id.work_time);
            durationText = (TextView)view.findViewById(R.id.work_duration);
        }

        private void bindAddresses(final TripDetails details){
            // With no first stop, both address views are cleared.
            Address address = details.firstStop();
            if (address != null) {
                addressTitleText.setText(address.getFormattedAddress(Address.AddressType.DEPARTURE, ", "));
                addressSubTitleText.setText(address.getSubtitle());
            } else {
                addressTitleText.setText("");
                addressSubTitleText.setText("");
            }
        }

        /**
         * The displayed id is the trip's getTimeMillis value as decimal text, inserted into the id
         * header resource format. For example, 1500 appears as "1500" in that pattern.
         */
        private void bindIdHeader(final TripDetails details){
            TaxophoneApplication application = TaxophoneApplication.getApplication();
            String format = application.getResources().getString(R.string.special_transport_state_view_header_id);
            idHeaderText.setText(String.format(format, String.valueOf(details.getTimeMillis())));

        }

        /**
         * Fills the duration resource pattern with the trip's getPassengerCount value.
         */
        private void bindDuration(final TripDetails details) {

            String pattern = TaxophoneApplication.instance()
                    .getResources()
                    .getString(R.string.special_transport_state_duration);
            durationText.setText(String.format(pattern, details.getPassengerCount()));
        }

        /**
         * Formats the Calendar as dd.MM.yyyy and 24-hour HH:mm in the current locale. Both go to
         * the history header format, date first.
         */
        private void bindDateTime(TripDetails details){
//            "Дата и время: (DD.MM.YYYY с указанием времени Чч:MM)"
            TaxophoneApplication application = TaxophoneApplication.getApplication();

            // The header date and time come from getEndDate(). A null value clears the view.
            Calendar startDate = details.getEndDate();

            if (startDate != null) {
                // The locale is read from LanguageManager on each bind, so a language change
                // applies to rows bound afterwards.
                Locale locale = LanguageManager.getInstance().getCurrentLocale();

                String datePattern = "dd.MM.yyyy";
                SimpleDateFormat sdfDate = new SimpleDateFormat(datePattern, locale);
                SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", locale);

                String format = application.getResources().getString(R.string.special_transport_history_view_header);
                dateTimeText.setText(String.format(format, sdfDate.format(startDate.getTime()), sdfTime.format(startDate.getTime())));
            } else {
                dateTimeText.setText("");
            }
        }

        /**
         * A trip with no SpecialTransport gets an empty work name.
         */
        private void bindWorkName(TripDetails details){
//            1. Наименование работы
            SpecialTransport transport = details.getSpecialTransport();
            if (transport != null)
                workNameText.setText(transport.getName());
            else
                workNameText.setText("");
        }

        private void bindWorkTime(TripDetails details){
//            "Дата заказ: {DD.MM.YYYY с указанием времени Чч:MM}"
            TaxophoneApplication application = TaxophoneApplication.getApplication();

            // The order time comes from getStartDate() and uses the same string resource and
            // formats as the bundle list header. A null value clears the view.
            Calendar startDate = details.getStartDate();
            if (startDate != null) {
                Locale locale = LanguageManager.getInstance().getCurrentLocale();

                String datePattern = "dd.MM.yyyy";
                SimpleDateFormat sdfDate = new SimpleDateFormat(datePattern, locale);
                SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", locale);

                String format = application.getResources().getString(R.string.special_transport_state_view_header);
                workTimeText.setText(String.format(format, sdfDate.format(startDate.getTime()), sdfTime.format(startDate.getTime())));
            } else {
                workTimeText.setText("");
            }
        }


        void bind(int position) {

            // An empty list or an out-of-range position skips all field binding, and a null entry
            // below does the same.
            if (histories.size() > 0  && (position >= 0 && position < histories.size())) {
                // заказ
                TripDetails socket = histories.get(position);
                if (socket != null) {
                    // 1. номер заказа
                    bindIdHeader(socket);
                    // 2. Дата / время
                    bindDateTime(socket);
                    // 3. Работа
                    bindWorkName(socket);

                    // 4. адреса
                    bindAddresses(socket);

                    // 5. дата / время заказа
                    bindWorkTime(socket);

                    // 6. продолжительность
                    bindDuration(socket);

                }
            }
            // Runs even when nothing was bound, passing the root view and the position to the base
            // adapter.
            setupItemView(rootView, position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SpecialTransportHistoryViewHolder specialTransportHistoryViewHolder, int position) {
        specialTransportHistoryViewHolder.bind(position);
    }

    @NonNull
    @Override
    public SpecialTransportHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.list_item_history_spec_transport, viewGroup, false);

        return new SpecialTransportHistoryViewHolder(view);
    }

    /**
     * Stored by reference. A null list makes getItemCount return zero, and nothing here asks the
     * RecyclerView to refresh.
     */
    public void setHistories(List<TripDetails> histories) {
        this.histories = histories;
    }

    @Override
    public int getItemCount() {
        if(histories != null) {
            return histories.size();
        } else {
            return 0;
        }
    }
}
