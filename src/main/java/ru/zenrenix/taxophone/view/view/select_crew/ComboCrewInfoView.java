/*
 * Combines a CrewInfoView, a status line and a placeholder, and switches between placeholder and
 * content based on the order given to setContent and on when the inner view's image loads finish.
 * setContent stores the order, its state and crew, and may reset the inner load subjects and
 * subscribe to them again. When the merged completion arrives on the main thread, showContent
 * hides the placeholder and reveals the content. updateView pushes the status text and crew into
 * the inner view only while active is true, and cancelLoading tears down both the subscription and
 * the inner loader.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import crews.Crew;

import logging.ErrorLogger;

import app.order.OrderManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class ComboCrewInfoView extends BaseView {

    /**
     * Set up in bindViews with setSubscribeLoadEnd(true), so its image loads complete the subjects
     * that this view waits on.
     */
    private CrewInfoView crewInfoView;

    private TextView statusMessageView;
    private CrewSelectedViewPlaceholder crewPlaceholder;

    /**
     * crew and orderState are copied from the order in setContent; when setContent gets null they
     * keep their previous values, while order becomes null.
     */
    private Crew crew;
    private String orderState;
    private Order order;
    private Disposable loadSubscription;

    /**
     * Starts true, and only showOrderCancelled changes it (to false); nothing here sets it back.
     */
    private boolean active = true;

    public ComboCrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupLayout();
    }

    private void setupLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_combo_crew_info_view, this, true);

        bindViews();
    }

    private void bindViews() {
        crewInfoView = findViewById(R.id.crews_info_view);
        crewInfoView.setSubscribeLoadEnd(true);

        statusMessageView = findViewById(R.id.status_message);

        crewPlaceholder = findViewById(R.id.crew_info_placeholder);
    }

    /**
     * Runs when both load subjects have completed. Turning subscribeLoadEnd off afterwards means
     * later loads in CrewInfoView receive null instead of a subject, and some branches return
     * without completing one.
     */
    private void showContent() {
        crewPlaceholder.setVisibility(View.GONE);

        statusMessageView.setVisibility(View.VISIBLE);
        crewInfoView.setVisibility(View.VISIBLE);
        crewInfoView.setSubscribeLoadEnd(false);
    }

    /**
     * Any previous subscription is disposed first so only one completion handler is live. Work is
     * observed on the main thread because showContent changes view visibility, and an error is
     * only logged, which leaves the placeholder showing.
     */
    private void subscribeToLoads() {
        if (loadSubscription != null) {
            loadSubscription.dispose();
        }
        loadSubscription = crewInfoView.getCrewInfoLoadSubject()
                                       .subscribeOn(Schedulers.io())
                                       .observeOn(AndroidSchedulers.mainThread())
                                       .subscribe(this::showContent, ErrorLogger.getInstance()::logError);
    }

    private void pushAvailableCrew() {
        crewInfoView.setAvailableCrew(crew);
    }

    /**
     * A null state text sets the line to GONE; setText runs either way, so stale text is also
     * replaced.
     */
    private void updateStatusText() {
        if (statusMessageView != null) {
            String statusText = getStateString();
            statusMessageView.setVisibility(statusText != null ? View.VISIBLE : View.GONE);
            statusMessageView.setText(statusText);
        }
    }

    /**
     * The format "%s %s" joins the elapsed-time prefix and the arrival time in
     * CrewInfoView.getStateText, so a prefix P and a time T give "P T".
     */
    private String getStateString() {
        if (orderState != null) {

            return crewInfoView.getStateText(orderState, order, "%s %s");
        }

        return null;
    }

    /**
     * setAvailableCrew already calls crewInfoView.updateView, so the explicit call after it
     * refreshes the inner view a second time. Once showOrderCancelled has run, the whole method
     * does nothing.
     */
    @Override
    protected void updateView() {
        if (active) {
            updateStatusText();
            pushAvailableCrew();
            crewInfoView.updateView();
        }
    }

    /**
     * Null-safe on both sides; the inner view builds its renderer only on its first attach, so
     * later loaders have no effect there.
     */
    public void attachLoader(@Nullable CompositeDisposable loader) {
        if (crewInfoView != null && loader != null) {
            crewInfoView.attachLoader(loader);
        }
    }

    /**
     * Returns whether all driver info sub-views of the crew info view are hidden
     */
    public boolean isEmpty() {
        return crewInfoView.isDriverInfoHidden();
    }

    /**
     * Disposing the subscription stops showContent from firing later; the field is cleared only if
     * the subscription was still live, and the inner loader is disposed in every case.
     */
    public void cancelLoading() {
        if (loadSubscription != null && !loadSubscription.isDisposed()) {
            loadSubscription.dispose();
            loadSubscription = null;
        }

        crewInfoView.cancelLoad();
    }

    /**
     * Because active becomes false, later updateView calls no longer overwrite this text with the
     * state text.
     */
    public void showOrderCancelled() {
        active = false;
        statusMessageView.setText(R.string.finish_order_cancelled_warning_title);
    }

    /**
     * Adds the full heights of the crew info view and the status line, plus one small_margin
     * dimension converted to whole pixels.
     */
    public int getInnerHeight() {
        return AnimationUtils.getFullHeight(crewInfoView)
                + AnimationUtils.getFullHeight(statusMessageView)
                + (int) getResources().getDimension(R.dimen.small_margin);
    }

    /**
     * Returns the status message view.
     */
    public View getStateView() {
        return statusMessageView;
    }

    /**
     * Stores the order data and restarts the crew info loading when needed
     */
    public void setContent(@Nullable Order order) {
        // The order is stored before the null check because getStateString reads it during the
        // next updateView.
        this.order = order;

        if (order != null) {

            orderState = order.getState();
            crew = order.getCrew();
            // The crew currently shown by the inner view, compared against the new crew to decide
            // whether loading restarts.
            Crew crewOld = crewInfoView.getAvailableCrew();

            // Loading is restarted when there is no crew, when no crew was shown yet or the crew
            // equals the one already shown, or in crew selection mode. A different new crew
            // outside selection mode keeps the current subjects. The crew reaches CrewInfoView
            // only through updateView.
            if (crew == null || crewOld == null || crewOld.equals(crew)
                || OrderManager.getInstance().isCrewSelectionEnabled()) {

                // The reset must come before subscribeToLoads, because getCrewInfoLoadSubject
                // reads the current subjects; subscribing first would wait on the old, possibly
                // completed, subjects and fire at once.
                crewInfoView.setSubscribeLoadEnd(true);
                crewInfoView.resetLoadSubjects();

                subscribeToLoads();
            }

        } else {
            // With no order the placeholder shows; the content is set to INVISIBLE rather than
            // GONE, so it keeps its layout space.
            crewPlaceholder.setVisibility(View.VISIBLE);

            statusMessageView.setVisibility(View.INVISIBLE);
            crewInfoView.setVisibility(View.INVISIBLE);
        }
    }
}
