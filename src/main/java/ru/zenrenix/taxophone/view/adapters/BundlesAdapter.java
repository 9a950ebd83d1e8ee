/*
 * Renders bundle (SybeRa) orders as RecyclerView rows. onCreateViewHolder inflates the row layout,
 * and the holder caches its views. onBindViewHolder passes the position to the holder, whose bind
 * fetches the bundle and fills the title, date header, work name, first address and duration in
 * that order. The work name and duration look up SpecialTransport data through the SybeRaManager
 * singleton, so rows show that shared state as it is at bind time. setBundles only swaps the list
 * reference and does not notify the adapter.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;

import app.sybera.SybeRaManager;
import dates.DateFormatter;
import utils.DateUtils;
import app.language.LanguageManager;
import address.Address;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SybeRa;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;

public class BundlesAdapter extends BaseRecyclerAdapter<BundlesAdapter.BundleViewHolder> {

    /**
     * Starts empty so getItemCount is 0 before setBundles. setBundles may later set it to null,
     * which getItemCount also reports as zero.
     */
    private List<SybeRa> bundles = new ArrayList<>();

    public BundlesAdapter() {

    }

   class BundleViewHolder extends RecyclerView.ViewHolder {

        private final ViewGroup rootView;
        private final TextView stateText;
        private final TextView dateTimeText;
        private final TextView workNameText;
        private final TextView addressTitleText;
        private final TextView addressSubTitleText;
        private final TextView durationText;

        BundleViewHolder(View view) {
            super(view);

            rootView = (ViewGroup)view.findViewById(R.id.root_view);
            stateText = (TextView)view.findViewById(R.id.state);
            dateTimeText = (TextView)view.findViewById(R.id.date_time_header);
            workNameText = (TextView)view.findViewById(R.id.work_name);
            addressTitleText = (TextView)view.findViewById(R.id.work_address_title);
            addressSubTitleText = (TextView)view.findViewById(R.id.work_address_sub_title);
            durationText = (TextView)view.findViewById(R.id.work_duration);
        }

        /**
         * Shifts the parsed start date by the bundle's time offset through DateFormatter. A null
         * bundle or date yields the current moment, so the header then shows the present time
         * instead of failing.
         */
        private Date computeStartDate(final SybeRa bundle, final Date startDate){
            if (bundle == null || startDate == null)
                return new Date();

            return DateFormatter.getInstance().applyOffset(startDate, bundle.getTimeOffset()).getTime();
        }

        /**
         * Returns true only when the manager finds a SpecialTransport for the bundle, that
         * transport has no automatic extension, and the bundle state is NEW. A null bundle or an
         * unfound transport keeps the duration visible.
         */
        private boolean shouldHideDuration(final SybeRa bundle) {
            // для новых заказов и без автоматического продления не показываем продолжительность
            if (bundle == null)
                return false;

            SybeRaManager bundleManager = SybeRaManager.getInstance();
            SpecialTransport specialTransport = bundleManager.findBundleFor(bundle);
            if (specialTransport == null)
                return false;

            boolean automaticalExtension = specialTransport.isAutomaticExtension();
            boolean isNewBundle = bundle.getState() == SybeRa.State.NEW;
            return !automaticalExtension && isNewBundle;
        }

        /**
         * Only the first address is shown. An empty list or a null first entry leaves both address
         * views empty.
         */
        private void bindAddresses(final SybeRa bundle){
            List<Address> addresses = bundle.getAddresses();
            // Both views are cleared first because a recycled holder keeps the previous row's
            // text, and the early returns below would otherwise leave that text in place.
            addressTitleText.setText(null);
            addressSubTitleText.setText(null);
            if (addresses == null || addresses.isEmpty())
                return;

            Address address = addresses.get(0);
            if (address == null)
                return;

            addressTitleText.setText(address.getFormattedAddress(Address.AddressType.DEPARTURE, ", "));
            addressSubTitleText.setText(address.getSubtitle());
        }

        private void bindTitle(final SybeRa bundle){
//            1. Номер заказа + статус
            Locale locale = LanguageManager.getInstance().getCurrentLocale();
            // Uses the app's current locale, so a bundle numbered 42 in a state named "New" shows
            // "№42 New".
            stateText.setText(String.format(locale,"№%d %s",bundle.getNumber(), bundle.getStateName()));

        }

        /**
         * A hidden duration uses GONE, so the view takes no space. Otherwise the duration resource
         * pattern is filled with getDuration and the view is made visible again, which matters
         * when a recycled holder was hidden before.
         */
        private void bindDuration(final SybeRa bundle) {
            if (shouldHideDuration(bundle)){
                durationText.setVisibility(View.GONE);
            }
            else{
                String pattern = TaxophoneApplication.instance()
                        .getResources()
                        .getString(R.string.special_transport_state_duration);
                durationText.setText(String.format(pattern, bundle.getDuration()));
                durationText.setVisibility(View.VISIBLE);
            }
        }

        /**
         * An empty or null start time hides the header. Otherwise the string is parsed to a
         * Calendar and shifted by the bundle offset in computeStartDate. The header resource
         * format then receives two arguments: the date as dd.MM.yyyy first, and the time as
         * 24-hour HH:mm second.
         */
        private void bindDateTime(final SybeRa bundle){
//            "Дата и время: (DD.MM.YYYY с указанием времени Чч:MM)"
            TaxophoneApplication application = TaxophoneApplication.getApplication();

            if (TextUtils.isEmpty(bundle.getStartTime())) {
                dateTimeText.setText(null);
                dateTimeText.setVisibility(View.GONE);
            }
            else{
                Calendar startDate = DateUtils.parseCalendar(bundle.getStartTime());
                Locale locale = LanguageManager.getInstance().getCurrentLocale();

                String datePattern = "dd.MM.yyyy";
                SimpleDateFormat sdfDate = new SimpleDateFormat(datePattern, locale);
                SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", locale);

                String format = application.getResources().getString(R.string.special_transport_state_view_header);
                Date computedDate = computeStartDate(bundle, startDate.getTime());
                dateTimeText.setText(String.format(format, sdfDate.format(computedDate), sdfTime.format(computedDate)));

                dateTimeText.setVisibility(View.VISIBLE);
            }
        }


        /**
         * Finds the transport by id among the filtered list, and the first match wins. With no
         * list or no match the work name view is cleared.
         */
        private void bindWorkName(final SybeRa bundle){
//            1. Наименование работы
            workNameText.setText(null);
            // Only the manager's filtered list is searched, so a transport that is not in it
            // leaves the work name blank.
            List<SpecialTransport> filteredBundles = SybeRaManager.getInstance().getFilteredBundles();
            if (filteredBundles == null)
                return;

            SpecialTransport specialTransport = null;
            for (SpecialTransport spTransport : filteredBundles) {
                if (spTransport.getId() == bundle.getSpecialTransportId()){
                    specialTransport = spTransport;
                    break;
                }
            }

            if (specialTransport == null)
                return;

            workNameText.setText(specialTransport.getName());
        }

        /**
         * The position indexes straight into bundles. A null entry skips all field binding, but
         * setupItemView still runs for the row.
         */
        void bind(int position) {
            // заказ
            SybeRa bundle = bundles.get(position);
            if (bundle != null) {
                // 1. Заголовок
                bindTitle(bundle);
                // 2. Дата заказа
                bindDateTime(bundle);
                // 3. Работа
                bindWorkName(bundle);
                // 4. Адреса
                bindAddresses(bundle);
                // 5. Продолжительность заказа
                bindDuration(bundle);
            }
            setupItemView(rootView, position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BundleViewHolder bundleViewHolder, int position) {
        bundleViewHolder.bind(position);
    }

    @NonNull
    @Override
    public BundleViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.list_item_bundles, viewGroup, false);

        return new BundleViewHolder(view);
    }

    /**
     * Keeps the caller's list by reference, so later changes to it appear on the next bind.
     * Nothing here triggers a refresh.
     */
    public void setBundles(List<SybeRa> bundles) {
        this.bundles = bundles;
    }

    @Override
    public int getItemCount() {
        if(bundles != null) {
            return bundles.size();
        } else {
            return 0;
        }
    }
}
