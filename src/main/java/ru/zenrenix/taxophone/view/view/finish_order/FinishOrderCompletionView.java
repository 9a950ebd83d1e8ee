/*
 * Runs the screen a rider sees after a trip ends: a star rating, a row of choice chips that
 * depends on the rating, a free-text comment, photo attachments, black-list and favourite toggles
 * for the crew, and a tips (award) panel, with DisplayMode deciding which of these is in front.
 * Each rating change goes through applyRatingLevel, which rebuilds the chips either from
 * requirements or from OrderManager stop lists, picked by OrderManager.isPromoCodeEnabled. In
 * FINISH mode the action button submits feedback through an RxJava chain that sends the rating
 * first and then uploads each selected photo on the io scheduler. Handled paths go into sentPhotos
 * and are persisted through savePhotoList, so that restorePhotos can resume after a restart.
 * Results, payment requests and photo picking reach the host through Listener.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;

import app.clientinfo.ClientInfoRepository;

import crews.Crew;

import crewtypes.CrewTypeManager;

import dialogs.AddToBlackListDialog;
import dialogs.AddToWhiteListDialog;
import dialogs.FeedbackErrorDialog;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import drag.DragListener;

import feedback.FeedbackSettings;

import logging.ErrorLogger;

import ordercache.IndexedItem;

import app.order.OrderManager;

import app.payments.PaymentManager;

import requirements.RequirementsManager;

import io.reactivex.Observable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.schedulers.Schedulers;

import screen.ScreenUtils;

import settings.AppSettings;

import io.reactivex.ObservableSource;

import tips.TipItem;

import topbar.BarBackgroundType;

import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.media_content_provider.models.PhotoListKeeper;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.DragHelper;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter;
import ru.zenrenix.taxophone.view.adapters.SelectedFilesAdapter;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_finish.AwardView;

/**
 * Also acts as the listener for its award panel, photo adapter, drag helper and statistics view.
 * The constructor wires all of them, and the dialog helpers cast getContext() to
 * AppCompatActivity, so the view has to be created with such an activity as its context.
 */
public class FinishOrderCompletionView extends BaseView implements AwardView.AwardListener, SelectedFilesAdapter.SelectedFileListener, DragListener, NewOrderStatisticsView.OrderStatisticsListener {
    // Payment item ids that are paid through a stored card have UUID form
    private static final Pattern uuidPattern = Pattern.compile("^[A-Za-z0-9]{8}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{12}$");

    /**
     * Rating level applied by the previous applyRatingLevel call. It starts at -1, so on the first
     * call the level 4–5 branch clears draft stops (-1 < 4) and the level 1–2 branch does not (-1
     * > 2 is false).
     */
    private int previousLevel;
    private int currentLevel;
    /**
     * Main-screen views that fade out when the comment or award screen opens. The list is built
     * once at construction and includes awardLink only if an award was available at that moment.
     */
    private List<View> hideableViews;
    /**
     * Holds the top bar and the comment edit, which are visible only on the comment screen.
     */
    private List<View> commentModeViews;
    private TopBarView topBar;
    private LinkToOtherOptionView commentLink;
    private LinkToOtherOptionView awardLink;
    private NewOrderStatisticsView statisticsView;
    private AwardView awardView;
    private FooterButtonView actionButton;
    private EditText commentEdit;
    private View progressBackground;
    private ProgressBar progressBar;
    private RatingBar ratingBar;
    private TextView ratingCommentView;
    private TextView universalButton;
    private RecyclerView choiceRecycler;
    private FinishOrderChoiceAdapter choiceAdapter;
    private TextView addPhotoButton;
    private RecyclerView selectedPhotosRecycler;
    private SelectedFilesAdapter photosAdapter;
    private View statisticsBackground;
    private ProgressBar feedbackSendProgress;
    private TextView feedbackSendTitle;
    private TextView feedbackSendMsg;
    private View feedbackSendBackground;
    /**
     * Starts as FINISH and selects what onActionButtonClick does. The show* methods switch it, and
     * the award screen switches it only when its fade-in ends.
     */
    private DisplayMode displayMode;
    private DragHelper dragHelper;
    /**
     * Set once the server accepts the rating, or when the order already carries feedback. After
     * that, rating touches are consumed, chip, comment and black/favourite clicks are ignored, and
     * a submit or retry only uploads photos that have not been sent yet.
     */
    private boolean feedbackSubmitted;
    /**
     * Set by onRatingChangedWithText, so a later setupRatingBar keeps the current hint text and
     * does not reset it to the default.
     */
    private boolean ratingChangedByUser;
    /**
     * Whole stars, 0 to 5; 0 means nothing is rated.
     */
    private int rating = 0;
    /**
     * Holds "usual", "favourite" or "black". It starts from the crew's status, changes only in
     * this view, and is written back to the crew object at submit.
     */
    private String crewStatus;
    /**
     * Trimmed text kept up to date by the comment watcher; onActionButtonClick in comment mode
     * overwrites it with the raw edit text.
     */
    private String comment;
    /**
     * Every applyRatingLevel call sets this to true. While it is true, the item touch listener
     * never intercepts drag gestures, so the RecyclerView keeps scrolling them.
     */
    private boolean choicesLocked;
    private Listener listener;
    /**
     * Disposed on detach, which cancels any feedback or photo chain still running.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Created on attach and dropped on detach, together with pendingRunnable.
     */
    private Handler handler;
    private Runnable pendingRunnable;
    /**
     * Paths already uploaded, or handled without upload, for this order.
     */
    private final List<String> sentPhotos = Collections.synchronizedList(new ArrayList<>());
    /**
     * Paths that updatePhotoList found in FeedbackSettings but not in the list passed to it. They
     * are handed to the adapter as excluded names and persisted by savePhotoList.
     */
    private final List<String> addedPhotos = new ArrayList<>();
    /**
     * 1-based sequence number sent with each photo. It grows only after a successful upload, and
     * restorePhotos sets it to the sent count plus one.
     */
    private int photoIndex = 1;

    /**
     * Fields are set before initViews because initViews inflates and wires the whole layout and
     * then restores any earlier feedback, and both steps read these fields.
     */
    public FinishOrderCompletionView(Context context) {
        super(context);
        this.displayMode = DisplayMode.FINISH;
        this.previousLevel = -1;
        this.currentLevel = -1;
        initViews();
    }

    /**
     * Maps the eight choice message string ids to their icons and returns 0 for any other id.
     * buildCommentChoices passes IndexedItem.getIndex here, so the index of a choice is a string
     * resource id.
     */
    private int getChoiceIcon(int messageResId) {
        switch (messageResId) {
            case R.string.finish_order_choice_0_good_msg:
                return R.drawable.ic_good_driving;
            case R.string.finish_order_choice_0_bad_msg:
                return R.drawable.ic_bad_driving;
            case R.string.finish_order_choice_1_good_msg:
                return R.drawable.ic_good_driver;
            case R.string.finish_order_choice_1_bad_msg:
                return R.drawable.ic_bad_driver;
            case R.string.finish_order_choice_2_good_msg:
                return R.drawable.ic_good_salon;
            case R.string.finish_order_choice_2_bad_msg:
                return R.drawable.ic_bad_salon;
            case R.string.finish_order_choice_3_good_msg:
                return R.drawable.ic_good_music;
            case R.string.finish_order_choice_3_bad_msg:
                return R.drawable.ic_bad_music;
            default:
                return 0;
        }
    }

    private static void hideGone(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Used as the end action of a fade-out. Alpha goes back to 1 so that a later plain
     * setVisibility shows the view opaque, and the edit is disabled so a hidden field cannot take
     * input.
     */
    private void hideCommentOnAnimate(View view) {
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(1.0F);
        commentEdit.setEnabled(false);
    }

    private void hideCommentAnimated(View view) {
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(1.0F);
        commentEdit.setEnabled(false);
    }

    /**
     * End action for main-screen views faded out by showAwardScreen; it hides them but keeps their
     * layout space and restores full alpha.
     */
    private static void hideInvisibleById(View view) {
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(1.0F);
    }

    private static void hideInvisibleReset(View view) {
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(1.0F);
    }

    /**
     * Posted 500 ms after setupChoices, it stores the requirements for the starting rating as the
     * order's feedback requirements.
     */
    private static void applyRequirements(OrderManager orderManager, List<Requirement> feedbackRequirements) {
        orderManager.setRequirements(feedbackRequirements, false);
    }

    /**
     * Returning true swallows every touch on the progress background, so nothing under the overlay
     * reacts while it is shown.
     */
    private static boolean consumeTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * The top bar's back arrow leads to the main screen from both the comment and the award
     * screen.
     */
    private void onTopBarBackClick(View view) {
        showMainScreen();
    }

    /**
     * Refills the edit from the saved comment, then fades out the action button while the comment
     * screen is open. Does nothing once feedback has been submitted.
     */
    private void onCommentLinkClick(View view) {
        if (!feedbackSubmitted) {
            commentEdit.setText(comment);
            showCommentScreen();
            ViewAnimations.fadeVisibility(actionButton, false, View.INVISIBLE, null);
        }
    }

    /**
     * A null name with forceOpen true asks the host to open a picker. The analytics event is
     * logged only when a listener exists.
     */
    private void onAddPhotoClick(View view) {
        if (listener != null) {
            listener.onPhotoSelected(null, true);
            sendAddPhotoEvent();
        }
    }

    private void onAwardLinkClick(View view) {
        showAwardScreen();
    }

    // Low ratings offer the black list, high ratings the favourites list
    private void onUniversalButtonClick(View view) {
        if (!feedbackSubmitted) {
            Object tag = view.getTag();
            if (tag != null) {
                try {
                    // The tag holds the rating level set in applyRatingLevel. At level 2 with crew
                    // "usual", a confirmation dialog opens first; at level 2 with crew "black",
                    // the status flips straight back to "usual" with no dialog. Levels 0 and 3 do
                    // nothing.
                    int level = Integer.parseInt(tag.toString());
                    if (level == 1 || level == 2) {
                        if (!crewStatus.equals("black")) {
                            showAddDriverToBlackDialog();
                        } else {
                            toggleBlackList();
                        }
                    } else if (level == 4 || level == 5) {
                        if (!crewStatus.equals("favourite")) {
                            showAddDriverToWhiteDialog();
                        } else {
                            toggleFavourite();
                        }
                    }
                } catch (NumberFormatException exception) {
                    ErrorLogger.getInstance().logError(exception);
                }
            }
        }
    }

    /**
     * Returning false lets the RatingBar handle the touch, and returning true after submission
     * blocks any rating change. The selected drawable appears on press, and on release it reverts
     * to the unselected one only if the bar is still at 0.
     */
    private boolean onRatingTouch(View view, MotionEvent event) {
        if (!feedbackSubmitted) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setRatingSelectedDrawable();
                return false;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (ratingBar.getRating() == 0.0F) {
                    setRatingUnselectedDrawable();
                    return false;
                }
                setRatingSelectedDrawable();
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Listener used when neither the black list nor favourites is enabled. Math.ceil rounds
     * partial stars up, so a touch at 2.3 becomes 3. If setRating calls back into this listener,
     * that pass sees a whole value and gets the same result.
     */
    private void onRatingChanged(RatingBar bar, float value, boolean fromUser) {
        bar.setRating((float) Math.ceil(value));
        rating = (int) bar.getRating();
        ratingCommentView.setText(AppSettings.getInstance().getGoodRatingText());
        applyRatingLevel(rating);
    }

    /**
     * Listener used when either list is enabled. Level 5 shows the good text, plus the favourite
     * text on a new line if favourites are on and the crew is already a favourite. Level 4 shows
     * the good text, and levels 0 to 3 show the bad text.
     */
    private void onRatingChangedWithText(RatingBar bar, float value, boolean fromUser) {
        ratingChangedByUser = true;
        bar.setRating((float) Math.ceil(value));
        rating = (int) bar.getRating();
        int level = rating;
        if (level == 5) {
            String favouriteHint = AppSettings.getInstance().getGoodRatingText();
            if (AppSettings.getInstance().isFavouritesEnabled() && crewStatus.equals("favourite")) {
                favouriteHint += "\n" + AppSettings.getInstance().getFavouriteText();
            }
            ratingCommentView.setText(favouriteHint);
        } else if (level == 4) {
            ratingCommentView.setText(AppSettings.getInstance().getGoodRatingText());
        } else if (level < 4) {
            ratingCommentView.setText(AppSettings.getInstance().getBadRatingText());
        }
        applyRatingLevel(level);
    }

    /**
     * In requirement mode, the click flips the selected flag of the requirement at that position,
     * saves it and rebuilds the chips from the same list. In stop mode, it toggles an IndexedItem
     * made from the chip title in the order stops and rebuilds the chips for currentLevel.
     */
    private void onChoiceItemClickInner(OrderManager orderManager, int adapterPosition) {
        if (!feedbackSubmitted) {
            if (orderManager.isPromoCodeEnabled()) {
                List<Requirement> feedbackRequirements = orderManager.getRequirements(false);
                if (feedbackRequirements == null || feedbackRequirements.size() <= adapterPosition) {
                    return;
                }
                Requirement requirement = feedbackRequirements.get(adapterPosition);
                if (requirement == null) {
                    return;
                }
                requirement.setSelectedFeedback(!requirement.isSelectedFeedback());
                orderManager.updateRequirement(requirement, false);
                choiceAdapter.setItems(buildRequirementChoices(feedbackRequirements));
            } else {
                List<FinishOrderChoiceAdapter.ChoiceItem> choices = choiceAdapter.getItems();
                if (choices == null || choices.size() < adapterPosition) {
                    return;
                }
                FinishOrderChoiceAdapter.ChoiceItem choiceItem = choices.get(adapterPosition);
                IndexedItem indexedItem = new IndexedItem(choiceItem.getTitle());
                // The item's highlighted flag is set before the add or remove, so the stored stop
                // carries the state that getCommentText later reads.
                if (orderManager.containsOrderStop(indexedItem, false)) {
                    indexedItem.setHighlighted(false);
                    orderManager.removeOrderStop(indexedItem, false);
                } else {
                    indexedItem.setHighlighted(true);
                    orderManager.addOrderStop(indexedItem, false);
                }
                choiceAdapter.setItems(buildCommentChoices(getChoicesForType(currentLevel)));
            }
            choiceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Touches on the drag handle go to DragHelper with a position snapshot, and DragHelper reports
     * back through onDragStarted, onExpanded and onCollapsed. The touch is always consumed.
     */
    private boolean onStatisticsTouch(View view, MotionEvent event) {
        if (isStatisticsAllowed() && event != null) {
            dragHelper.drag(buildDragPosition(event));
        }
        return true;
    }

    /**
     * Touches on the statistics body are re-sent to the draggable handle, so a drag anywhere on
     * the panel moves it through onStatisticsTouch.
     */
    private boolean forwardTouchToDraggable(View view, MotionEvent event) {
        if (isStatisticsAllowed() && event != null) {
            statisticsView.getDraggableView().dispatchTouchEvent(event);
        }
        return true;
    }

    /**
     * A tap on the dim background shrinks the detail view from its current height to the minimum
     * size in 150 ms and fades the background out over the same time. At the end, the height is
     * reset and onCollapsed runs.
     */
    private void onStatisticsBackgroundClick(View view) {
        AnimationCallbacks collapseAnim = AnimationUtils.animateProperty(
                statisticsView.getDetailView(), AnimationUtils.AnimatedProperty.HEIGHT,
                statisticsView.getDetailView().getHeight(), statisticsView.getMinSize(), 150);
        collapseAnim.setOnEnd(this::onCollapseAnimationEnd);
        AnimationCallbacks fadeAnim = AnimationUtils.animateProperty(
                statisticsBackground, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150);
        collapseAnim.start();
        fadeAnim.start();
    }

    private void onCollapseAnimationEnd() {
        AnimationUtils.resetHeight(statisticsView.getDetailView());
        onCollapsed();
    }

    /**
     * End action of the award fade-in. Because the mode becomes AWARD only here, an action click
     * during the 200 ms fade still acts in the previous mode.
     */
    private void onAwardScreenShown() {
        topBar.setTitle(getContext().getString(R.string.award_screen_title));
        topBar.setVisibility(VISIBLE);
        topBar.setAlpha(1.0F);
        topBar.refresh();
        actionButton.setText(R.string.tips_bnt_title);
        hideAwardProgress();
        awardView.refresh();
        displayMode = DisplayMode.AWARD;
    }

    private void hideAward() {
        awardView.setVisibility(View.GONE);
    }

    private void setRatingFromFeedback(Feedback feedback) {
        ratingBar.setRating(feedback.getRating());
    }

    /**
     * Success callback of uploadPendingPhotos. It re-enables the controls, hides the overlay,
     * shows a toast and tells the host that feedback is finished.
     */
    private void onFeedbackSent(List list) throws Exception {
        setSubmitEnabled(true);
        hideFeedbackProgress();
        Toast.makeText(getContext(), R.string.finish_order_send_feedback_success, Toast.LENGTH_SHORT).show();
        if (listener != null) {
            listener.onFeedbackFinished();
        }
    }

    /**
     * Failure callback of uploadPendingPhotos. Paths uploaded so far are marked in the adapter,
     * and updatePhotoList with an empty list clears addedPhotos, because getNewPhotos returns
     * nothing for an empty list.
     */
    private void onFeedbackError(Throwable error) throws Exception {
        setSubmitEnabled(true);
        hideFeedbackProgress();
        ErrorLogger.getInstance().logError(error);
        showFeedbackErrorDialog();
        photosAdapter.setSelectedNames(sentPhotos);
        updatePhotoList(new ArrayList<String>());
    }

    /**
     * Success callback of the requirement submit. sentPhotos is emptied after every photo has gone
     * up.
     */
    private void onFeedbackSentOk(List list) throws Exception {
        sentPhotos.clear();
        setSubmitEnabled(true);
        hideFeedbackProgress();
        Toast.makeText(getContext(), R.string.finish_order_send_feedback_success, Toast.LENGTH_SHORT).show();
        if (listener != null) {
            listener.onFeedbackFinished();
        }
    }

    /**
     * Failure callback of the requirement submit. Besides the error dialog and the photo marks, it
     * makes sure the photo section is visible so the user can change the attachments before
     * retrying.
     */
    private void onFeedbackSendFailed(Throwable error) throws Exception {
        setSubmitEnabled(true);
        hideFeedbackProgress();
        ErrorLogger.getInstance().logError(error);
        showFeedbackErrorDialog();
        photosAdapter.setSelectedNames(sentPhotos);
        updatePhotoList(new ArrayList<String>());
        showPhotoSection();
    }

    /**
     * Success callback of the comment submit; it does the same as onFeedbackSentOk.
     */
    private void onFeedbackSentRetry(List list) throws Exception {
        sentPhotos.clear();
        setSubmitEnabled(true);
        hideFeedbackProgress();
        Toast.makeText(getContext(), R.string.finish_order_send_feedback_success, Toast.LENGTH_SHORT).show();
        if (listener != null) {
            listener.onFeedbackFinished();
        }
    }

    /**
     * Failure callback of the comment submit; it does the same as onFeedbackSendFailed.
     */
    private void onFeedbackSendFailedRetry(Throwable error) throws Exception {
        setSubmitEnabled(true);
        hideFeedbackProgress();
        ErrorLogger.getInstance().logError(error);
        showFeedbackErrorDialog();
        photosAdapter.setSelectedNames(sentPhotos);
        updatePhotoList(new ArrayList<String>());
        showPhotoSection();
    }

    /**
     * Runs on the io thread after each photo, persisting the lists so a restart knows which photos
     * are done.
     */
    private void onPhotoUploaded(String path) throws Exception {
        savePhotoList();
    }

    private void onPhotoSaveRetry(String value) throws Exception {
        savePhotoList();
    }

    private void onPhotoSaveError(String value) throws Exception {
        savePhotoList();
    }

    /**
     * Posted 500 ms after a list update, so the adapter has new items before the list scrolls
     * smoothly to the last photo. An empty list does not scroll.
     */
    private void scrollPhotosTo(List<Pair<String, String>> selectedImages) {
        if (selectedPhotosRecycler != null && selectedImages.size() >= 1) {
            int dataPosition = selectedImages.size() - 1;
            selectedPhotosRecycler.smoothScrollToPosition(dataPosition);
        }
    }

    /**
     * Forwarded from AwardView.
     */
    @Override
    public void onClose() {
        if (listener != null) {
            listener.onListenerClose();
        }
    }

    @Override
    public void onDismiss() {
        if (listener != null) {
            listener.onListenerDismiss();
        }
    }

    /**
     * Called by DragHelper when the statistics panel is opened fully. The change takes effect only
     * when preliminary orders are on.
     */
    @Override
    public void onExpanded() {
        if (OrderManager.getInstance().isOrderPreliminaryOn()) {
            statisticsBackground.setVisibility(VISIBLE);
            statisticsView.setCollapsed(false);
            sendStatisticsExpandEvent();
        }
    }

    /**
     * setupRatingBar is called only from here and not from initViews, so the rating bar has no
     * change listener until the first refresh.
     */
    @Override
    public void onRefresh() {
        setupRatingBar();
        setupActionClick();
    }

    /**
     * The host gets one onFeedbackTick, one second after the view is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler = new Handler();
        pendingRunnable = this::onDelayedStart;
        handler.postDelayed(pendingRunnable, 1000L);
    }

    /**
     * Disposing first cancels the Rx chains, so their main-thread callbacks do not touch a
     * detached view. Then the tick is removed if it has not fired yet.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (disposables != null) {
            disposables.dispose();
        }
        if (pendingRunnable != null && handler != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
            handler = null;
        }
        super.onDetachedFromWindow();
    }

    private void onDelayedStart() {
        if (listener != null) {
            listener.onFeedbackTick();
        }
    }

    /**
     * Payment analytics are logged on every click. In AWARD mode, "google_pay" goes to the host,
     * an id matching uuidPattern pays the tip with the amount, and any other id does nothing.
     * FINISH submits feedback, while COMMENT and AWARD_COMPLETE save the edit text and return to
     * the main screen.
     */
    public void onActionButtonClick(View v) {
        sendPaymentOptions();
        if (displayMode == DisplayMode.AWARD) {
            AwardView.PaymentItem paymentItem = awardView.getSelectedPaymentItem();
            if (paymentItem != null) {
                if (paymentItem.getId().equals("google_pay")) {
                    if (listener != null) {
                        listener.onGooglePayRequested();
                    }
                } else if (uuidPattern.matcher(paymentItem.getId()).matches() && listener != null && awardView != null) {
                    listener.onAwardPaid(awardView.getAwardAmount(), paymentItem.getId());
                }
            }
        } else if (displayMode == DisplayMode.FINISH) {
            submitFeedback();
        } else {
            comment = commentEdit.getText().toString();
            showMainScreen();
        }
        Analytics.getInstance().logActionClick();
    }

    /**
     * Returns 0 when there is no award view.
     */
    public double getAwardAmount() {
        if (awardView != null) {
            return awardView.getAwardAmount();
        }
        return 0D;
    }

    public boolean isNotFinishMode() {
        return displayMode != DisplayMode.FINISH;
    }

    /**
     * Returns the first positive tip amount stored on the order for the crew type's tips
     * requirement. Without such a tip it falls back to OrderManager.getTipAmount, and
     * without an order it returns 0. Zero keeps the award link clickable, and showAwardScreen
     * opens only then.
     */
    public double getTipsAmount() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            int crewTypeId = order.getCrewTypeId();
            CrewType crewType = CrewTypeManager.getInstance().getCrewTypeById(crewTypeId);
            Requirement tipsRequirement = RequirementsManager.getInstance().getTipsRequirement(crewType);

            if (tipsRequirement != null) {
                List<TipItem> orderTips = order.getTipItems();

                if (orderTips != null && !orderTips.isEmpty()) {
                    for (TipItem tip : orderTips) {
                        // Tips are matched by requirement id, and the first positive amount wins:
                        // with stored tips of 0 and 50 for that requirement, 50 is returned.
                        if (tip != null && tip.getRequirementId() == tipsRequirement.getRequirementId()) {
                            if (tip.getAmount() != null && tip.getAmount() > 0) {
                                return tip.getAmount();
                            }
                        }
                    }
                }
            }

            // Reached when there is no tips requirement or no positive stored tip.
            return OrderManager.getInstance().getTipAmount(order.getId());
        } else {
            return 0D;
        }
    }

    /**
     * All three flags change together, so a disabled button can neither be clicked nor focused.
     */
    @Override
    public void setActionButtonEnabled(boolean value) {
        actionButton.setEnabled(value);
        actionButton.setClickable(value);
        actionButton.setFocusable(value);
    }

    public void setActionButtonInProgress(boolean value) {
        actionButton.setInProgress(value);
    }

    public void setAwardLinkClickable(boolean value) {
        awardLink.setClickableState(value);
    }

    public boolean isAwardFormShown() {
        return displayMode == DisplayMode.AWARD;
    }

    public void setAwardInProgress(boolean enabled) {
        if (awardView != null) {
            awardView.setLoading(enabled);
        }
    }

    public void setCurrentHistoryItem(OrdersHistoryItem value) {
        if (statisticsView != null) {
            statisticsView.setCurrentHistoryItem(value);
        }
    }

    /**
     * Only the field changes, with no animation or change of what is visible.
     */
    public void setDisplayMode(FinishOrderCompletionView.DisplayMode mode) {
        displayMode = mode;
    }

    public void setLastLoadedPaymentOptions(PaymentOptions value) {
        statisticsView.setLastLoadedPaymentOptions(value);
    }

    public void setListElementsClickable(boolean value) {
        if (awardView != null) {
            awardView.setListElementsClickable(value);
        }
    }

    public void setListener(Listener value) {
        listener = value;
    }

    public void clearAwardState() {
        if (awardView != null) {
            awardView.clearState();
        }
    }

    public void resetAward() {
        if (awardView != null) {
            awardView.refresh();
            awardView.setListElementsClickable(true);
        }
    }

    /**
     * At the start of a drag the background starts fully transparent if the panel is expanded and
     * opaque if it is collapsed, and it is made visible. This happens only when preliminary orders
     * are on.
     */
    @Override
    public void onDragStarted() {
        if (OrderManager.getInstance().isOrderPreliminaryOn()) {
            statisticsBackground.setAlpha(!statisticsView.isCollapsed() ? 0.0F : 1.0F);
            statisticsBackground.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onCollapsed() {
        if (OrderManager.getInstance().isOrderPreliminaryOn()) {
            statisticsBackground.setVisibility(GONE);
            statisticsView.setCollapsed(true);
        }
    }

    public void refreshCards() {
        if (awardView != null) {
            awardView.reload();
        }
    }

    public void refreshStatistics() {
        statisticsView.refresh();
    }

    /**
     * The position is checked against the stored paths before removing. The adapter then gets the
     * rebuilt pairs and a removal notice, and the items after the position are told to rebind.
     */
    @Override
    public void onPhotoRemoveClick(int position) {
        List<String> selectedImages = FeedbackSettings.getInstance().getFilePaths();

        if (position < selectedImages.size()) {
            FeedbackSettings.getInstance().removeAt(position);
            List<String> updatedImages = FeedbackSettings.getInstance().getFileNames();
            photosAdapter.setFiles(getFilesAdapterData());
            photosAdapter.notifyItemRemoved(position);
            photosAdapter.notifyItemRangeChanged(position, updatedImages.size());
        }
    }

    /**
     * imagePaths is the list to compare against: current paths that are not in it become
     * addedPhotos. For example, with current paths a, b, c and given [a], b and c are added. An
     * empty list clears the added set.
     */
    public void updatePhotoList(List<String> imagePaths) {
        if (photosAdapter != null) {
            List<Pair<String, String>> filesAdapterData = getFilesAdapterData();
            photosAdapter.setFiles(filesAdapterData);
            addedPhotos.clear();
            addedPhotos.addAll(getNewPhotos(imagePaths));
            photosAdapter.setExcludedNames(addedPhotos);
            photosAdapter.notifyDataSetChanged();
            new Handler().postDelayed(() -> scrollPhotosTo(filesAdapterData), 500L);
        }
    }

    public void reloadStatistics() {
        statisticsView.refresh();
    }

    /**
     * Only a non-empty path to a file that exists and can be read is passed to the host, with
     * forceOpen false.
     */
    @Override
    public void onTitleClick(int position) {
        List<String> selectedImages = FeedbackSettings.getInstance().getFilePaths();

        if (position < selectedImages.size()) {
            String path = selectedImages.get(position);

            if (path != null && !path.isEmpty()) {
                File image = new File(path);

                if (listener != null && image.exists() && image.canRead()) {
                    listener.onPhotoSelected(path, false);
                }
            }
        }
    }

    public void resetAwardLink() {
        if (awardView != null) {
            awardView.clearAwardSelection();
        }

        if (awardLink != null) {
            awardLink.setSubtitle(null);
        }
    }

    /**
     * The award link stays clickable only while no tip is stored. AWARD_COMPLETE makes the next
     * action click return to the main screen.
     */
    public void showAwardSuccess() {
        if (awardView != null) {
            awardView.markComplete();
            awardLink.setClickableState(getTipsAmount() == 0.0);
        }

        if (actionButton != null) {
            actionButton.setText(R.string.fragment_referral_code_checked_button);
        }

        hideKeyboard(commentEdit);
        displayMode = DisplayMode.AWARD_COMPLETE;
    }

    /**
     * Coming back from the comment or award screen, the main views fade in. The award link stops
     * at 0.45 alpha when a tip is already stored, and the comment views and the award panel fade
     * out. The action button and the award subtitle are reset, and the mode ends as FINISH.
     */
    public void showMainScreen() {
        if (!statisticsView.isShown()) {
            for (View view : hideableViews) {
                if (view != null) {
                    view.setAlpha(0.0F);
                    view.setVisibility(VISIBLE);
                    ViewPropertyAnimator animation = view.animate();

                    if (view.getId() == R.id.finish_order_award_link && getTipsAmount() != 0) {
                        animation.alpha(0.45F).setDuration(200L).start();
                    } else {
                        animation.alpha(1.0F).setDuration(200L).start();
                    }
                }
            }

            hideKeyboard(commentEdit);
        }

        if (commentEdit.isShown()) {
            for (View view : commentModeViews) {
                if (view != null) {
                    view.animate().alpha(0.0F).setDuration(200L).withEndAction(() -> hideCommentOnAnimate(view)).start();
                }
            }

            hideKeyboard(commentEdit);
        }

        if (awardView.isShown()) {
            awardView.setAlpha(0.0F);
            awardView.setVisibility(VISIBLE);
            awardView.animate().alpha(0.0F).setDuration(200L).withEndAction(this::hideAward).start();
        }

        // The comment link shows the saved comment itself, or the default title when the comment
        // is empty.
        if (TextUtils.isEmpty(comment)) {
            commentLink.setTitle(R.string.order_comment_title);
        } else {
            commentLink.setTitle(comment);
        }

        ViewAnimations.fadeVisibilityGone(actionButton, true, null);
        actionButton.setEnabled(true);
        actionButton.setClickable(true);
        actionButton.setFocusable(true);
        actionButton.setText(R.string.fragment_referral_code_checked_button);
        awardView.resetState();

        if (awardView != null) {
            double orderDistance = OrderManager.getInstance().getCurrentOrderTipAmount();

            // The subtitle uses OrderManager.getCurrentOrderTipAmount formatted with the payments key
            // pattern, and only when that value is positive.
            if (orderDistance > 0.0) {
                String awardString = PaymentManager.getInstance().getPaymentsKey();
                awardLink.setSubtitle(String.format(awardString, orderDistance));
            } else {
                awardLink.setSubtitle(null);
            }
        }

        displayMode = DisplayMode.FINISH;
    }

    public void setProgressVisible(boolean visible) {
        if (progressBackground != null) {
            progressBackground.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showAwardScreen() {
        if (getTipsAmount() == 0.0) {
            if (statisticsView.isShown()) {
                for (View view : hideableViews) {
                    view.animate().alpha(0.0F).setDuration(200L).withEndAction(() -> FinishOrderCompletionView.hideInvisibleById(view)).start();
                }
            }

            if (commentEdit.isShown()) {
                for (View view : commentModeViews) {
                    if (view != null) {
                        view.animate().alpha(0.0F).setDuration(200L).withEndAction(() -> hideCommentAnimated(view)).start();
                    }
                }

                hideKeyboard(commentEdit);
            }

            // Fades the award panel in only if it is not already shown, and logs the tips-screen
            // event once per opening.
            if (!awardView.isShown()) {
                awardView.setAlpha(0.0F);
                awardView.setVisibility(VISIBLE);
                awardView.animate().alpha(1.0F).setDuration(200L).withEndAction(this::onAwardScreenShown).start();
                sendTipsScreenEvent();
                awardView.setListElementsClickable(true);
            }
        }
    }

    /**
     * Hides the main views, fades in the top bar and the edit, and focuses the edit 500 ms later,
     * after the fade. The mode becomes COMMENT at once.
     */
    private void showCommentScreen() {
        if (statisticsView.isShown()) {
            for (View view : hideableViews) {
                view.animate().alpha(0.0F).setDuration(200L).withEndAction(() -> FinishOrderCompletionView.hideInvisibleReset(view)).start();
            }
        }

        if (!commentEdit.isShown()) {
            for (View commentModeView : commentModeViews) {
                commentModeView.setAlpha(0.0F);
                commentModeView.setVisibility(VISIBLE);
                commentModeView.animate().alpha(1.0F).setDuration(200L).start();
            }
        }

        actionButton.setText(R.string.fragment_referral_code_checked_button);
        commentEdit.setEnabled(true);
        topBar.setTitle(getContext().getString(R.string.order_comment_title));
        topBar.refresh();
        new Handler().postDelayed(this::focusComment, 500L);
        displayMode = DisplayMode.COMMENT;
    }

    /**
     * Confirming the dialog runs toggleBlackList. Both dialog helpers cast the context to
     * AppCompatActivity to get the fragment manager.
     */
    private void showAddDriverToBlackDialog() {
        AddToBlackListDialog dialog = new AddToBlackListDialog();
        dialog.setOnConfirmListener(this::toggleBlackList);
        dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "ADD_DRIVER_TO_BLACK_DIALOG_TAG");
    }

    private void showAddDriverToWhiteDialog() {
        AddToWhiteListDialog dialog = new AddToWhiteListDialog();
        dialog.setOnConfirmListener(this::toggleFavourite);
        dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "ADD_DRIVER_TO_WHITE_DIALOG_TAG");
    }

    /**
     * Reverses getCommentText: each choice string has its newlines turned into spaces before
     * comparing, as in the submitted text, so a restored line maps back to its string id. Returns
     * 0 when nothing matches.
     */
    private int getChoiceStringId(String sourceString) {
        if (getContext().getString(R.string.finish_order_choice_0_good_msg).replaceAll("\\n", " ").equals(sourceString)) {
            return R.string.finish_order_choice_0_good_msg;
        } else if (getContext().getString(R.string.finish_order_choice_1_good_msg).replaceAll("\\n", " ").equals(sourceString)) {
            return R.string.finish_order_choice_1_good_msg;
        } else if (getContext().getString(R.string.finish_order_choice_2_good_msg).replaceAll("\\n", " ").equals(sourceString)) {
            return R.string.finish_order_choice_2_good_msg;
        } else if (getContext().getString(R.string.finish_order_choice_3_good_msg).replaceAll("\\n", " ").equals(sourceString)) {
            return R.string.finish_order_choice_3_good_msg;
        } else if (getContext().getString(R.string.finish_order_choice_0_bad_msg).replaceAll("\\n", " ").equals(sourceString)) {
            return R.string.finish_order_choice_0_bad_msg;
        } else if (getContext().getString(R.string.finish_order_choice_1_bad_msg).replaceAll("\\n", " ").equals(sourceString)) {
            return R.string.finish_order_choice_1_bad_msg;
        } else if (getContext().getString(R.string.finish_order_choice_2_bad_msg).replaceAll("\\n", " ").equals(sourceString)) {
            return R.string.finish_order_choice_2_bad_msg;
        } else if (getContext().getString(R.string.finish_order_choice_3_bad_msg).replaceAll("\\n", " ").equals(sourceString)) {
            return R.string.finish_order_choice_3_bad_msg;
        } else {
            return 0;
        }
    }

    /**
     * Pairs names with paths by position, and only when both lists have the same size. Entries
     * with a blank name or path are dropped, and a size mismatch yields an empty list.
     */
    private List<Pair<String, String>> getFilesAdapterData() {
        List<String> fileNames = FeedbackSettings.getInstance().getFileNames();
        List<String> filePaths = FeedbackSettings.getInstance().getFilePaths();
        List<Pair<String, String>> result = new ArrayList<>();

        if (fileNames != null && filePaths != null && fileNames.size() == filePaths.size()) {
            int count = filePaths.size();

            for (int i = 0; i < count; i++) {
                String name = fileNames.get(i);
                String path = filePaths.get(i);

                if (name != null && !name.isEmpty() && path != null && !path.isEmpty()) {
                    result.add(new Pair<>(name, path));
                }
            }
        }

        return result;
    }

    /**
     * Returns the selected paths not yet in sentPhotos, in their selection order.
     */
    private List<String> getImagesListToRepeat() {
        List<String> selectedPaths = FeedbackSettings.getInstance().getFilePaths();
        List<String> toRepeat = new ArrayList<>();

        if (selectedPaths != null && !selectedPaths.isEmpty()) {
            for (String path : selectedPaths) {
                if (path != null && !path.isEmpty() && !sentPhotos.contains(path)) {
                    toRepeat.add(path);
                }
            }
        }

        return toRepeat;
    }

    private Crew getAvailableCrew() {
        Order current = OrderManager.getInstance().getCurrentOrder();
        return current != null ? current.getCrew() : null;
    }

    /**
     * itemType is a rating level: levels 0 to 2 use completed orders, 3 uses all order stops, and
     * 4 and 5 use active stops. Any other value, such as the initial -1, gives null.
     */
    private List<IndexedItem> getChoicesForType(int itemType) {
        switch (itemType) {
            case 0:
            case 1:
            case 2:
                return OrderManager.getInstance().getCompletedOrders();
            case 3:
                return OrderManager.getInstance().getAllOrderStops();
            case 4:
            case 5:
                return OrderManager.getInstance().getActiveStops();
            default:
                return null;
        }
    }

    /**
     * A chip is selected when its item is among the current order stops or is highlighted. A null
     * list gives null, which the adapter receives as its items.
     */
    private List<FinishOrderChoiceAdapter.ChoiceItem> buildCommentChoices(List<IndexedItem> choices) {
        if (choices != null) {
            List<IndexedItem> selectedStops = OrderManager.getInstance().getOrderStops(false);
            List<FinishOrderChoiceAdapter.ChoiceItem> items = new ArrayList<>();

            for (IndexedItem choice : choices) {
                if (choice != null) {
                    FinishOrderChoiceAdapter.ChoiceItem item = new FinishOrderChoiceAdapter.ChoiceItem(getChoiceIcon(choice.getIndex()), choice.getIndex());
                    item.setSelected(selectedStops != null && selectedStops.contains(choice) || choice.isHighlighted());
                    items.add(item);
                }
            }

            return items;
        } else {
            return null;
        }
    }

    /**
     * The event is logged only when the order has feedback options.
     */
    private void sendFeedbackChangeEvent() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            List<IndexedItem> feedbackChoices = order.getFeedbackOptions();

            if (feedbackChoices != null && !feedbackChoices.isEmpty()) {
                Analytics.getInstance().logEvent("on_feedback_change", new Bundle());
            }
        }
    }

    private void sendFeedbackCommentEvent() {
        if (comment != null && !comment.isEmpty()) {
            Analytics.getInstance().logEvent("on_feedback_comment", new Bundle());
        }
    }

    private void sendOrderFinishEvent() {
        Analytics.getInstance().logEvent("on_order_finish_finish", new Bundle());
    }

    /**
     * The event is logged only when at least one star is set.
     */
    private void sendRatingChangeEvent() {
        if (rating > 0) {
            Analytics.getInstance().logEvent("on_rating_change", new Bundle());
        }
    }

    /**
     * Logged on every action click, whatever the mode.
     */
    private void sendPaymentOptions() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (paymentOptions != null) {
            Analytics.getInstance().logPaymentAmount(paymentOptions.getTotalSum());
        }
    }

    private void sendTipsScreenEvent() {
        Analytics.getInstance().logEvent("on_tips_screen_enter", new Bundle());
    }

    private void sendAddToBlackListEvent() {
        Analytics.getInstance().logEvent("on_add_driver_to_black_list", new Bundle());
    }

    private void sendAddToFavouriteEvent() {
        Analytics.getInstance().logEvent("on_add_driver_to_favorite", new Bundle());
    }

    private void sendAddPhotoEvent() {
        Analytics.getInstance().logEvent("on_add_photo", new Bundle());
    }

    private void sendStatisticsExpandEvent() {
        Analytics.getInstance().logEvent("on_statistics_expand", new Bundle());
    }

    /**
     * Retry path once the rating is accepted: the overlay is shown, the lists are saved, and the
     * pending paths are uploaded one by one on io. The first failure stops the rest and goes to
     * onFeedbackError. With nothing pending, the host is told to finish, without any overlay.
     */
    private void uploadPendingPhotos() {
        List<String> pendingPhotos = getImagesListToRepeat();

        if (!pendingPhotos.isEmpty()) {
            showFeedbackProgress();
            savePhotoList();
            Disposable disposable = Observable.fromIterable(pendingPhotos)
                    .subscribeOn(Schedulers.io())
                    .map(this::uploadPhoto)
                    .doOnNext(this::onPhotoUploaded)
                    .doOnNext(path -> {
                        if (!sentPhotos.contains(path)) {
                            sentPhotos.add(path);
                        }
                    })
                    .toList().toObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onFeedbackSent, this::onFeedbackError);
            disposables.add(disposable);
        } else if (listener != null) {
            listener.onFeedbackFinished();
        }
    }

    /**
     * An award needs a tips requirement from the panel, a current order, the order's crew type
     * among the requirement's crew groups, and a client with awards enabled. An empty group list
     * allows any type. For example, groups [2, 5] with crew type 3 give false.
     */
    private boolean isAwardAvailable() {
        CrewType availableCrewType;
        Order orderData;
        Requirement tipsRequirement = awardView != null ? awardView.getTips() : null;

        if (tipsRequirement == null) {
            return false;
        } else {
            orderData = OrderManager.getInstance().getCurrentOrder();
        }

        if (orderData == null) {
            return false;
        }

        int orderCrewTypeId = orderData.getCrewTypeId();
        List<Integer> tipsCrewTypes = tipsRequirement.getCrewGroups();

        if (tipsCrewTypes != null && !tipsCrewTypes.isEmpty()) {
            boolean isOrderAppropriated = false;
            int last = tipsCrewTypes.size();

            for (int i = 0; i < last; i++) {
                int eachCrewTypeId = tipsCrewTypes.get(i);

                if (eachCrewTypeId == orderCrewTypeId) {
                    isOrderAppropriated = true;
                    break;
                }
            }

            if (!isOrderAppropriated) {
                return false;
            }
        }

        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        return clientInfo != null && clientInfo.isAwardEnabled();
    }

    /**
     * Shows the "done" text, accent colour and filled icon when the crew is black-listed, and the
     * plain ones otherwise. tintDrawable only sets bounds, which setCompoundDrawables requires.
     */
    private void updateBlackButton() {
        if (crewStatus.equals("black")) {
            universalButton.setText(R.string.finish_order_add_crew_button_negative_done_text);
            universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            Drawable active = BitmapUtils.getDrawable(R.drawable.ic_black_list_done);

            if (active != null) {
                Drawable tintedDrawable = tintDrawable(active);
                universalButton.setCompoundDrawables(null, tintedDrawable, null, null);
            }
        } else {
            Drawable nonActive = BitmapUtils.getDrawable(R.drawable.ic_black_list);

            if (nonActive != null) {
                Drawable tintedDrawable = tintDrawable(nonActive);
                universalButton.setCompoundDrawables(null, tintedDrawable, null, null);
            }

            universalButton.setText(R.string.finish_order_add_crew_button_negative_text);
            universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
        }
    }

    /**
     * The favourite counterpart of updateBlackButton; the "done" icon is also tinted with the
     * heart colour.
     */
    private void updateFavouriteButton() {
        if (crewStatus.equals("favourite")) {
            universalButton.setText(R.string.finish_order_add_crew_button_positive_done_text);
            universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            Drawable active = BitmapUtils.getTintedDrawable(R.drawable.ic_favorite_list_done, R.color.favorite_heart_color);

            if (active != null) {
                Drawable tintedDrawable = tintDrawable(active);
                universalButton.setCompoundDrawables(null, tintedDrawable, null, null);
            }
        } else {
            Drawable nonActive = BitmapUtils.getDrawable(R.drawable.ic_favorite_list);

            if (nonActive != null) {
                Drawable tintedDrawable = tintDrawable(nonActive);
                universalButton.setCompoundDrawables(null, tintedDrawable, null, null);
            }

            universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
            universalButton.setText(R.string.finish_order_add_crew_button_positive_text);
        }
    }

    /**
     * Switches between "black" and "usual". From "favourite" it goes straight to "black".
     */
    private void toggleBlackList() {
        if (!crewStatus.equals("black")) {
            crewStatus = "black";
        } else {
            crewStatus = "usual";
        }

        updateBlackButton();
    }

    /**
     * Switches between "favourite" and "usual". From "black" it goes straight to "favourite".
     */
    private void toggleFavourite() {
        if (!crewStatus.equals("favourite")) {
            crewStatus = "favourite";
        } else {
            crewStatus = "usual";
        }

        updateFavouriteButton();
    }

    /**
     * The dialog cannot be cancelled. Retry uploads only pending photos once the rating has been
     * accepted, and otherwise repeats the whole submit through submitByMode.
     */
    private void showFeedbackErrorDialog() {
        FeedbackErrorDialog dialog = new FeedbackErrorDialog();
        dialog.setCancelable(false);
        dialog.setListener(new FeedbackErrorDialog.Listener() {
            @Override
            public void onRetry() {
                if (feedbackSubmitted) {
                    uploadPendingPhotos();
                } else {
                    submitByMode();
                }
            }

            @Override
            public void onClose() {
            }
        });
        dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "FEEDBACK_ERROR_DIALOG_TAG");
    }

    private void showFeedbackProgress() {
        feedbackSendBackground.setVisibility(View.VISIBLE);
        feedbackSendTitle.setText(R.string.feedback_send_title);
        feedbackSendMsg.setText(R.string.feedback_send_msg);
        feedbackSendProgress.setVisibility(VISIBLE);
        feedbackSendTitle.setVisibility(VISIBLE);
        feedbackSendMsg.setVisibility(VISIBLE);
    }

    private void hideFeedbackProgress() {
        feedbackSendBackground.setVisibility(View.GONE);
        feedbackSendProgress.setVisibility(GONE);
        feedbackSendTitle.setVisibility(GONE);
        feedbackSendMsg.setVisibility(GONE);
    }

    private void hideChoiceList() {
        choiceRecycler.setVisibility(View.INVISIBLE);
    }

    /**
     * The same flag that picks the chip source also picks the submit path: requirements with
     * attributes, or a status check carrying the composed comment text.
     */
    private void submitByMode() {
        if (OrderManager.getInstance().isPromoCodeEnabled()) {
            submitFeedbackFromRequirements();
        } else {
            submitFeedbackFromComment();
        }
    }

    /**
     * Answering "yes" in the keep-in-favourites dialog sets the status to "favourite" before
     * submitting.
     */
    private void submitFavouriteDialogPositive(DialogInterface dialog, int id) {
        crewStatus = "favourite";
        dialog.dismiss();
        submitByMode();
    }

    /**
     * Answering "no" drops a favourite to "usual", but a black-listed crew stays black.
     */
    private void submitFavouriteDialogNegative(DialogInterface dialog, int id) {
        if (!"black".equals(crewStatus)) {
            crewStatus = "usual";
        }

        dialog.dismiss();
        submitByMode();
    }

    /**
     * Compares the crew's saved status with the local one, and only when favourites are enabled;
     * otherwise it is false even for "black". For example, a saved "favourite" with a local
     * "usual" is true, and a local "black" is always true.
     */
    private boolean isCrewChanged() {
        boolean result = false;

        if (AppSettings.getInstance().isFavouritesEnabled()) {
            String availableCrewStatus;

            if (getAvailableCrew() != null) {
                availableCrewStatus = getAvailableCrew().getStatus();
            } else {
                availableCrewStatus = "usual";
            }

            if (availableCrewStatus.equals("favourite") && crewStatus.equals("usual")
                    || availableCrewStatus.equals("usual") && crewStatus.equals("favourite")
                    || crewStatus.equals("black")) {
                result = true;
            }
        }

        return result;
    }

    private boolean hasSelectedRequirements() {
        List<Requirement> requirements = OrderManager.getInstance().getRequirements(false);

        if (requirements != null && !requirements.isEmpty()) {
            for (Requirement requirement : requirements) {
                if (requirement != null && requirement.isSelectedFeedback()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Once submitted, only new photos are uploaded, or the host is told to finish. Otherwise the
     * local status is written to the crew object, events are logged, sentPhotos is reset, and the
     * rating is sent before all selected photos are uploaded.
     */
    private void submitFeedbackFromRequirements() {
        setSubmitEnabled(false);
        showFeedbackProgress();

        if (feedbackSubmitted) {
            if (hasNewPhotos()) {
                uploadPendingPhotos();
                return;
            } else {
                setSubmitEnabled(true);
                hideFeedbackProgress();
                if (listener != null) {
                    listener.onFeedbackFinished();
                }
                return;
            }
        }

        // The status is set on the crew object held in memory before any request, so it stays even
        // if the request fails.
        Crew crew = getAvailableCrew();

        if (crew != null) {
            crew.setStatus(crewStatus);
        }

        if (crewStatus.equals("black")) {
            Analytics.getInstance().logBlackListAdded();
            sendAddToBlackListEvent();
        }

        if (crewStatus.equals("favourite")) {
            Analytics.getInstance().logFavouriteAdded();
            sendAddToFavouriteEvent();
        }

        sendRatingChangeEvent();
        sendFeedbackChangeEvent();
        sendFeedbackCommentEvent();
        Analytics.getInstance().logRating(rating);
        FeedbackSettings feedbackSettings = FeedbackSettings.getInstance();
        sentPhotos.clear();
        savePhotoList();
        Disposable disposable = getFeedbackRequest()
                .flatMap(sent -> buildFeedbackUpload(feedbackSettings, sent))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFeedbackSentOk, this::onFeedbackSendFailed);
        disposables.add(disposable);
    }

    /**
     * Same flow as the requirement submit, except that the rating and the composed comment text go
     * through checkOrderStatusAsync, and sentPhotos is not reset first.
     */
    private void submitFeedbackFromComment() {
        setSubmitEnabled(false);
        showFeedbackProgress();

        if (feedbackSubmitted) {
            if (hasNewPhotos()) {
                uploadPendingPhotos();
                return;
            } else {
                setSubmitEnabled(true);
                hideFeedbackProgress();
                if (listener != null) {
                    listener.onFeedbackFinished();
                }
                return;
            }
        }

        Crew crew = getAvailableCrew();

        if (crew != null) {
            crew.setStatus(crewStatus);
        }

        if (crewStatus.equals("black")) {
            Analytics.getInstance().logBlackListAdded();
            sendAddToBlackListEvent();
        }

        if (crewStatus.equals("favourite")) {
            Analytics.getInstance().logFavouriteAdded();
            sendAddToFavouriteEvent();
        }

        sendRatingChangeEvent();
        sendFeedbackChangeEvent();
        sendFeedbackCommentEvent();
        Analytics.getInstance().logRating(rating);
        FeedbackSettings feedbackSettings = FeedbackSettings.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        savePhotoList();
        Disposable disposable = orderManager.checkOrderStatusAsync(rating, getCommentText())
                .flatMap(approved -> buildRetryUpload(feedbackSettings, approved))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFeedbackSentRetry, this::onFeedbackSendFailedRetry);
        disposables.add(disposable);
    }

    /**
     * True if there is anything to send: stars, a comment, a changed crew status or a selected
     * requirement.
     */
    private boolean hasFeedbackData() {
        return (rating > 0 || !(comment == null || comment.isEmpty())) || (isCrewChanged() || hasSelectedRequirements());
    }

    /**
     * With nothing to send, the host is told to finish at once. With a saved favourite crew and
     * favourites enabled, the keep-in-favourites dialog decides the status before submitting. The
     * local crewStatus here is the crew's saved status, not the field.
     */
    private void submitFeedback() {
        sendOrderFinishEvent();

        if (!hasFeedbackData()) {
            if (listener != null) {
                listener.onFeedbackFinished();
                return;
            }
        }

        String crewStatus = getAvailableCrew() != null ?
                getAvailableCrew().getStatus() : "usual";

        if (AppSettings.getInstance().isFavouritesEnabled() && crewStatus.equals("favourite")) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title)
                    .setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                    .setPositiveButton(R.string.app_yes, this::submitFavouriteDialogPositive)
                    .setNegativeButton(R.string.app_no, this::submitFavouriteDialogNegative)
                    .create()
                    .show();
        } else {
            submitByMode();
        }
    }

    /**
     * When the current order already has feedback, the rating is restored and further submits are
     * treated as photo-only. The rating bar is set in a post so it runs after layout. The comment
     * and the chip selections are then rebuilt from the stored data, in the format that submit
     * mode produced.
     */
    private void restoreFeedback() {
        OrderManager orderManager = OrderManager.getInstance();
        Order orderData = orderManager.getCurrentOrder();

        if (orderData == null) {
            return;
        }

        Feedback feedback = orderData.getFeedback();

        if (feedback == null) {
            return;
        }

        feedbackSubmitted = true;
        rating = feedback.getRating();
        ratingBar.post(() -> setRatingFromFeedback(feedback));
        universalButton.setClickable(!feedbackSubmitted);
        universalButton.setFocusable(!feedbackSubmitted);
        universalButton.setEnabled(!feedbackSubmitted);

        if (orderManager.isPromoCodeEnabled()) {
            comment = feedback.getComment();

            if (comment != null && !comment.isEmpty()) {
                commentLink.setTitle(comment);
            }

            List<Requirement> requirements = getRequirementsForRating(rating);
            restoreSelectedFeedback(feedback.getAttributes(), requirements);
        } else {
            String commentData = feedback.getComment();

            if (commentData != null && !commentData.isEmpty()) {
                // Carriage returns are removed so that text with CRLF line ends splits on the
                // plain line separator.
                commentData = commentData.replaceAll("\\r", "");
                String newLine = System.getProperty("line.separator");

                if (newLine != null) {
                    String lineEnd = newLine + newLine;
                    // A blank line divides the main comment from the chip lines. For "Late", a
                    // blank line, then two chip texts, the comment becomes "Late" and each
                    // non-blank line is matched against the chip texts. Text with single line
                    // breaks only is treated as chip lines alone, and one line with no break
                    // restores nothing here.
                    int endPosition = commentData.indexOf(lineEnd);

                    if (endPosition != -1) {
                        String mainComment = commentData.substring(0, endPosition);

                        if (!mainComment.isEmpty()) {
                            comment = mainComment;
                            commentLink.setTitle(comment);
                        }

                        String secondaryComment = commentData.substring(endPosition + 1);

                        if (!secondaryComment.isEmpty()) {
                            String[] tokens = commentData.split(newLine);
                            restoreCommentFeedback(tokens);
                        }
                    } else if (commentData.indexOf(newLine) != -1) {
                        String[] tokens = commentData.split(newLine);
                        restoreCommentFeedback(tokens);
                    }
                }
            }
        }

        restorePhotos();
    }

    /**
     * PhotoListKeeper is rebuilt from the JSON string that OrderManager.getOrderToken returns.
     * With no selected paths nothing is restored; otherwise the selected, sent and added lists are
     * put back.
     */
    private void restorePhotos() {
        String orderToken = OrderManager.getInstance().getOrderToken();
        PhotoListKeeper photoList = PhotoListKeeper.fromJsonString(orderToken);

        if (photoList.isEmpty()) {
            return;
        }

        List<String> selected = photoList.getSelected();
        List<String> send = photoList.getSend();
        List<String> added = photoList.getAdded();

        if (selected == null || selected.isEmpty()) {
            return;
        }

        FeedbackSettings.getInstance().setFilePaths(new ArrayList<>(selected));

        if (send != null && !send.isEmpty()) {
            sentPhotos.addAll(send);
            // Two photos already sent means the next upload is numbered 3.
            photoIndex = send.size() + 1;
            photosAdapter.setSelectedNames(sentPhotos);
        }

        if (added != null && !added.isEmpty()) {
            addedPhotos.addAll(added);
            photosAdapter.setExcludedNames(addedPhotos);
        }

        updatePhotoList(new ArrayList<String>());
    }

    /**
     * Marks each requirement whose id appears among the stored attributes. The chips are redrawn
     * 500 ms later, so the adapter built by setupChoices is in place.
     */
    private void restoreSelectedFeedback(List<Feedback.Attributes> attributes, List<Requirement> requirements) {
        if (attributes == null || attributes.isEmpty()) {
            return;
        }

        if (requirements.isEmpty()) {
            return;
        }

        for (Requirement requirement : requirements) {
            if (requirement == null) {
                continue;
            }

            for (Feedback.Attributes attribute : attributes) {
                if (attribute == null) {
                    continue;
                }

                if (requirement.getRequirementId() == attribute.getId()) {
                    requirement.setSelectedFeedback(true);
                    break;
                }
            }
        }

        new Handler().postDelayed(() -> applyRequirementChoices(requirements), 500);
    }

    private void applyRequirementChoices(List<Requirement> requirements) {
        if (choiceAdapter != null) {
            choiceAdapter.setMarginEnabled(rating == 3);
            choiceAdapter.setItems(buildRequirementChoices(requirements));
            choiceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Items for the restored rating are highlighted when a line maps to their string id. The chips
     * are redrawn 200 ms later.
     */
    private void restoreCommentFeedback(String[] ratingItems) {
        if (ratingItems.length <= 0) {
            return;
        }

        List<IndexedItem> itemsForRating = getChoicesForType(rating);

        if (itemsForRating != null) {
            for (String ratingItem : ratingItems) {
                if (ratingItem == null || ratingItem.trim().isEmpty()) {
                    continue;
                }

                for (IndexedItem item : itemsForRating) {
                    int index = getChoiceStringId(ratingItem.trim());

                    if (item.getIndex() == index) {
                        item.setHighlighted(true);
                    }
                }
            }

            new Handler().postDelayed(() -> applyCommentChoices(itemsForRating), 200);
        }
    }

    private void applyCommentChoices(List<IndexedItem> itemsForRating) {
        if (choiceAdapter != null) {
            choiceAdapter.setMarginEnabled(rating == 3);
            choiceAdapter.setItems(buildCommentChoices(itemsForRating));
            choiceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses the order's crew type, or the default type when there is no order, and keeps the
     * requirements flagged for this rating. Never returns null.
     */
    private List<Requirement> getRequirementsForRating(int rating) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        CrewType orderCrewType;

        if (order != null) {
            orderCrewType = CrewTypeManager.getInstance().getCrewTypeById(order.getCrewTypeId());
        } else {
            orderCrewType = CrewTypeManager.getInstance().getDefaultCrewType();
        }

        List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(orderCrewType);

        if (requirements == null) {
            return new ArrayList<>();
        } else {
            List<Requirement> result = new ArrayList<>();
            Requirement.Rating requirementRating = Requirement.Rating.fromInteger(rating);

            for (Requirement requirement : requirements) {
                if (requirement != null && requirement.isUseAttrForRating(requirementRating)) {
                    result.add(requirement);
                }
            }

            return result;
        }
    }

    /**
     * Builds the comment, two separators, and then the highlighted chip texts one per line. For
     * example, "Late" with chips A and B gives "Late", a blank line, A, then B. With no comment,
     * the text starts with the chips.
     */
    private String getCommentText() {
        String separator = System.getProperty("line.separator");
        String text = "";

        if (comment != null && !comment.isEmpty()) {
            text += comment;

            if (separator != null && !separator.isEmpty()) {
                text += separator;
                text += separator;
            }
        }

        List<IndexedItem> choices = OrderManager.getInstance().getOrderStops(false);
        List<String> list = new ArrayList<>();

        if (choices != null && !choices.isEmpty()) {
            for (IndexedItem choice : choices) {
                if (choice != null && choice.isHighlighted()) {
                    list.add(getContext().getString(choice.getIndex()).replaceAll("\\n", " "));
                }
            }
        }

        if (!list.isEmpty()) {
            return text + TextUtils.join(separator == null ? "\n" : separator, list);
        } else {
            return text;
        }
    }

    /**
     * The rating is sent only when it was not submitted earlier and the order has no stored
     * feedback. Otherwise TRUE is emitted, so the photo stage still runs. A missing order sends id
     * 0.
     */
    private Observable<Boolean> getFeedbackRequest() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        Observable<Boolean> result;

        if (!feedbackSubmitted && (order == null || order.getFeedback() == null)) {
            OrderManager orderManager = OrderManager.getInstance();
            List<Requirement> requirements = orderManager.getRequirements(false);
            result = orderManager.sendFeedback(requirements, rating, comment,
                    order != null ? order.getId() : 0L, crewStatus).toObservable();
        } else {
            result = Observable.just(Boolean.TRUE);
        }

        return result;
    }

    /**
     * When the server accepts, the feedback is marked submitted and every selected path is
     * uploaded, not only the pending ones. A rejection becomes an error that reaches
     * onFeedbackSendFailed.
     */
    private ObservableSource<List<String>> buildFeedbackUpload(FeedbackSettings feedbackSettings, Boolean sent) throws Exception {
        if (sent) {
            feedbackSubmitted = true;
            return Observable.fromIterable(feedbackSettings.getFilePaths())
                    .subscribeOn(Schedulers.io())
                    .map(this::uploadPhoto)
                    .doOnNext(this::onPhotoSaveRetry)
                    .toList().toObservable();
        }

        return Observable.error(new Exception("feedback_error"));
    }

    /**
     * The comment-path counterpart of buildFeedbackUpload: an approval marks the feedback
     * submitted and uploads all selected paths, and a refusal becomes an error for
     * onFeedbackSendFailedRetry.
     */
    private ObservableSource<List<String>> buildRetryUpload(FeedbackSettings feedbackSettings, Boolean approved) throws Exception {
        if (approved) {
            feedbackSubmitted = true;
            return Observable.fromIterable(feedbackSettings.getFilePaths())
                    .subscribeOn(Schedulers.io())
                    .map(this::uploadPhoto)
                    .doOnNext(this::onPhotoSaveError)
                    .toList().toObservable();
        }

        return Observable.error(new Exception("feedback_error"));
    }

    /**
     * Runs on the io scheduler for each path. The path goes into sentPhotos only once it has been
     * handled, so it stays out of it when this method throws.
     */
    private String uploadPhoto(String path) throws IOException {
        Order order = OrderManager.getInstance().getCurrentOrder();
        Bitmap bitmap;
        String file = null;

        FeedbackSettings feedbackSettings = FeedbackSettings.getInstance();
        double maxDistance = feedbackSettings.getDistanceThreshold();
        double photoDistance = feedbackSettings.getPhotoDistance(path);

        // The small bitmap is used when the photo's distance is below the configured threshold,
        // and the full bitmap otherwise.
        if (photoDistance < maxDistance) {
            bitmap = feedbackSettings.getSmallBitmap(path);
        } else {
            bitmap = feedbackSettings.getFullBitmap(path);
        }

        if (bitmap != null) {
            file = FeedbackSettings.getInstance().encodePhoto(bitmap);
            // The bitmap is recycled as soon as it is encoded; the server takes the photo's Base64
            // data (the history decodes it), not a path on the phone.
            bitmap.recycle();
        }

        // If no bitmap or no data was produced, nothing is uploaded and photoIndex stays the same,
        // yet the path is still returned as handled.
        if (file != null && !file.isEmpty()) {
            // A refused upload throws, which ends the whole upload stream with an error.
            // photoIndex grows only after the server accepts, so a retry reuses the same number.
            if (!OrderManager.getInstance().sendFeedbackPhoto(photoIndex, file,
                    order != null ? order.getId() : 0L)) {
                throw new IOException("feedback_photo_error");
            } else {
                photoIndex += 1;
            }
        }

        if (!sentPhotos.contains(path)) {
            sentPhotos.add(path);
        }

        return path;
    }

    /**
     * Returns current paths that are not in selected. A null or empty selected gives an empty
     * result, not every path.
     */
    private List<String> getNewPhotos(List<String> selected) {
        List<String> result = new ArrayList<>();
        List<String> images = FeedbackSettings.getInstance().getFilePaths();

        if (selected != null && !selected.isEmpty() && images != null && !images.isEmpty()) {
            for (String path : images) {
                if (path != null && !path.isEmpty() && !selected.contains(path)) {
                    result.add(path);
                }
            }
        }

        return result;
    }

    /**
     * True when any non-null selected path has not been handled yet; an empty selection gives
     * false.
     */
    private boolean hasNewPhotos() {
        List<String> images = FeedbackSettings.getInstance().getFilePaths();

        if (images != null && !images.isEmpty()) {
            for (String path : images) {
                if (path != null && !sentPhotos.contains(path)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Saves the selected, sent and added lists as one JSON string through sendOrderMessage. It is
     * called before and during uploads, so the lists match the progress made so far.
     */
    private void savePhotoList() {
        ArrayList<String> selected = FeedbackSettings.getInstance().getFilePaths();
        PhotoListKeeper photoKeeper = new PhotoListKeeper(selected, sentPhotos, addedPhotos);
        String photoString = PhotoListKeeper.toJsonString(photoKeeper);
        OrderManager.getInstance().sendOrderMessage(photoString);
    }

    /**
     * The cursor goes to the end of the text, after the keyboard is requested.
     */
    private void focusComment() {
        showKeyboard();
        commentEdit.requestFocus();
        commentEdit.setSelection(commentEdit.getText().length());
    }

    /**
     * Draft stops are cleared only when moving between level groups: from 3 to 4 they are cleared,
     * from 5 to 4 or from 2 to 1 they are kept. The button tag is set only when either list is
     * enabled, and the chips are rebuilt for the new level in both modes.
     */
    private void applyRatingLevel(int rating) {
        currentLevel = rating;
        OrderManager orderManager = OrderManager.getInstance();

        if (AppSettings.getInstance().isFavouritesEnabled() || AppSettings.getInstance().isBlackListEnabled()) {
            universalButton.setTag(rating);
        }

        switch (rating) {
            case 1:
            case 2:
                setRatingSelectedDrawable();

                if (previousLevel > 2) {
                    orderManager.clearDraftStops(false);
                }

                // Set at every level, so drag gestures on the chips always stay with the list.
                choicesLocked = true;
                choiceRecycler.smoothScrollToPosition(0);

                if (choiceRecycler.getVisibility() != VISIBLE) {
                    choiceRecycler.setAlpha(0.0F);
                    choiceRecycler.setVisibility(VISIBLE);
                    choiceRecycler.animate().alpha(1.0F).setDuration(200L).start();
                }

                if (!AppSettings.getInstance().isBlackListEnabled()) {
                    animateVisibility(universalButton, false);
                } else {
                    updateBlackButton();
                    animateVisibility(universalButton, true);
                }

                showPhotoSection();
                break;
            case 3:
                setRatingSelectedDrawable();

                if (previousLevel != 3) {
                    orderManager.clearDraftStops(false);
                }

                choicesLocked = true;
                choiceRecycler.smoothScrollToPosition(0);

                if (choiceRecycler.getVisibility() != VISIBLE) {
                    choiceRecycler.setAlpha(0.0F);
                    choiceRecycler.setVisibility(VISIBLE);
                    choiceRecycler.animate().alpha(1.0F).setDuration(200L).start();
                }

                if (AppSettings.getInstance().isFavouritesEnabled() || AppSettings.getInstance().isBlackListEnabled()) {
                    animateVisibility(universalButton, false);
                }

                adjustChoiceWidth();
                showPhotoSection();
                break;
            case 4:
            case 5:
                setRatingSelectedDrawable();

                if (previousLevel < 4) {
                    orderManager.clearDraftStops(false);
                }

                choicesLocked = true;
                choiceRecycler.smoothScrollToPosition(0);

                if (choiceRecycler.getVisibility() != VISIBLE) {
                    choiceRecycler.setAlpha(0.0F);
                    choiceRecycler.setVisibility(VISIBLE);
                    choiceRecycler.animate().alpha(1.0F).setDuration(200L).start();
                }

                if (!AppSettings.getInstance().isFavouritesEnabled()) {
                    animateVisibility(universalButton, false);
                } else {
                    updateFavouriteButton();
                    animateVisibility(universalButton, true);
                }

                showPhotoSection();
                break;
            case 0:
                setRatingUnselectedDrawable();

                if (previousLevel != 0) {
                    orderManager.clearDraftStops(false);
                }

                choicesLocked = true;
                choiceRecycler.smoothScrollToPosition(0);

                // At level 0 the chips are shown only in requirement mode with requirements for
                // rating 0; otherwise they fade out and become invisible.
                if (!getRequirementsForRating(0).isEmpty() && orderManager.isPromoCodeEnabled()) {
                    if (choiceRecycler.getVisibility() != VISIBLE) {
                        choiceRecycler.setAlpha(0.0F);
                        choiceRecycler.setVisibility(VISIBLE);
                        choiceRecycler.animate().alpha(1.0F).setDuration(200L).start();
                    }
                } else if (choiceRecycler.getVisibility() != INVISIBLE) {
                    choiceRecycler.setVisibility(VISIBLE);
                    choiceRecycler.animate().alpha(0.0F).setDuration(200L)
                            .withEndAction(this::hideChoiceList)
                            .start();
                }

                if (AppSettings.getInstance().isFavouritesEnabled() || AppSettings.getInstance().isBlackListEnabled()) {
                    animateVisibility(universalButton, false);
                }

                // Without rating-0 requirements, the attached photos are dropped as well.
                if (getRequirementsForRating(0).isEmpty()) {
                    hidePhotoSection();
                    FeedbackSettings.getInstance().clear();
                }

                if (FeedbackSettings.getInstance().getFilePaths() == null
                        || FeedbackSettings.getInstance().getFilePaths().isEmpty()) {
                    hidePhotoSection();
                } else {
                    showPhotoSection();
                }
                break;
        }

        // In requirement mode, the list for this level also becomes the order's requirements, so
        // later clicks and submits use it.
        if (OrderManager.getInstance().isPromoCodeEnabled()) {
            List<Requirement> list = getRequirementsForRating(rating);
            choiceAdapter.setItems(buildRequirementChoices(list));
            orderManager.setRequirements(list, false);
        } else {
            choiceAdapter.setItems(buildCommentChoices(getChoicesForType(rating)));
        }

        // The old level is read by the switch above, so previousLevel is updated only after it.
        previousLevel = currentLevel;
        choiceAdapter.setMarginEnabled(rating == 3);
        choiceAdapter.notifyDataSetChanged();
    }

    /**
     * Each chip takes its icon from the requirement and its title from the requirement's name, and
     * is selected when the requirement is. A null list gives null.
     */
    private List<FinishOrderChoiceAdapter.ChoiceItem> buildRequirementChoices(List<Requirement> requirementList) {
        if (requirementList != null) {
            List<FinishOrderChoiceAdapter.ChoiceItem> choiceItems = new ArrayList<>();

            for (Requirement requirement : requirementList) {
                if (requirement != null) {
                    FinishOrderChoiceAdapter.ChoiceItem item = new FinishOrderChoiceAdapter.ChoiceItem(
                            Requirement.getImageForFeedback(requirement), requirement.getName());
                    item.setSelected(requirement.isSelectedFeedback());
                    choiceItems.add(item);
                }
            }

            return choiceItems;
        } else {
            return null;
        }
    }

    /**
     * Showing makes the button visible at once and grows it. Hiding shrinks it and sets GONE at
     * the end. ViewPropertyAnimator starts by itself, without start().
     */
    private void animateVisibility(View buttonView, boolean isVisible) {
        if (isVisible) {
            buttonView.setVisibility(VISIBLE);
            buttonView.animate().scaleX(1.0F).scaleY(1.0F).setDuration(250L);
        } else {
            buttonView.animate().scaleX(0.0F).scaleY(0.0F).setDuration(250L)
                    .withEndAction(() -> FinishOrderCompletionView.hideGone(buttonView));
        }
    }

    /**
     * Sets bounds only: left 0, top small_margin, right extra_medium_margin, and bottom 1.3 times
     * that width. A null drawable is returned unchanged.
     */
    private Drawable tintDrawable(Drawable drawable) {
        if (drawable != null) {
            int width = (int) getResources().getDimension(R.dimen.extra_medium_margin);
            int top = (int) getResources().getDimension(R.dimen.small_margin);
            int bottom = (int) (width * 1.3);
            drawable.setBounds(0, top, width, bottom);
        }

        return drawable;
    }

    /**
     * Photos can be added only when an order is selected.
     */
    private void showPhotoSection() {
        if (OrderManager.getInstance().isOrderSelected()) {
            addPhotoButton.setVisibility(VISIBLE);
            selectedPhotosRecycler.setVisibility(VISIBLE);
        }
    }

    private void hidePhotoSection() {
        addPhotoButton.setVisibility(GONE);
        selectedPhotosRecycler.setVisibility(GONE);
    }

    private void scrollChoiceTo(int scrollTo) {
        choiceRecycler.smoothScrollBy(scrollTo, 0);
    }

    // Scrolls the choices a little when the last visible item is cut off, hinting that the list scrolls
    private void adjustChoiceWidth() {
        int itemWidth = (int) getResources().getDimension(R.dimen.answer_item_width);
        int totalMargins = (int) getResources().getDimension(R.dimen.small_margin);
        int screenWidth = ScreenUtils.getScreenWidth();
        int difference = 0;

        // For example, a 1080 px screen, 300 px items and 16 px margins give 748, 448, 148, then
        // -152 at four items, which is more than half an item, so the loop stops. Without such a
        // break, the value from eight items is used.
        for (int i = 1; i <= 8; i++) {
            difference = screenWidth - (itemWidth * i + (totalMargins * 2));

            if (difference < 0 && Math.abs(difference) > itemWidth * 0.5) {
                break;
            }
        }

        if (difference < 0) {
            // The scroll is capped at half an item, so the example scrolls by 150 px, 100 ms after
            // the layout change.
            int scrollBy = (int) (Math.abs(difference) > itemWidth * 0.5 ? itemWidth * 0.5 : Math.abs(difference));
            new Handler().postDelayed(() -> scrollChoiceTo(scrollBy), 100);
        }
    }

    /**
     * Shows the formatted tip amount under the award link when a tip is stored, and clears the
     * subtitle otherwise.
     */
    private void updateAwardSubtitle() {
        double tipsAmount = getTipsAmount();

        if (awardView != null) {
            if (tipsAmount > 0.0) {
                String awardString = PaymentManager.getInstance().getPaymentsKey();
                awardLink.setSubtitle(String.format(awardString, Double.valueOf(tipsAmount)));
            } else {
                awardLink.setSubtitle(null);
            }
        }
    }

    /**
     * The list is fixed at construction; an award that becomes available later is not part of the
     * fades.
     */
    private void setupHideableViews() {
        List<View> views = new ArrayList<>();
        views.add(findViewById(R.id.finish_order_scroll));
        views.add(statisticsView);

        if (isAwardAvailable()) {
            views.add(awardLink);
        }

        views.add(commentLink);
        hideableViews = Collections.unmodifiableList(views);
    }

    /**
     * The list is read-only and holds the top bar and the edit, which initViews has already found.
     */
    private void initHideableViews() {
        commentModeViews = Collections.unmodifiableList(new ArrayList<View>() {
            {
                add(topBar);
                add(commentEdit);
            }
        });
    }

    private void setupActionClick() {
        actionButton.setText(R.string.fragment_referral_code_checked_button);
        actionButton.setClickListener(this::onActionButtonClick);
    }

    /**
     * The hint is reset only until the user first changes the rating through the text listener.
     * The listener is chosen by whether the black list or favourites is enabled.
     */
    private void setupRatingBar() {
        if (!ratingChangedByUser) {
            ratingCommentView.setText(R.string.finish_order_rating_comment);
        }

        if (!AppSettings.getInstance().isBlackListEnabled() && !AppSettings.getInstance().isFavouritesEnabled()) {
            ratingBar.setOnRatingBarChangeListener(this::onRatingChanged);
        } else {
            ratingBar.setOnRatingBarChangeListener(this::onRatingChangedWithText);
        }
    }

    private void setRatingSelectedDrawable() {
        ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.selected_rating_bar));
    }

    private void setRatingUnselectedDrawable() {
        ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.unselected_rating_bar));
    }

    private void setupRatingTouch() {
        ratingBar.setOnTouchListener(this::onRatingTouch);
    }

    /**
     * Tapping the background to collapse works only when preliminary orders are on.
     */
    private void setupStatisticsClick() {
        if (OrderManager.getInstance().isOrderPreliminaryOn()) {
            statisticsBackground.setOnClickListener(this::onStatisticsBackgroundClick);
        }
    }

    private void setupStatisticsTouch() {
        if (OrderManager.getInstance().isOrderPreliminaryOn()) {
            statisticsView.setOnTouchListener(this::forwardTouchToDraggable);
        }
    }

    /**
     * A horizontal list stacked from the end, so the newest photo sits on the right and is
     * scrolled into view.
     */
    private void setupPhotosList() {
        List<Pair<String, String>> selectedImages = getFilesAdapterData();
        photosAdapter = new SelectedFilesAdapter();
        photosAdapter.setFiles(selectedImages);
        selectedPhotosRecycler.setAdapter(photosAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setStackFromEnd(true);
        selectedPhotosRecycler.setLayoutManager(layoutManager);
        photosAdapter.setListener(this);
        photosAdapter.notifyDataSetChanged();
        selectedPhotosRecycler.scrollToPosition(selectedImages.size() - 1);
    }

    private void setupPhotoAdd() {
        addPhotoButton.setText(R.string.order_statistics_add_photo);
        addPhotoButton.setOnClickListener(this::onAddPhotoClick);
    }

    /**
     * findViews must run first. The view lists are built before showMainScreen walks them, and the
     * adapters exist before restoreFeedback fills them, so this order cannot be changed freely.
     */
    private void initViews() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_finish_order_activity_completion_view, this, true);
        ratingChangedByUser = false;
        findViews();
        setupUniversalButton();
        setupTopBar();
        setupChoices();
        setRatingUnselectedDrawable();
        initCrewStatus();
        setupCommentLink();
        setupAwardLink();
        setupRatingTouch();
        setupHideableViews();
        initHideableViews();
        showMainScreen();
        setupAward();
        setBackgroundTouchListener();
        updateAwardSubtitle();
        setupCommentWatcher();
        setupPhotoAdd();
        setupPhotosList();
        setupDraggableTouch();
        setupStatisticsTouch();
        setupDragHelper();
        setupStatisticsClick();
        restoreFeedback();
    }

    /**
     * The statistics listener is set as soon as the view is found, before any other setup.
     */
    private void findViews() {
        topBar = findViewById(R.id.top_bar_view);
        statisticsView = findViewById(R.id.finish_order_statistics);
        statisticsView.setListener(this);
        commentLink = findViewById(R.id.finish_order_comment_link);
        awardLink = findViewById(R.id.finish_order_award_link);
        choiceRecycler = findViewById(R.id.choice_recycler);
        ratingBar = findViewById(R.id.finish_order_rating);
        ratingCommentView = findViewById(R.id.finish_order_rating_comment);
        actionButton = findViewById(R.id.finish_order_comment_and_button);
        commentEdit = findViewById(R.id.order_comment);
        awardView = findViewById(R.id.finish_order_award_view);
        progressBackground = findViewById(R.id.transparent_in_progress_background);
        progressBar = findViewById(R.id.transfer_in_progress);
        universalButton = findViewById(R.id.universal_button);
        addPhotoButton = findViewById(R.id.order_statistics_add_photo);
        selectedPhotosRecycler = findViewById(R.id.order_statistics_selected_photos);
        statisticsBackground = findViewById(R.id.finish_order_statistics_background);
        feedbackSendProgress = findViewById(R.id.statistics_feedback_send_progress);
        feedbackSendTitle = findViewById(R.id.statistics_feedback_send_title);
        feedbackSendMsg = findViewById(R.id.statistics_feedback_send_msg);
        feedbackSendBackground = findViewById(R.id.statistics_feedback_send_background);
    }

    /**
     * DragHelper reports through the DragListener methods of this view.
     */
    private void setupDragHelper() {
        dragHelper = new DragHelper();
        dragHelper.setListener(this);
    }

    private boolean isStatisticsAllowed() {
        return true;
    }

    /**
     * Returns null when preliminary orders are off or the panel is missing. The anchor is TOP when
     * expanded and BOTTOM when collapsed, so the drag starts from the panel's current side.
     */
    private DragHelper.DragPosition buildDragPosition(MotionEvent event) {
        return (OrderManager.getInstance().isOrderPreliminaryOn() && statisticsView != null) ?
                new DragHelper.DragPosition(event, statisticsView.getDraggableTop(), statisticsView.getMinSize(),
                        statisticsView.getMaxSize(), statisticsView.getDetailView(), statisticsView.getDraggableView(),
                        statisticsBackground, !statisticsView.isCollapsed() ?
                                DragHelper.DragAnchor.TOP_POSITION : DragHelper.DragAnchor.BOTTOM_POSITION) : null;
    }

    private void setupDraggableTouch() {
        if (OrderManager.getInstance().isOrderPreliminaryOn()) {
            statisticsView.getDraggableView().setOnTouchListener(this::onStatisticsTouch);
        }
    }

    /**
     * A missing crew counts as "usual".
     */
    private void initCrewStatus() {
        crewStatus = getAvailableCrew() != null ?
                getAvailableCrew().getStatus() : "usual";
    }

    /**
     * The button starts shrunk to zero and GONE, so animateVisibility grows it when a level needs
     * it.
     */
    private void setupUniversalButton() {
        universalButton.setScaleX(0.0F);
        universalButton.setScaleY(0.0F);
        universalButton.setVisibility(GONE);
        universalButton.setOnClickListener(this::onUniversalButtonClick);
    }

    /**
     * Requirement mode starts with the chips for the initial rating and shows the list only if
     * there are any. Stop mode starts with all order stops and an invisible list, which
     * applyRatingLevel reveals later.
     */
    private void setupChoices() {
        choiceAdapter = new FinishOrderChoiceAdapter();
        List<FinishOrderChoiceAdapter.ChoiceItem> items;
        OrderManager orderManager = OrderManager.getInstance();
        boolean isEmpty;

        if (orderManager.isPromoCodeEnabled()) {
            List<Requirement> requirements = getRequirementsForRating(rating);
            isEmpty = requirements.isEmpty();
            new Handler().postDelayed(() -> applyRequirements(orderManager, requirements), 500);
            items = buildRequirementChoices(requirements);
        } else {
            items = buildCommentChoices(orderManager.getAllOrderStops());
            isEmpty = true;
        }

        choiceAdapter.setItems(items);
        choiceRecycler.setAdapter(choiceAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        choiceRecycler.setLayoutManager(layoutManager);
        choiceRecycler.setVisibility(isEmpty ? INVISIBLE : VISIBLE);
        choiceAdapter.setOnItemClickListener(position -> onChoiceItemClickInner(orderManager, position));
        choiceRecycler.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Only drag gestures are considered, and only while choicesLocked is false; taps
                // always reach the items.
                if (rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                    return !choicesLocked;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Each edit keeps comment trimmed, so spaces alone count as no comment.
     */
    private void setupCommentWatcher() {
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    comment = s.toString().trim();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * White bar with a back arrow; its title is replaced when the comment or award screen opens.
     */
    private void setupTopBar() {
        topBar.setTitle(getContext().getString(R.string.order_comment_title));
        topBar.setClickListener(this::onTopBarBackClick);
        topBar.setBackButtonVisibility(true, false);
        topBar.setShouldShowTitle(true);
        topBar.setBackgroundType(BarBackgroundType.WHITE);
        topBar.setBackBackgroundType(BarBackgroundType.WHITE);
        topBar.refresh();
    }

    private void setBackgroundTouchListener() {
        progressBackground.setOnTouchListener(FinishOrderCompletionView::consumeTouch);
    }

    private void setupCommentLink() {
        commentLink.setTitle(R.string.order_comment_title);
        commentLink.setSubtitle(null);
        commentLink.setIcon(BitmapUtils.getDrawable(R.drawable.ic_user_comment));
        commentLink.getClickable().setOnClickListener(this::onCommentLinkClick);
    }

    /**
     * Without an available award, the link is removed from the layout; otherwise it is clickable
     * only while no tip is stored.
     */
    private void setupAwardLink() {
        if (isAwardAvailable()) {
            awardLink.setTitle(R.string.finish_order_user_award_hint);
            awardLink.setSubtitle(null);
            awardLink.setIcon(BitmapUtils.getDrawable(R.drawable.ic_award));
            awardLink.setVisibility(VISIBLE);
            awardLink.getClickable().setOnClickListener(this::onAwardLinkClick);
            awardLink.setClickableState(getTipsAmount() == 0.0);
        } else {
            awardLink.setVisibility(GONE);
        }
    }

    private void setupAward() {
        awardView.setListener(this);
        awardView.setListElementsClickable(true);
    }

    /**
     * Hides the shared progress overlay and resets the award panel's state.
     */
    private void hideAwardProgress() {
        if (progressBackground != null) {
            progressBackground.setVisibility(View.GONE);
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (awardView != null) {
            awardView.resetState();
        }
    }

    /**
     * Locks the rating and the action button while a submit is in progress.
     */
    private void setSubmitEnabled(boolean enabled) {
        ratingBar.setEnabled(enabled);
        actionButton.setEnabled(enabled);
    }

    /**
     * FINISH is the rating screen, COMMENT the comment editor and AWARD the tip form.
     * AWARD_COMPLETE follows a successful tip, and there the action button returns to FINISH.
     */
    @Keep
    public enum DisplayMode {
        FINISH, COMMENT, AWARD, AWARD_COMPLETE
    }

    /**
     * Implemented by the host: onFeedbackFinished closes the flow, onPhotoSelected opens a picker
     * or a photo, and the award methods start a payment.
     */
    public interface Listener {
        void onListenerClose();

        void onListenerDismiss();

        void onFeedbackFinished();

        void onFeedbackTick();

        void onPhotoSelected(String name, boolean forceOpen);

        void onAwardPaid(double amount, String id);

        void onGooglePayRequested();
    }
}
