/*
 * Shows one crew's car card: a photo or crew type icon, colour, title, number, rating, seat count,
 * favourite mark and arrival estimate. A caller sets the crew, display type, special-transport
 * flag and listener, then calls updateView. updateView picks the image path: a server photo
 * request for special transport, otherwise the photo or icon already on the crew. It then posts
 * the texts, rating and estimate to run afterwards. Server requests are kept in a
 * CompositeDisposable that dispose clears; the display type decides which fields appear and, in
 * SELECT mode, the card width.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import crews.Crew;

import crewtypes.CrewTypeManager;

import helpers.DecimalFormats;
import screen.ScreenUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import logging.ErrorLogger;

import settings.AppSettings;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.adapters.CrewInfoAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import app.order.OrderManager;

public class CarInfoView extends BaseView {

    /**
     * Receives the crew passed back by a server photo request, before the image is drawn.
     */
    public interface CrewSelectedListener {
        void onCrewLoaded(Crew crew);
    }

    /**
     * HISTORY never shows the estimate, while STATE and SELECT can. Only SELECT shows seats,
     * always adds the time suffix and narrows the card to a share of the screen width.
     */
    public enum DisplayType {
        HISTORY, STATE, SELECT
    }


    /**
     * Holds the photo request subscriptions so dispose can cancel them; it is also handed to the
     * renderer.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    private CrewSelectedListener listener;
    private DisplayType displayType;
    /**
     * When true, the image comes from loadImageFromServer and the rating block is hidden.
     */
    private boolean specialTransport;

    private Crew selectedCrew;

    private ProgressBar loadWaitBar;
    private ImageView crewImage;
    private TextView colorView;
    private TextView titleView;
    private TextView numberView;
    private ImageView sittingPositionIcon;
    private TextView sittingPositionValue;
    private ImageView ratingStarIcon;
    private TextView ratingView;
    private ImageView favoriteIcon;
    private TextView estimateView;

    /**
     * Renderer from CrewInfoAdapter, created in findViews with this view's disposable and context;
     * the photo, type icon, rating and time-suffix calls below go through it.
     */
    private CrewInfoAdapter.CrewInfoRenderer crewDisplayer;


    public CarInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Looks up the crew type by id and falls back to the default type, returning null only when
     * neither exists. The icon must be a BitmapDrawable; any other drawable type makes the cast
     * throw.
     */
    private Bitmap getCrewBitmap(int id) {
        CrewType type = CrewTypeManager.getInstance().getCrewTypeById(id);
        if (null == type) type = CrewTypeManager.getInstance().getDefaultCrewType();
        if (type != null) {
            return ((BitmapDrawable)CrewType.getIconDrawable(type.getIcon())).getBitmap();
        }
        else return null;
    }

    /**
     * Scans the list from getCrewTypes(false) for the crew's type id and returns that type's
     * drawable. A null crew, type id 0, a null or empty list, or no match all give the default
     * drawable.
     */
    private Drawable getCrewDrawable(Crew crew) {
        if (null != crew && 0 != crew.getCrewTypeId()) {
            List<CrewType> crewTypes = CrewTypeManager.getInstance().getCrewTypes(false);

            if (crewTypes != null && !crewTypes.isEmpty()) {
                for (CrewType crewType : crewTypes) {
                    if (crewType != null) {
                        if (crewType.getId() == crew.getCrewTypeId()) {
                            return Crew.getCrewTypeDrawable(crewType);
                        }
                    }
                }
            }
        }
        return Crew.getDefaultCrewTypeDrawable();
    }

    /**
     * Inflates the card layout into this view first, so every lookup in findViews finds its child.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_car_info, this, true);
        findViews();
    }

    private void findViews() {
        loadWaitBar = findViewById(R.id.crew_info_wait_bar);
        crewImage = findViewById(R.id.crew_info_image);
        estimateView = findViewById(R.id.crew_estimate);
        colorView = findViewById(R.id.available_crew_color);
        titleView = findViewById(R.id.available_crew_title);
        numberView = findViewById(R.id.available_crew_number);
        sittingPositionIcon = findViewById(R.id.sitting_position);
        sittingPositionValue = findViewById(R.id.sitting_position_value);
        ratingStarIcon = findViewById(R.id.available_crew_rating_star);
        ratingView = findViewById(R.id.available_crew_rating);
        favoriteIcon = findViewById(R.id.available_crew_favorite_heart);

        crewDisplayer = new CrewInfoAdapter.CrewInfoRenderer(disposable, getContext());
    }

    /**
     * True when OrderManager already has an order crew, or a current order with a non-zero id;
     * updateEstimate uses it to drop the time suffix in STATE mode.
     */
    private boolean hasOrder() {
        if (OrderManager.getInstance().getOrderCrew() != null) return true;
        Order order = OrderManager.getInstance().getCurrentOrder();
        return null != order && 0 != order.getId();
    }

    /**
     * Result handler of the server photo request; the listener hears first. With crew photos
     * enabled, an empty photo on selectedCrew goes to bindPhotoWithCallback. A loaded crew whose
     * photo is exactly "No photo" gets the crew type icon. Anything else is decoded as a base64
     * image from selectedCrew's photo. With photos disabled, the crew type icon is shown.
     */
    private void loadCrewIcon(Crew crew) {
        if (null != listener) listener.onCrewLoaded(crew);

        if (AppSettings.getInstance().isCrewPhotoEnabled()) {
            final String crewImageUrl = selectedCrew.getPhoto();

            if (TextUtils.isEmpty(crewImageUrl)) {
                crewDisplayer.bindPhotoWithCallback(selectedCrew, crewImage, loadWaitBar, null);
                return;
            } else if (null != crew.getPhoto() && crew.getPhoto().equals("No photo")) {
                loadWaitBar.setVisibility(GONE);
                setCrewGroupIcon(selectedCrew);
                // Returns early when the image is already visible; otherwise it falls through to
                // the last line, which shows it.
                if (crewImage.getVisibility() == View.VISIBLE) return;
            } else {
                loadWaitBar.setVisibility(GONE);
                crewDisplayer.loadBase64Image(crewImageUrl, crewImage, selectedCrew);
                return;
            }

        } else {
            setCrewGroupIcon(selectedCrew);
            if (crewImage.getVisibility() == View.VISIBLE) return;
        }
        // Reached only from the two icon paths, to make the image visible when it was not.
        crewImage.setVisibility(View.VISIBLE);
    }

    private static void logError(Throwable throwable) {
        ErrorLogger.getInstance().logError(throwable);
    }

    private void updateAll() {
        updateTexts();
        updateRating();
        updateEstimate();
    }

    /**
     * Fills the image from the crew already in hand, without a server request. With photos
     * enabled, a non-empty photo is decoded as base64 unless it is the "No photo" marker. An empty
     * photo shows the progress bar while bindPhotoWithCallback runs with no callback. With photos
     * disabled, the type bitmap is used, which may be null and then clears the image. No crew
     * clears the image and hides the bar.
     */
    private void updateImage() {
        if (null != selectedCrew) {
            if (AppSettings.getInstance().isCrewPhotoEnabled()) {
                if (null != selectedCrew.getPhoto() && !selectedCrew.getPhoto().isEmpty()) {
                    // "No photo" marks a crew without its own photo; the crew type icon is shown instead
                    if (selectedCrew.getPhoto().equalsIgnoreCase("No photo")) {
                        loadWaitBar.setVisibility(GONE);
                        crewDisplayer.bindCrewTypeIcon(crewImage, selectedCrew.getCrewTypeId());
                        crewImage.setVisibility(View.VISIBLE);
                    }
                    else {
                        loadWaitBar.setVisibility(GONE);
                        crewDisplayer.loadBase64Image(selectedCrew.getPhoto(), crewImage, selectedCrew);
                    }
                } else {
                    loadWaitBar.setVisibility(View.VISIBLE);
                    crewDisplayer.bindPhotoWithCallback(selectedCrew, crewImage, loadWaitBar, null);
                }
            } else {
                crewImage.setImageBitmap(getCrewBitmap(selectedCrew.getCrewTypeId()));
            }
        } else {
            loadWaitBar.setVisibility(GONE);
            crewImage.setImageDrawable(null);
        }
    }

    /**
     * Used for special transport. An empty photo triggers a server request whose result goes to
     * loadCrewIcon; an error is logged and the crew type icon is shown instead.
     */
    private void loadImageFromServer() {
        if (selectedCrew != null) {
            if (TextUtils.isEmpty(selectedCrew.getPhoto())) {

                loadWaitBar.setVisibility(View.VISIBLE);

                // The request runs on the io scheduler and delivers on the main thread, since both
                // loadCrewIcon and the error handler touch views.
                final Disposable subscribe =
                        AppSettings.getInstance().loadCrewPhoto(selectedCrew)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(this::loadCrewIcon, throwable -> {
                                    logError(throwable);
                                    loadWaitBar.setVisibility(GONE);
                                    setCrewGroupIcon(selectedCrew);
                                    crewImage.setVisibility(View.VISIBLE);
                                });

                // Kept so dispose can cancel a request that is still pending.
                disposable.add(subscribe);
            } else {
                // Unlike updateImage, here the marker must match exactly, case included.
                if (selectedCrew.getPhoto() != null && selectedCrew.getPhoto().equals("No photo")) {
                    loadWaitBar.setVisibility(GONE);
                    setCrewGroupIcon(selectedCrew);
                    if (crewImage.getVisibility() != View.VISIBLE) {
                        crewImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    loadWaitBar.setVisibility(GONE);
                    crewDisplayer.loadBase64Image(selectedCrew.getPhoto(), crewImage, selectedCrew);
                }
            }
        } else {
            loadWaitBar.setVisibility(GONE);
            crewImage.setImageDrawable(null);
        }
    }

    /**
     * Needs STATE or SELECT mode, a non-empty text, and the estimate not hidden by OrderManager.
     */
    private boolean shouldShowEstimate(final String estimate) {
        return (displayType == DisplayType.STATE || displayType == DisplayType.SELECT) && !TextUtils.isEmpty(estimate) && !OrderManager.getInstance().isEstimateHidden();
    }

    private void updateFavorite() {
        if (null != selectedCrew) {
            favoriteIcon.setImageDrawable(BitmapUtils.r(R.drawable.icon_favorite, R.color.accent));
            // Shown only when favourites are enabled in settings and the crew is a favourite; a
            // null crew leaves the icon as it was.
            favoriteIcon.setVisibility(
                    AppSettings.getInstance().isFavouritesEnabled() && selectedCrew.isFavorite()
                            ? View.VISIBLE
                            : View.GONE);
        }
    }

    /**
     * Special transport or no crew hides the rating, seat and favourite views with INVISIBLE, so
     * they keep their space in the layout.
     */
    private void updateRating() {
        if (null != selectedCrew && !specialTransport) {
            crewDisplayer.showRating(selectedCrew, ratingStarIcon);
            crewDisplayer.showRatingText(selectedCrew, ratingView);
            updateSittingPosition();
            updateFavorite();
        } else {
            ratingStarIcon.setVisibility(INVISIBLE);
            ratingView.setVisibility(INVISIBLE);
            sittingPositionValue.setVisibility(INVISIBLE);
            sittingPositionIcon.setVisibility(INVISIBLE);
            favoriteIcon.setVisibility(INVISIBLE);
        }
    }

    private void updateSittingPosition() {
        // Seats appear only in SELECT mode with a positive count; for example, 4 seats give "x 4".
        // Locale.US keeps the digits ASCII.
        if (null != selectedCrew && displayType == DisplayType.SELECT && selectedCrew.getSeatsCount() > 0) {
            sittingPositionIcon.setImageDrawable(BitmapUtils.q(R.drawable.ic_sitting_pos));
            sittingPositionValue.setText(String.format(Locale.US, "x %1$d", selectedCrew.getSeatsCount()));
            sittingPositionIcon.setVisibility(View.VISIBLE);
            sittingPositionValue.setVisibility(View.VISIBLE);
        } else {
            sittingPositionIcon.setVisibility(View.GONE);
            sittingPositionValue.setText(null);
            sittingPositionValue.setVisibility(View.GONE);
        }
    }

    private void updateTexts() {
        if (null != selectedCrew) {
            colorView.setText(selectedCrew.getCarColor());
            titleView.setText(selectedCrew.getTitle());

            // An empty car number is hidden with INVISIBLE, keeping the row's layout.
            if (selectedCrew.getCarNumber() != null && !selectedCrew.getCarNumber().isEmpty()) {
                numberView.setText(selectedCrew.getCarNumber());
                numberView.setVisibility(View.VISIBLE);
            } else {
                numberView.setText(null);
                numberView.setVisibility(View.INVISIBLE);
            }
        } else {
            numberView.setText(null);
            numberView.setVisibility(View.INVISIBLE);
            colorView.setText(null);
            titleView.setText(null);
        }
    }

    /**
     * Turns the crew estimate into text, parses it back and formats it again through
     * DecimalFormats. The time suffix from formatEta is added in SELECT mode, or when there is no
     * order; in STATE mode with an order, the number stands alone. A null crew leaves the estimate
     * view untouched.
     */
    private void updateEstimate() {
        if (null != selectedCrew) {
            final String estimate = DecimalFormats.toText(selectedCrew.getEstimate());

            if (shouldShowEstimate(estimate) && displayType != DisplayType.HISTORY) {

                final String thesaht = DecimalFormats.format(DecimalFormats.parse(estimate));
                final String sfx = crewDisplayer.formatEta(selectedCrew);

                if (!hasOrder() || displayType == DisplayType.SELECT) {
                    estimateView.setText(String.format("%1$s %2$s", thesaht, sfx));
                }
                else
                    estimateView.setText(thesaht);

                estimateView.setVisibility(View.VISIBLE);

            } else {
                estimateView.setText(null);
                estimateView.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * CENTER draws the type icon at its own size without scaling it to the image bounds; a null
     * image view is skipped.
     */
    private void setCrewGroupIcon(Crew group) {
        if (crewImage != null) {
            crewImage.setScaleType(ImageView.ScaleType.CENTER);
            crewImage.setImageDrawable(getCrewDrawable(group));
        }
    }

    @Override
    public void updateView() {
        // The image is set at once, taking the server path only for special transport.
        if (specialTransport) loadImageFromServer();
        else updateImage();
        // The no-argument Handler binds to the calling thread's looper, so this must run on a
        // looper thread; the text, rating and estimate update runs after the current call returns.
        new android.os.Handler().post(this::updateAll);
    }

    public CompositeDisposable getDisposable() {
        return disposable;
    }

    /**
     * clear cancels pending requests but leaves the container usable, so later updateView calls
     * can add new ones.
     */
    public void dispose() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.clear();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only SELECT mode changes the width, written into the layout params before measuring. For
        // a 1080 px screen, 1080 * 0.666 = 719.28, truncated to 719 px.
        if (displayType == DisplayType.SELECT) {
            final ViewGroup.LayoutParams params = getLayoutParams();

            final int realWidth = ScreenUtils.getScreenWidth();

            // In selection mode the card takes about two thirds of the screen width
            params.width = (int) (realWidth * 0.666);

            setLayoutParams(params);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setDisplayType(DisplayType displayType2) {
        displayType = displayType2;
    }

    public void setListener(CrewSelectedListener listener2) {
        listener = listener2;
    }

    /**
     * Only stores the crew; nothing is redrawn until updateView.
     */
    public void setSelectedCrew(Crew crew2) {
        selectedCrew = crew2;
    }

    public void setSpecialTransport(boolean specialTransport2) {
        specialTransport = specialTransport2;
    }
}
