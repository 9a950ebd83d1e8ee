/*
 * Shows one of three crew lists, picked by FragmentType from AppSettings, in a RecyclerView, or
 * shows an empty-list message in its place. reloadCrews refills the local list and wraps the work
 * in listener onLoadStart and onLoadFinished calls and a white overlay. It also clears the ready
 * flag while it runs, so clicks are ignored until it finishes. A click stores the chosen crew in
 * OrderManager, marks the selection as made from the list, notifies the listener, and logs and
 * flushes an analytics event. Scroll changes are reported to the listener as two booleans.
 */
package app.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsManager;
import app.base.BaseFragment;
import crews.Crew;
import app.order.OrderManager;
import recycler.BaseRecyclerAdapter;
import settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.adapters.CrewInfoAdapter;
import ru.zenrenix.taxophone.view.adapters.ItemDecorations;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;

public class CrewListFragment extends BaseFragment {
    /**
     * List that click positions index into; loadCrews clears and refills it in place, and
     * showCrewList passes it to the adapter.
     */
    private final List<Crew> crews = new ArrayList<>();

    private RecyclerView recyclerView;
    private CrewInfoAdapter adapter;
    private TextView emptyMessage;
    private View whiteBackground;

    /**
     * Chooses which AppSettings list loadCrews reads; set only through newInstance.
     */
    private SelectCrewPagerView.FragmentType fragmentType;

    private CrewListListener listener;

    /**
     * False while reloadCrews runs; onCrewClick ignores taps until it is true again.
     */
    private boolean ready;

    /**
     * Слушатель, который уведомит местоположение скролла
     */
    private void attachScrollListener() {
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) is true when more content lies below; -1 checks for
                // content above.
                boolean scrolling = recyclerView.canScrollVertically(1);
                boolean top = recyclerView.canScrollVertically(-1);

                if (CrewListFragment.this.listener != null) {
                    // If the list can scroll either way, the first value is the downward flag as
                    // is; if it cannot scroll at all, true is sent. Example: a short list that
                    // fits on screen has scrolling=false and top=false, so the listener gets
                    // (true, false).
                    CrewListFragment.this.listener.onScrollStateChanged(scrolling || top ? scrolling : true, top);
                }
            }
        });
    }

    public static CrewListFragment newInstance(SelectCrewPagerView.FragmentType fragmentType, CrewListListener listener) {
        CrewListFragment fragment = new CrewListFragment();
        // Both values go into fields rather than the arguments Bundle.
        fragment.fragmentType = fragmentType;
        fragment.listener = listener;
        return fragment;
    }

    private BaseRecyclerAdapter.CrewClickListener createClickListener() {
        return this::onCrewClick;
    }

    private void createAdapter() {
        // Created in onCreate, before any views exist; setupRecycler attaches it after the first
        // reloadCrews has filled it.
        this.adapter = new CrewInfoAdapter(getContext());
        this.adapter.setOnItemClickListener(createClickListener());
    }

    private void setupRecycler() {
        if (this.recyclerView != null) {
            this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // A pool size of 0 for view type 0 keeps no spare views of that type, so every row of
            // that type is created anew.
            this.recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

            if (this.adapter != null) {
                this.recyclerView.setAdapter(this.adapter);
            }
        }
    }

    private void bindViews(View view) {
        this.recyclerView = view.findViewById(R.id.available_crews_recycler_view);
        this.emptyMessage = view.findViewById(R.id.no_available_crews_message);
        this.whiteBackground = view.findViewById(R.id.white_background);
    }

    /**
     * Реакция на нажатие из элемент списка
     *
     * @param position Позиция элемента в списке
     */
    private void onCrewClick(int position) {
        if (!this.ready) {
            return;
        }

        // Ignores positions past the end of the current list, for example a click that arrives for
        // a row the last reload removed.
        if (position >= this.crews.size()) {
            return;
        }

        AppSettings settings = AppSettings.getInstance();
        // The from-list flag and the selected crew are stored before the listener is told, so
        // onSelected sees both.
        settings.setSelectedFromList(true);

        OrderManager orderManager = OrderManager.getInstance();
        orderManager.setSelectedCrew(this.crews.get(position));

        if (this.listener != null) {
            listener.onSelected();
        }

        // Analytics run last, after OrderManager and the listener are updated.
        finishSelection();
    }

    private void sendSelectEvent() {
        AnalyticsManager.getInstance().logEvent("on_crew_select_from_list", new Bundle());
    }


    private void updateList() {
        // An empty list, including one left empty because lists were not loaded, leads to the
        // empty message.
        if (!this.crews.isEmpty()) {
            showCrewList();
        } else {
            showEmptyMessage();
        }
    }

    /**
     * Завершение выбора
     */
    private void finishSelection() {
        sendSelectEvent();
        AnalyticsManager.getInstance().flush();
    }

    /**
     * Задание отступов для RecycleView
     */
    private void addItemDecoration() {
        Resources resources = TaxophoneApplication.instance().getResources();
        int padding = (int) resources.getDimension(R.dimen.pre_screen_add_favorite_start_padding);
        ItemDecorations.PaddingItemDecoration decoration = new ItemDecorations.PaddingItemDecoration(padding, padding);
        this.recyclerView.addItemDecoration(decoration);
    }

    /**
     * Отображение сообщения пустого списка и скрытие самого списка
     */
    private void showEmptyMessage() {
        if (this.recyclerView != null) {
            // The adapter is emptied as well as hidden, so stale rows do not come back when the
            // list is shown again.
            this.adapter.setCrews(new ArrayList<>());
            this.adapter.notifyDataSetChanged();
            this.recyclerView.setVisibility(View.GONE);
        }

        if (this.emptyMessage != null) {
            this.emptyMessage.setText(R.string.available_crews_no_available_crews);
            this.emptyMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Смена внешнего вида перед/после загрузки
     */
    public void reloadCrews() {
        // Runs synchronously: the overlay is shown and hidden, and ready is toggled, within this
        // one call. It needs whiteBackground bound, so it may run only after onViewCreated.
        ready = false;

        whiteBackground.setVisibility(View.VISIBLE);

        if (this.listener != null) {
            this.listener.onLoadStart();
        }

        loadCrews();
        updateList();

        if (this.listener != null) {
            this.listener.onLoadFinished();
        }

        whiteBackground.setVisibility(View.GONE);

        ready = true;
    }

    private void loadCrews() {
        this.crews.clear();

        OrderManager orderManager = OrderManager.getInstance();
        AppSettings settings = AppSettings.getInstance();

        // Until the lists are marked loaded, crews stays empty and updateList shows the empty
        // message.
        if (!settings.isCrewListsLoaded()) {
            return;
        }

        List<Crew> source = null;

        // A fragmentType that matches none of the three values, including null, leaves source
        // null, and the list stays empty.
        if (this.fragmentType == SelectCrewPagerView.FragmentType.NEAREST) {
            source = settings.getNearestCrews();
        } else if (this.fragmentType == SelectCrewPagerView.FragmentType.FEATURED) {
            source = settings.getMostRatedCrews();
        } else if (this.fragmentType == SelectCrewPagerView.FragmentType.FAVORITE) {
            source = settings.getFavouriteCrews();
        }
        crews.addAll(source != null ? source : new ArrayList<>());
    }

    /**
     * Отображение заполненного списка и скрытие глобального пустого сообщения
     */
    private void showCrewList() {
        if (this.emptyMessage != null) {
            this.emptyMessage.setVisibility(View.GONE);
        }

        if (this.adapter != null) {
            this.adapter.setCrews(this.crews);
            this.adapter.notifyDataSetChanged();
            // The recycler is shown only when an adapter exists; the visibility change sits inside
            // the adapter check.
            this.recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crew_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);

        // The list is filled before setupRecycler attaches the adapter, so the adapter already
        // holds the crews when it is set.
        reloadCrews();

        setupRecycler();
        // The decoration and the scroll listener are added once per created view, with equal start
        // and end padding read from the dimension resource.
        addItemDecoration();
        attachScrollListener();
    }

    public void stopAdapter() {
        // Clears the adapter's disposables; the adapter must exist, which holds after onCreate.
        this.adapter.clearDisposables();
    }

    public int getCrewCount() {
        return this.adapter.getItemHeight();
    }

    /**
     * Слушатель, который поможет реагировать на View по разному
     */
    public interface CrewListListener {
        /**
         * Начала загрузки списка экипажей
         */
        void onLoadStart();

        /**
         * Окончание загрузки списка экипажей
         */
        void onLoadFinished();

        /**
         * Позиция скролла изменилась
         *
         * @param isScrolling Можно ли прокрутить список вниз (true, если список не прокручивается вовсе)
         * @param isTop       Можно ли прокрутить список вверх
         */
        void onScrollStateChanged(boolean isScrolling, boolean isTop);

        /**
         * Происходит в момент выбора экипажа
         */
        void onSelected();
    }
}
