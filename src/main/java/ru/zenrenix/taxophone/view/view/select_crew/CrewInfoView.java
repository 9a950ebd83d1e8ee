/*
 * Shows one crew: car mark, plate, estimate and ETA, seats, rating, favorite star, driver names,
 * driver photo and crew category image. What is visible depends on AppSettings, ModeManager,
 * OrderManager and the type of the hosting activity. setAvailableCrew stores the crew and runs
 * updateView, which calls each step in a fixed order. Image, name, rating and ETA binding goes
 * through the CrewInfoRenderer created on the first attachLoader, and most of it is skipped until
 * then. Two BehaviorSubjects mark the end of the driver photo step and the crew image step;
 * getCrewInfoLoadSubject merges them so a container can wait for both, and resetLoadSubjects must
 * run before each new wait.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import crews.Crew;

import utils.DateUtils;
import helpers.DecimalFormats;

import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Locale;

import modes.ModeManager;

import app.order.OrderManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.BundlesHistoryActivity;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.adapters.CrewInfoAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import settings.AppSettings;

public class CrewInfoView extends BaseView {

    private ViewGroup root;

    private TextView crewMarkView;
    private TextView crewNumberView;
    private TextView crewEstimateView;

    private ImageView sittingPositionImage;
    private TextView sittingPositionValue;

    private ImageView ratingStarImage;
    private TextView ratingView;
    private ImageView favoriteImage;

    private ImageView driverPhoto;
    private ImageView crewInfoImage;

    private ProgressBar driverPhotoWaitBar;
    private ProgressBar crewInfoWaitBar;

    private TextView driverName0;
    private TextView driverName1;
    private TextView driverName2;

    private View clickableArea;

    private Crew crew;
    /**
     * Created once in attachLoader; while it is null, most image, name, rating and ETA bindings
     * are skipped.
     */
    private CrewInfoAdapter.CrewInfoRenderer presenter;

    /**
     * Kept so cancelLoad can dispose it; the renderer is built with the same instance.
     */
    private CompositeDisposable loader;

    /**
     * Void subjects carry no items, so only their completion matters. Each completes at most once,
     * and further onComplete calls are ignored until resetLoadSubjects replaces them.
     */
    private BehaviorSubject<Void> photoLoadSubject = BehaviorSubject.create();
    private BehaviorSubject<Void> infoLoadSubject = BehaviorSubject.create();

    /**
     * When true, the asynchronous image paths receive a subject to complete when their load ends.
     * When false they receive null, and the Base64 and URL paths return before the common
     * completion.
     */
    private boolean subscribeLoadEnd = true;

    private View crewInfoSpace;

    public CrewInfoView(Context context) {
        super(context);

        bindViews();
    }

    public CrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        bindViews();
    }

    /**
     * Returns whether drivers photo and crew type icon are not visible for current crew
     * because exist app settings which can prohibit that
     */
    private boolean isCrewInfoHidden() {
        boolean loadPhoto = AppSettings.getInstance().isDriverPhotoShown();
        boolean isCrewCategoryShow = AppSettings.getInstance().isCrewCategoryShown();
        // A null crew counts as having no name, so with both settings off the method reports the
        // info as hidden.
        boolean hasDriverName = crew != null
                && !TextUtils.isEmpty(crew.getName());

        return !loadPhoto && !isCrewCategoryShow && !hasDriverName;
    }

    /**
     * Called from both constructors, so every child is cached before any update reads it.
     */
    private void bindViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_selected_crew_info_view, this, true);

        root = findViewById(R.id.root);
        crewMarkView = findViewById(R.id.crew_mark);
        crewNumberView = findViewById(R.id.crew_number);
        crewEstimateView = findViewById(R.id.crew_estimate);
        sittingPositionImage = findViewById(R.id.sitting_position);
        sittingPositionValue = findViewById(R.id.sitting_position_value);
        ratingStarImage = findViewById(R.id.available_crew_rating_star);
        ratingView = findViewById(R.id.available_crew_rating);
        favoriteImage = findViewById(R.id.crew_favorite);

        crewInfoImage = findViewById(R.id.crew_info_image);
        driverPhoto = findViewById(R.id.driver_photo);

        driverPhotoWaitBar = findViewById(R.id.driver_photo_load_wait_bar);
        driverName0 = findViewById(R.id.driver_name_0);
        driverName1 = findViewById(R.id.driver_name_1);
        driverName2 = findViewById(R.id.driver_name_2);

        crewInfoWaitBar = findViewById(R.id.crew_info_wait_bar);

        clickableArea = findViewById(R.id.clickable_area);
        crewInfoSpace = findViewById(R.id.crew_info_space);
    }

    /**
     * True when OrderManager has a selected crew, or when the current order exists and has a crew;
     * updateEstimate uses this to leave out the ETA.
     */
    private boolean hasCrewOrOrder() {
        if (OrderManager.getInstance().getSelectedCrew() != null) {
            return true;
        }

        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order == null) {
            return false;
        }

        if (order.getCrew() == null) {
            return false;
        }

        return true;
    }

    /**
     * Returns false only when the current order exists and is a pre-order; no current order
     * returns true.
     */
    private boolean isOrderNotAccepted() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order == null || !order.isPreOrder();
    }

    /**
     * Invoked through crewMarkView.post in updateCrewMark, so the text and visibility change on a
     * later pass of the UI thread.
     */
    private void setCrewMarkText(String text) {
        crewMarkView.setText(text);
        crewMarkView.setVisibility(View.VISIBLE);
    }

    private void loadCrewImage() {
        if (crew != null) {
            if (AppSettings.getInstance().isCrewCategoryShown()) {
                crewInfoImage.setVisibility(View.VISIBLE);

                // The renderer callbacks get the info subject only when subscribeLoadEnd is true;
                // otherwise they get null.
                BehaviorSubject<Void> crewMarkSubjectImage = subscribeLoadEnd
                        ? infoLoadSubject : null;

                // A missing or empty category photo shows the wait bar and lets the renderer fetch
                // the image. Simple mode binds and then completes the subject right away, while
                // other modes pass the subject to bindPhotoWithCallback.
                if (crew.getCrewPhoto() == null || crew.getCrewPhoto().isEmpty()) {
                    crewInfoWaitBar.setVisibility(View.VISIBLE);

                    if (presenter != null) {
                        if (ModeManager.getInstance().isSimpleMode()) {
                            presenter.bindPhoto(crew, crewInfoImage, crewInfoWaitBar);
                            if (crewMarkSubjectImage != null) {
                                crewMarkSubjectImage.onComplete();
                            }
                        } else {
                            presenter.bindPhotoWithCallback(
                                    crew, crewInfoImage, crewInfoWaitBar, crewMarkSubjectImage);
                        }
                    }
                    // Returns before the common completion below. In non-simple mode the
                    // presenter is given the subject, and in simple mode the subject is completed
                    // right after the bind.
                    return;
                } else if (!crew.getCrewPhoto().equalsIgnoreCase("No photo")) {

                    // Any photo string other than the case-insensitive "No photo" marker is
                    // decoded as Base64 by the renderer. When subscribeLoadEnd is off, the method
                    // returns without completing infoLoadSubject.
                    crewInfoWaitBar.setVisibility(View.GONE);

                    if (presenter == null) {
                        return;
                    }

                    presenter.loadBase64Image(crew.getCrewPhoto(), crewInfoImage, crew);

                    if (!subscribeLoadEnd) {
                        return;
                    }
                } else {

                    // The "No photo" marker shows the icon for the crew type id and then falls
                    // through to the completion below.
                    crewInfoWaitBar.setVisibility(View.GONE);

                    if (presenter == null) {
                        return;
                    }

                    presenter.bindCrewTypeIcon(crewInfoImage, crew.getCrewTypeId());

                    crewInfoImage.setVisibility(View.VISIBLE);
                }
            } else {
                // With category display off, a missing renderer returns without completing the
                // subject; otherwise the image is cleared and hidden if isCrewInfoHidden is true,
                // or shows the type icon if not.
                if (presenter == null) {
                    return;
                }

                if (isCrewInfoHidden()) {
                    crewInfoImage.setVisibility(View.GONE);
                    crewInfoImage.setImageDrawable(null);
                } else {
                    presenter.bindCrewTypeIcon(crewInfoImage, crew.getCrewTypeId());

                    crewInfoImage.setVisibility(View.VISIBLE);
                }
            }

            // Reached by the Base64 path (only when subscribeLoadEnd is true), by the "No photo"
            // path and by the category-off path when a renderer exists.
            infoLoadSubject.onComplete();
        } else {
            // With no crew the wait bar and image are cleared and infoLoadSubject is left pending.
            crewInfoWaitBar.setVisibility(View.GONE);
            crewInfoImage.setImageDrawable(null);
        }
    }

    private void loadDriverPhoto() {
        if (crew != null) {

            boolean photoShow = AppSettings.getInstance().isDriverPhotoShown();

            if (photoShow) {

                driverPhoto.setVisibility(View.VISIBLE);

                String driverPhotoSrc = crew.getPhoto();

                // With no photo URL, bindAvatar gets the subject only when subscribeLoadEnd is
                // true, and the method returns before the common completion, so completion is left
                // to the renderer.
                if (TextUtils.isEmpty(driverPhotoSrc)) {
                    if (presenter != null) {
                        presenter.bindAvatar(driverPhoto, crew,
                                driverPhotoWaitBar, subscribeLoadEnd ? photoLoadSubject : null);
                    }
                    return;
                }

                if (presenter == null) {
                    return;
                }

                // A URL photo is loaded without a subject; the subject is completed below only
                // when subscribeLoadEnd is true.
                presenter.loadImage(driverPhoto, driverPhotoSrc, driverPhotoWaitBar, crew);

                if (!subscribeLoadEnd) {
                    return;
                }
            } else {

                // With photos disabled, a named crew gets the tinted default icon and a nameless
                // crew hides the view; both cases then complete the subject.
                if (TextUtils.isEmpty(crew.getName())) {

                    driverPhoto.setImageDrawable(null);
                    driverPhoto.setVisibility(View.GONE);
                } else {

                    driverPhoto.setImageDrawable(BitmapUtils.getTintedIcon(
                            Crew.getDefaultDriverIcon(), R.color.auth_view_user_profile_icon_color));
                    driverPhoto.setVisibility(View.VISIBLE);
                }
            }

            photoLoadSubject.onComplete();
        }
    }

    /**
     * False when the formatted rating is empty or "0.0", when the current order is a pre-order,
     * when OrderManager hides estimates, or on either history screen. For example, a rating of
     * "4.5" with no current order, estimates not hidden and a non-history activity gives true.
     */
    private boolean isEstimateVisible(@Nullable String appraise) {
        boolean showEstimate;
        if (TextUtils.isEmpty(appraise)
            || appraise.equals("0.0")
            || !isOrderNotAccepted()
            || OrderManager.getInstance().isEstimateHidden()
            || getContext() instanceof BundlesHistoryActivity
            || getContext() instanceof OrdersHistoryActivity) {

            showEstimate = false;
        } else {
            showEstimate = true;
        }
        return showEstimate;
    }

    private void updateBackground() {
        boolean isStatusActivity =
                getContext() instanceof BundlesStatusActivity
                        || getContext() instanceof BundlesHistoryActivity
                        || getContext() instanceof OrdersHistoryActivity;

        // Clicks are blocked on any status or history screen, and also whenever this view has a
        // crew and a current order exists.
        boolean blockUserClicks = isStatusActivity || (this.crew != null && OrderManager.getInstance().getCurrentOrder() != null);
        clickableArea.setEnabled(!blockUserClicks);

        int paddingMargin = (int) getResources().getDimension(R.dimen.crew_image_margin);

        // The orders history screen gets a white background and a smaller top padding
        // (micro_margin); every other screen gets the drawable background with crew_image_margin
        // on all four sides.
        if (getContext() instanceof OrdersHistoryActivity) {

            int color = ContextCompat.getColor(getContext(), R.color.white);

            root.setBackgroundColor(color);

            int paddingTopBottom = (int) getResources().getDimension(R.dimen.micro_margin);
            root.setPadding(paddingMargin, paddingTopBottom, paddingMargin, paddingMargin);
        } else {

            root.setBackgroundResource(R.drawable.crew_info_background);

            root.setPadding(paddingMargin, paddingMargin, paddingMargin, paddingMargin);
        }
    }

    private void updateCrewMark() {
        if (crew != null) {
            // Missing parts become empty strings, so mark "A", a null model and color "B" give "A
            // B" with two spaces; an all-null crew gives "  ", which trims to empty and hides the
            // view.
            String crewMark = String.format("%1$s %2$s %3$s",
                    (crew.getCarMark() != null ? crew.getCarMark() : ""),
                    (crew.getCarModel() != null ? crew.getCarModel() : ""),
                    (crew.getCarColor() != null ? crew.getCarColor() : ""));

            if (!TextUtils.isEmpty(crewMark.trim())) {
                String textViewText = crewMarkView.getText().toString();
                // The post is skipped when the shown text already equals the new text, so an
                // unchanged mark is not queued again.
                if (!textViewText.equals(crewMark)) {

                    crewMarkView.post(() -> setCrewMarkText(crewMark));
                }
            } else {
                crewMarkView.setText(null);
                crewMarkView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * An empty plate sets null text, which clears the view; the visibility of the plate view is
     * never changed here.
     */
    private void updateCrewNumber() {
        if (crew != null) {
            String crewNumber = null;

            if (!TextUtils.isEmpty(crew.getCarNumber())) {
                crewNumber = crew.getCarNumber();
            }

            crewNumberView.setText(crewNumber);
        }
    }

    /**
     * When the info is hidden, all three name views are set to GONE; otherwise, without a crew or
     * renderer, the names keep whatever they showed before.
     */
    private void updateDriverNames() {
        if (!isCrewInfoHidden()) {

            if (crew != null && presenter != null) {
                presenter.bindNames(crew, driverName0, driverName1, driverName2);
            }
        } else {
            driverName0.setVisibility(View.GONE);
            driverName1.setVisibility(View.GONE);
            driverName2.setVisibility(View.GONE);
        }
    }

    private void updateFavorite() {
        if (crew != null) {

            Drawable d = BitmapUtils.getTintedDrawable(R.drawable.icon_favorite, R.color.accent);

            favoriteImage.setImageDrawable(d);

            // The star shows only when favorites are enabled in AppSettings and the crew is a
            // favorite.
            favoriteImage.setVisibility(AppSettings.getInstance().isFavouritesEnabled() && crew.isFavorite() ? View.VISIBLE : View.GONE);
        }
    }

    private void updateRating() {
        if (crew != null && !ModeManager.getInstance().isSimpleMode()) {
            if (presenter != null) {
                presenter.showRating(crew, ratingStarImage);
                presenter.showRatingText(crew, ratingView);

                // Reads the seat icon visibility that updateSittingPosition set earlier in
                // updateView. If the icon is not visible, the star's left margin is zeroed so it
                // starts where the icon would have been.
                if (sittingPositionImage.getVisibility() != VISIBLE) {
                    MarginLayoutParams p = (MarginLayoutParams) ratingStarImage.getLayoutParams();
                    p.leftMargin = 0;
                    ratingStarImage.setLayoutParams(p);
                }
            }
            updateSittingPosition();
            updateFavorite();
        } else {
            // In simple mode or with no crew, the rating, seats and favorite star are all hidden,
            // and the estimate's left margin is zeroed so it starts at the left edge.
            ratingStarImage.setVisibility(View.GONE);
            ratingView.setVisibility(View.GONE);

            sittingPositionValue.setVisibility(View.GONE);
            sittingPositionImage.setVisibility(View.GONE);

            favoriteImage.setVisibility(View.GONE);

            MarginLayoutParams p = (MarginLayoutParams) crewEstimateView.getLayoutParams();
            p.leftMargin = 0;
            crewEstimateView.setLayoutParams(p);
            crewEstimateView.requestLayout();
        }
    }

    private void updateSittingPosition() {
        // Seats show only for a count above zero; a count of 4 gives "x 4", and Locale.US keeps
        // the digits ASCII.
        final boolean isVisible = crew != null && crew.getSeatsCount() > 0;
        if (isVisible) {
            sittingPositionImage.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_sitting_pos));
            sittingPositionValue.setText(String.format(Locale.US, "x %1$d", crew.getSeatsCount()));

            sittingPositionImage.setVisibility(View.VISIBLE);
            sittingPositionValue.setVisibility(View.VISIBLE);
        } else {
            sittingPositionImage.setVisibility(View.GONE);

            sittingPositionValue.setText(null);
            sittingPositionValue.setVisibility(View.GONE);
        }
    }

    private void updateEstimate() {
        if (crew != null) {
            String appraise = DecimalFormats.formatValue(crew.getRating());

            String estimate = null;
            String timeToArrive = null;

            boolean showEstimate = isEstimateVisible(appraise);

            if (showEstimate) {

                // The rating text is parsed back and formatted as the estimate; without a renderer
                // the ETA is an empty string.
                estimate = DecimalFormats.formatEstimate(DecimalFormats.parseValue(appraise));

                if (presenter != null) {
                    timeToArrive = presenter.formatEta(crew);
                } else {
                    timeToArrive = "";
                }

                // The ETA is appended only when there is neither a selected crew nor a current
                // order with a crew; an estimate E and ETA T give "E T".
                if (!hasCrewOrOrder()) {
                    crewEstimateView.setText(String.format("%1$s %2$s", estimate, timeToArrive));
                } else {
                    crewEstimateView.setText(estimate);
                }

                crewEstimateView.setVisibility(View.VISIBLE);

            } else {

                crewEstimateView.setText(null);
                // The hidden estimate uses INVISIBLE, so it keeps its layout space.
                crewEstimateView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setSpaceVisible(boolean isVisible) {
        crewInfoSpace.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateView() {
        // updateSittingPosition runs before updateRating because updateRating reads the seat icon
        // visibility. setSpaceVisible runs last and shows the spacer exactly when isCrewInfoHidden
        // is true.
        if (crew != null) {
            updateCrewMark();
            updateCrewNumber();
            updateDriverNames();
            loadDriverPhoto();
            loadCrewImage();
            updateBackground();
            updateSittingPosition();
            updateRating();
            updateEstimate();
            setSpaceVisible(isCrewInfoHidden());
        } else {
            // A null crew only clears Glide's memory cache; the views keep whatever they last
            // showed.
            Glide.get(TaxophoneApplication.instance()).clearMemory();
        }
    }

    public String getStateText(String orderState, Order order, String format) {
        if (orderState != null) {
            // Maps state codes to status strings, and an unknown or null state returns null. Where
            // format is used, it gets two arguments: an elapsed-time prefix (empty once the time
            // has expired) and the arrival time.
            switch (orderState) {

                case "new":
                    // With crew selection on, a pre-order gives the accepted message with its
                    // time, an order with a crew gives "checking availability", and anything else
                    // gives auto search.
                    if (OrderManager.getInstance().isCrewSelectionEnabled()) {
                        return order != null && order.isPreOrder()
                                ? getContext().getString(R.string.pre_order_accepted_message, DateUtils.formatOrderTime(order, true))
                                : order != null && order.getCrew() != null
                                ? getContext().getString(R.string.available_crews_status_checking_availability)
                                : getResources().getString(R.string.order_list_state_auto_search);
                    }

                    if (OrderManager.getInstance().hasSuggestedCrew()) {
                        return getResources().getString(R.string.suggested_crew_msg);
                    }

                    return getResources().getString(R.string.order_list_state_auto_search);

                case "in_queue":
                    // An in_queue order without a queue arrival time, or no order at all, gives
                    // the arrive-now message.
                    if (order != null) {
                        return order.hasQueueArrivalTime()
                                ? String.format(format, order.isTimeExpired() ?
                                        "" : getContext().getString(R.string.available_crews_status_elapsed_time), order.getQueueArrivalTime())
                                : getContext().getString(R.string.available_crews_time_to_arrive_now_2);
                    }
                    return getContext().getString(R.string.available_crews_time_to_arrive_now_2);

                case "crew_assigned":
                    if (order != null) {
                        return String.format(format, (order.isTimeExpired() ?
                                "" : getContext().getString(R.string.available_crews_status_elapsed_time)), order.getCrewArrivalTime());
                    }
                    // without an order the arrival message is shown

                case "crew_at_place":
                    return getContext().getString(R.string.available_crews_status_crew_arrived_to_departure_address);

                case "moving_to_source_address":
                    return getContext().getString(R.string.on_order_status_moving_to_source_address);

                case "client_inside":
                    return getContext().getString(R.string.available_crews_status_on_the_way);

                case "waiting_confirm":
                case "driver_refused":
                    return getContext().getString(R.string.available_crews_status_checking_availability);
            }
        }

        return null;
    }

    public void attachLoader(CompositeDisposable loader) {
        // Only the first call has any effect: it builds the renderer with that loader, and later
        // loaders are ignored.
        if (presenter == null) {
            this.loader = loader;
            presenter = new CrewInfoAdapter.CrewInfoRenderer(loader, getContext());
        }
    }

    /**
     * Returns whether all crew info sub-views like photo or crew image are not visible
     */
    public boolean isDriverInfoHidden() {
        // Checks the five name and image views directly, so the result reflects the visibility
        // left by the most recent update.
        return driverName0.getVisibility() == View.GONE
                && driverName1.getVisibility() == View.GONE
                && driverName2.getVisibility() == View.GONE
                && driverPhoto.getVisibility() == View.GONE
                && crewInfoImage.getVisibility() == View.GONE;
    }

    public void cancelLoad() {
        // A disposed CompositeDisposable stays disposed, so the check just avoids a second dispose
        // call.
        if (loader != null && !loader.isDisposed()) {
            loader.dispose();
        }
    }

    public Crew getAvailableCrew() {
        return crew;
    }

    public Completable getCrewInfoLoadSubject() {
        // ignoreElements turns each subject into a Completable; the merge completes once both
        // complete and errors if either one errors. The subjects are captured when this method is
        // called, so a later reset does not affect an existing subscription.
        return Completable.mergeArray(
                photoLoadSubject.ignoreElements(),
                infoLoadSubject.ignoreElements());
    }

    public void resetLoadSubjects() {
        // Fresh subjects start pending. They must be created before getCrewInfoLoadSubject is
        // called for a new wait.
        photoLoadSubject = BehaviorSubject.create();
        infoLoadSubject = BehaviorSubject.create();
    }

    /**
     * Applies arguments to view UI
     */
    public void setAvailableCrew(@Nullable Crew availableCrew) {
        // A null crew runs the null branch of updateView, which clears Glide's memory cache.
        this.crew = availableCrew;
        updateView();
    }

    public void setSubscribeLoadEnd(boolean subscribeLoadEnd) {
        // Read whenever an image step runs, so the new value takes effect from the next
        // updateView.
        this.subscribeLoadEnd = subscribeLoadEnd;
    }
}
