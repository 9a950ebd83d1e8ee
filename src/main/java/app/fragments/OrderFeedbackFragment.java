/*
 * Collects feedback on a finished trip: a star rating, a horizontal list of rating-dependent
 * options, attached photos, a comment link, a send button and a button that puts the assigned crew
 * on a favourite or black list. Rating changes enter through onRatingChangedDetailed or
 * onRatingChanged, chosen in updateUiForState by the list settings, and both end in
 * onRatingSelected. onRatingSelected restyles the bar, clears OrderManager draft stops when the
 * rating moves to another group, shows or hides sections and reloads the option adapter. Options
 * come from Requirement lists when promo codes are enabled and from IndexedItem lists otherwise.
 * Photos live in the FeedbackSettings singleton as parallel title and file-path lists.
 * onViewCreated must bind views before any setup runs, and the host receives events through the
 * Callback given to setCallback.
 */
package app.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import android.util.Pair;

import app.base.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ordercache.IndexedItem;

import app.order.OrderManager;

import feedback.FeedbackSettings;

import crewtypes.CrewTypeManager;

import requirements.RequirementsManager;

import settings.AppSettings;

import analytics.Analytics;

import logging.ErrorLogger;

import screen.ScreenUtils;

import crews.Crew;

import dialogs.AddToBlackListDialog;
import dialogs.AddToWhiteListDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter;
import ru.zenrenix.taxophone.view.adapters.SelectedFilesAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;

/**
 * Фрагмент c фидбеком о поездке.
 * Фрагмент вида:
 * - Рейтинг - опции - фото - коммент
 */
public class OrderFeedbackFragment extends BaseFragment implements
        SelectedFilesAdapter.SelectedFileListener {

    private TextView commentView;
    private TextView actionButton;
    private RecyclerView choiceRecycler;
    private FinishOrderChoiceAdapter choiceAdapter;
    /**
     * Read by the touch interceptor in setupChoiceList: while false, drag gestures on
     * choiceRecycler are swallowed. onRatingSelected sets it to true for every rating from 0 to 5.
     */
    private boolean choiceListBusy;
    private RatingBar ratingBar;
    private Button sendButton;
    private LinkToOtherOptionView commentLinkView;
    private TextView addPhotoView;
    private RecyclerView photosRecycler;
    private SelectedFilesAdapter photosAdapter;

    /**
     * Holds "usual", "favourite" or "black" and is compared with equals. initListType sets it from
     * the crew, toggleBlack and toggleFavourite flip it, and setCrewListType overwrites it.
     */
    private String listType;
    private boolean readOnly;

    /**
     * A value of -1 means no rating has been handled yet. onRatingSelected compares it with the
     * new rating to decide whether the draft stops must be cleared.
     */
    private int previousRating = -1;
    /**
     * The last rating passed to onRatingSelected. onChoiceClicked uses it to rebuild the non-promo
     * options for the same rating, and it is -1 until the first selection.
     */
    private int selectedCategory = -1;
    /**
     * Whole stars from 0 to 5, read back from the bar after rounding up. The field is also used as
     * the actionButton tag and as the draft period.
     */
    private int rating = 0;

    /**
     * Once true, updateUiForState no longer overwrites commentView with the default prompt.
     */
    private boolean ratingChanged;
    private OrdersHistoryItem ordersHistoryItem;

    private Callback callback;

    /**
     * Maps the index that toChoiceItems takes from IndexedItem.getIndex() to one of eight icons.
     * Any index that matches none of the cases yields 0.
     */
    private int getChoiceIcon(int message) {
        switch (message) {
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

    /**
     * Собирает пары значений из двух списков хранилища прикреплённых фото,
     * пропуская пустые значения
     *
     * @return {@link List} пар
     */
    private List<Pair<String, String>> getFeedbackPairs() {
        // Pairs titles.get(i) with filePaths.get(i). Null lists, or lists of different sizes, give
        // an empty result.
        List<String> titles = FeedbackSettings.getInstance().getTitles();
        List<String> descriptions = FeedbackSettings.getInstance().getFilePaths();
        List<Pair<String, String>> feedbacks = new ArrayList<>();
        if (titles == null
                || descriptions == null
                || titles.size() != descriptions.size()) {
            return feedbacks;
        }
        for (int i = 0, descriptionsSize = descriptions.size(); i < descriptionsSize; i++) {
            String title = titles.get(i);
            String description = descriptions.get(i);
            // A pair is skipped when either side is null or empty, so later pairs move up one
            // place. Example: titles [a, "", c] with paths [p, q, r] gives [(a,p), (c,r)].
            if (title != null && !title.isEmpty()
                    && description != null && !description.isEmpty()) {
                feedbacks.add(new Pair<>(title, description));
            }
        }
        return feedbacks;
    }

    /**
     * Возвращает варианты для оценки в зависимости от рейтинга
     *
     * @param rating рейтинг, полученный при оценке
     * @return {@link List} данных для оценки
     */
    private List<IndexedItem> getChoicesForRating(int rating) {
        // Ratings 0–2 read completed orders, 3 reads all order stops and 4–5 read active stops.
        // Any other value, such as the initial -1 of selectedCategory, falls through to null.
        switch (rating) {
            case 0:
            case 1:
            case 2:
                return OrderManager.getInstance().getCompletedOrders();
            case 3:
                return OrderManager.getInstance().getAllOrderStops();
            case 4:
            case 5:
                return OrderManager.getInstance().getActiveStops();
        }
        return null;
    }
    
    /**
     * Takes the crew type of the assigned crew when the order and its crew are both non-null, and
     * the default crew type otherwise. The result is never null.
     */
    private List<Requirement> getRequirementsForRating(int rating) {
        OrdersHistoryItem orderHistory = ordersHistoryItem;
        CrewType crewType = orderHistory != null
                && orderHistory.getAssignedCrew() != null
                ? CrewTypeManager.getInstance().getCrewTypeById(ordersHistoryItem.getAssignedCrew().getCrewTypeId())
                : CrewTypeManager.getInstance().getDefaultCrewType();

        List<Requirement> allRequirements = RequirementsManager.getInstance().getRequirements(crewType);
        if (allRequirements == null) {
            return new ArrayList<>();
        }
    
        List<Requirement> requirements = new ArrayList<>();
        // Keeps only the non-null requirements whose isUseAttrForRating accepts the Rating
        // converted from this integer.
        Requirement.Rating rate = Requirement.Rating.fromInteger(rating);
        for (Requirement requirement : allRequirements) {
            if (requirement != null && requirement.isUseAttrForRating(rate)) {
                requirements.add(requirement);
            }
        }
        
        return requirements;
    }

    /**
     * Возвращает сохранённые пути, которых нет в переданном списке
     *
     * @param titles список путей для сравнения
     * @return {@link List} сохранённых путей, отсутствующих в переданном списке
     */
    private List<String> getNewTags(List<String> titles) {
        // Returns the stored file paths that are missing from the given list. If either list is
        // null or empty, the result is empty, so an empty argument always yields no paths.
        List<String> newTitles = new ArrayList<>();
        List<String> descriptions = FeedbackSettings.getInstance().getFilePaths();
        if (titles == null || titles.isEmpty()
                || descriptions == null || descriptions.isEmpty()) {
            return newTitles;
        }
        for (String description : descriptions) {
            if (description != null && !description.isEmpty()
                    && !titles.contains(description)) {
                newTitles.add(description);
            }
        }
        return newTitles;
    }

    /**
     * Скрывает кнопку добавления фото и список фото
     */
    private void hideExtras() {
        hideView(addPhotoView);
        hideView(photosRecycler);
    }

    /**
     * Настраивает поведение кнопки добавления фото
     */
    private void setupAddPhoto() {
        addPhotoView.setText(R.string.order_statistics_add_photo);
        addPhotoView.setOnClickListener(this::onAddPhotoClicked);
    }

    /**
     * Инициализация {@link #listType}
     */
    private void initListType() {
        // Reads the crew from ordersHistoryItem, so the order must be set before onViewCreated.
        // Otherwise the type stays "usual".
        listType = getCrew() != null
                ? getCrew().getListType()
                : "usual";
    }

    /**
     * Настраивает поведение списка опций
     */
    private void setupChoiceList() {
        // The adapter is created anew each time, and onChoiceClicked and onRatingSelected use this
        // instance.
        choiceAdapter = new FinishOrderChoiceAdapter();
        OrderManager orderManager = OrderManager.getInstance();

        boolean isAdapterEmpty;
        if (orderManager.isPromoCodeEnabled()) {
            // Keeps the saved requirement list, with its toggled selections, only when
            // OrderManager's draft order count equals the current rating and a saved list exists.
            // Otherwise the list is rebuilt for the rating and saved back through setRequirements.
            List<Requirement> requirements = orderManager.getDraftOrderCount() == rating
                    && orderManager.getRequirements(true) != null
                    ? orderManager.getRequirements(true)
                    : getRequirementsForRating(rating);
            if (requirements == null) {
                requirements = new ArrayList<>();
            }
            isAdapterEmpty = requirements.isEmpty();
            orderManager.setRequirements(requirements, true);
            choiceAdapter.setItems(toRequirementItems(requirements));
        } else {
            List<IndexedItem> choices = getChoicesForRating(rating);
            // In the non-promo path the list also counts as empty for rating 0, so an unrated form
            // starts with the options hidden.
            isAdapterEmpty = choices.isEmpty() || rating == 0;
            choiceAdapter.setItems(toChoiceItems(choices));
        }

        // onActionClicked later parses this tag to choose between the favourite and black-list
        // action.
        actionButton.setTag(rating);

        choiceRecycler.setAdapter(choiceAdapter);
        LinearLayoutManager choiceRecyclerLayoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        choiceRecycler.setLayoutManager(choiceRecyclerLayoutManager);

        // INVISIBLE keeps the row's space in the layout, so the rest of the form does not jump
        // when the options appear.
        choiceRecycler.setVisibility(isAdapterEmpty ? View.INVISIBLE : View.VISIBLE);
        // The margin is turned on only for rating 3, which onRatingSelected also applies.
        choiceAdapter.setMarginEnabled(rating == 3);
        choiceAdapter.notifyDataSetChanged();

        choiceAdapter.setOnItemClickListener(choiceIndex -> onChoiceClicked(orderManager, choiceIndex));

        // Перехватывает перетаскивание списка, пока не выставлен choiceListBusy
        choiceRecycler.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Returning true hands the rest of the gesture to this listener, whose
                // onTouchEvent does nothing, so the list cannot be dragged while choiceListBusy is
                // false.
                if (rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                    return !choiceListBusy;
                }
                return false;
            }
        });
    }

    /**
     * Настраивает поведение ссылки на комментарий
     */
    private void setupCommentLink() {
        commentLinkView.setTitle(R.string.order_comment_title);
        commentLinkView.setSubtitle(null);
        commentLinkView.setIcon(BitmapUtils.getDrawable(R.drawable.ic_user_comment));
        commentLinkView.getClickable().setOnClickListener(this::onCommentClicked);
    }

    /**
     * Настраивает поведение кнопки отправки
     */
    private void setupSendButton() {
        sendButton.setText(R.string.fragment_referral_code_checked_button);
        sendButton.setOnClickListener(this::onSendClicked);
    }

    /**
     * Настраивает поведение и вид кнопки для белого/черного списка
     */
    private void setupActionButton() {
        // The button starts at scale 0 and GONE, so animateVisibility can grow it from 0 to 1.
        actionButton.setScaleX(0);
        actionButton.setScaleY(0);
        actionButton.setVisibility(View.GONE);
        actionButton.setOnClickListener(this::onActionClicked);
    }

    /**
     * Инициализирует вьюхи из разметки
     *
     * @param view корневая вью фрагмента
     */
    private void bindViews(View view) {
        // This must run before every setup method and click handler, because they all use these
        // fields without null checks, apart from setCommentTitle and the photo methods.
        ratingBar = view.findViewById(R.id.finish_order_rating);
        commentView = view.findViewById(R.id.finish_order_rating_comment);
        actionButton = view.findViewById(R.id.universal_button);
        choiceRecycler = view.findViewById(R.id.choice_recycler);
        addPhotoView = view.findViewById(R.id.order_statistics_add_photo);
        photosRecycler = view.findViewById(R.id.order_statistics_selected_photos);
        sendButton = view.findViewById(R.id.finish_order_comment_send);
        commentLinkView = view.findViewById(R.id.finish_order_comment_link);
    }

    /**
     * Восстанавливает состояние рейтинга
     */
    private void restoreRating() {
        // Posted from reset, so the bar is updated on the UI thread after work already in the
        // queue.
        ratingBar.setRating(rating);
    }

    /**
     * Обрабатывает нажатие на кнопку добавления фото.
     * Запрашивает фото через {@link Callback}
     *
     * @param view кнопка добавления фото
     */
    private void onAddPhotoClicked(View view) {
        // A null path with needChoice set to true asks the host to pick a new photo. The analytics
        // event is sent only when a callback exists.
        if (callback != null) {
            callback.onPhotoRequested(null, true);
            sendAddPhotoEvent();
        }
    }

    /**
     * Обрабатывает нажатие на вариант оценки
     *
     * @param itemPosition             позиция нажатой опции
     * @param orderManager             менеджер заказов
     */
    private void onChoiceClicked(OrderManager orderManager, int itemPosition) {
        // In read-only mode taps on options change nothing.
        if (readOnly) {
            return;
        }

        if (orderManager.isPromoCodeEnabled()) {
            // Indexes the same list that setupChoiceList or onRatingSelected saved in
            // OrderManager, so the position matches the shown item. An out-of-range position or a
            // null entry is ignored.
            List<Requirement> requirements = orderManager.getRequirements(true);
            if (requirements == null || requirements.size() <= itemPosition) {
                return;
            }
    
            Requirement requirement = requirements.get(itemPosition);
            if (requirement == null) {
                return;
            }
    
            // Flips the requirement's selection, writes it back to OrderManager and rebuilds the
            // items so the selected state is redrawn.
            requirement.setSelectedFeedback(!requirement.isSelectedFeedback());
            orderManager.updateRequirement(requirement, true);
            choiceAdapter.setItems(toRequirementItems(requirements));
        } else {
            List<FinishOrderChoiceAdapter.ChoiceItem> choiceItems = choiceAdapter.getItems();
            if (choiceItems == null || choiceItems.size() < itemPosition) {
                return;
            }

            // Builds an IndexedItem from the tapped item's title. If OrderManager already holds it
            // as an order stop, it is unhighlighted and removed; otherwise it is highlighted and
            // added.
            IndexedItem item = new IndexedItem(choiceItems.get(itemPosition).getTitle());
            if (orderManager.containsOrderStop(item, true)) {
                item.setHighlighted(false);
                orderManager.removeOrderStop(item, true);
            } else {
                item.setHighlighted(true);
                orderManager.addOrderStop(item, true);
            }

            // The rebuild uses selectedCategory, not rating, and toChoiceItems marks an item
            // selected when getOrderStops(true) contains it.
            choiceAdapter.setItems(toChoiceItems(getChoicesForRating(selectedCategory)));
        }
        choiceAdapter.notifyDataSetChanged();
    }

    /**
     * Обрабатывает нажатие на ссылку комментария.
     * Делегирует обработку {@link Callback#onOrderChosen(OrdersHistoryItem)}
     */
    private void onCommentClicked(View view) {
        // Passes the current order, which is null after reset. Read-only mode suppresses this
        // callback.
        if (callback != null
                && !readOnly) {
            callback.onOrderChosen(ordersHistoryItem);
        }
    }

    /**
     * Обрабатывает нажатие на кнопку отправки.
     * Делегирует обработку {@link Callback#onSubmitRequested()}
     */
    private void onSendClicked(View view) {
        // Unlike the other actions, sending is not blocked in read-only mode.
        if (callback != null) {
            callback.onSubmitRequested();
        }
    }

    /**
     * Обрабатывает нажатие на кнопку белого/черного списка.
     * Рендерит диалог-подтверждение действия и переключает список
     *
     * @param view кнопка
     */
    private void onActionClicked(View view) {
        if (readOnly) {
            return;
        }

        // The tag is the Integer set in setupChoiceList or onRatingSelected. It is parsed back
        // through toString, and any parse failure is logged instead of thrown.
        Object tag = view.getTag();
        if (tag != null) {
            try {
                int tagRating = Integer.parseInt(tag.toString());
                switch (tagRating) {
                    case 5:
                    case 4:
                        // Adding to a list asks for confirmation first: the dialog's confirm calls
                        // the toggle. Leaving a list toggles at once. Example: with "usual" and
                        // tag 5, a dialog opens and its confirm sets "favourite"; a second tap
                        // returns to "usual" without a dialog.
                        if (!listType.equals("favourite")) {
                            showWhiteDialog();
                        } else {
                            toggleFavourite();
                        }
                        break;
                    case 2:
                    case 1:
                        if (!listType.equals("black")) {
                            showBlackDialog();
                        } else {
                            toggleBlack();
                        }
                        break;
                    // Ratings 0 and 3 have no list action.
                    default:
                        break;
                }
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }
    }

    /**
     * Применяет сохранённый рейтинг к вьюхе рейтинга
     */
    private void applyRatingDelayed() {
        // Posted from updateCommentText on resume, so the stored rating is put back on the bar
        // after work already in the queue.
        ratingBar.setRating(rating);
    }

    /**
     * Обрабатывает изменение рейтинга, когда белый и черный списки выключены
     *
     * @param ratingBar вьюха рейтинга
     * @param rating    новое значение рейтинга
     * @param fromUser  изменено ли пользователем
     */
    private void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Used when both white and black lists are off. Partial stars are rounded up, for example
        // 2.5 becomes 3, and the rounded value is read back as the integer rating. The comment
        // text is the good-rating text for every value.
        ratingBar.setRating((float) Math.ceil(rating));
        this.rating = (int) ratingBar.getRating();
        commentView.setText(AppSettings.getInstance().getGoodRatingText());
        onRatingSelected(this.rating);
    }

    private void onRatingChangedDetailed(RatingBar ratingBar, float rating, boolean fromUser) {
        // Marks the rating as changed so updateUiForState keeps this comment on later resumes.
        ratingChanged = true;
        ratingBar.setRating((float) Math.ceil(rating));
        this.rating = (int) ratingBar.getRating();
        
        int r = this.rating;
        // Rating 5 shows the good text, plus the favourite text when the white list is on and the
        // crew is already a favourite. Rating 4 shows only the good text, and 0–3 show the bad
        // text. Example: 3.2 rounds up to 4, which gives the good text.
        if (r == 5) {
            String comment = AppSettings.getInstance().getGoodRatingText();
            if (AppSettings.getInstance().isWhiteListEnabled()
                    && listType.equals("favourite")) {
                comment += "\n" + AppSettings.getInstance().getFavouriteText();
            }
            commentView.setText(comment);
        } else if (r == 4) {
            commentView.setText(AppSettings.getInstance().getGoodRatingText());
        } else if (r < 4) {
            commentView.setText(AppSettings.getInstance().getBadRatingText());
        }
        
        onRatingSelected(r);
    }

    /**
     * GONE removes the view from the layout, unlike hideChoices.
     */
    private static void hideView(View choiceInfoView) {
        choiceInfoView.setVisibility(View.GONE);
    }

    /**
     * Scrolls horizontally by the given number of pixels, with no vertical movement.
     */
    private void scrollChoicesTo(int x) {
        choiceRecycler.smoothScrollBy(x, 0);
    }

    /**
     * Обрабатывает нажатия на рейтинг для изменения стиля рейтинга
     *
     * @param view рейтинг
     * @param event нажатие
     * @return рассматривать событие дальше или нет
     */
    private boolean onRatingTouch(View view, MotionEvent event) {
        // In read-only mode the touch is consumed, so the bar never receives it and the rating
        // cannot change.
        if (readOnly) {
            return true;
        }
        // On press the selected style is applied. On release the style follows the value, and 0
        // stars returns to the unselected style.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setRatingSelectedStyle();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (ratingBar.getRating() == 0) {
                setRatingUnselectedStyle();
            } else {
                setRatingSelectedStyle();
            }
        }
        // Returning false lets the RatingBar handle the touch itself.
        return false;
    }
    
    private void hideChoices() {
        // Used as the end action of a fade, and INVISIBLE keeps the row's height.
        choiceRecycler.setVisibility(View.INVISIBLE);
    }

    private void scrollPhotosToEnd(List<Pair<String, String>> feedbacks) {
        // Skips the scroll when there are no pairs, because the last index would be -1.
        if (photosRecycler != null && feedbacks.size() >= 1) {
            photosRecycler.smoothScrollToPosition(feedbacks.size() - 1);
        }
    }

    /**
     * Обновить состояние фрагмента при инициализации/возвращении
     */
    private void updateUiForState() {
        // Called on every resume, before updateCommentText.
        if (!ratingChanged) {
            commentView.setText(R.string.finish_order_rating_comment);
        }

        // The detailed listener, with bad and good texts, is used when either list is enabled. The
        // plain listener is used otherwise.
        if (AppSettings.getInstance().isBlackListEnabled()
                || AppSettings.getInstance().isWhiteListEnabled()) {
            ratingBar.setOnRatingBarChangeListener(this::onRatingChangedDetailed);
        } else {
            ratingBar.setOnRatingBarChangeListener(this::onRatingChanged);
        }

        FeedbackSettings settings = FeedbackSettings.getInstance();
        // The photo section is shown when stored photos exist or a rating has been given.
        // showPhotoSection still requires a selected order.
        if (settings.getFilePaths() == null || settings.getFilePaths().isEmpty()) {
            if (rating > 0) {
                showPhotoSection();
            } else {
                hideExtras();
            }
        } else {
            showPhotoSection();
        }

        // Restores the action button without going through onRatingSelected. Ratings 4–5 use the
        // favourite style, 1–2 the black style, and 0 and 3 hide it at once, without the
        // animation.
        switch (rating) {
            case 5:
            case 4:
                if (AppSettings.getInstance().isWhiteListEnabled()) {
                    showFavouriteButton();
                    animateVisibility(actionButton, true);
                }
                break;
            case 2:
            case 1:
                if (AppSettings.getInstance().isBlackListEnabled()) {
                    showBlackButton();
                    animateVisibility(actionButton, true);
                }
                break;
            case 0:
            case 3:
                actionButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
    
    private void updateCommentText() {
        // Runs after updateUiForState in onResume, so the text chosen here is the one shown.
        // Setting the flag stops later resumes from restoring the default prompt.
        ratingChanged = true;
        ratingBar.post(this::applyRatingDelayed);

        // Follows the same rules as onRatingChangedDetailed, except that 0 shows the initial
        // prompt instead of the bad-rating text.
        if (rating == 0) {
            commentView.setText(R.string.finish_order_rating_comment);
        } else if (rating == 5) {
            String comment = AppSettings.getInstance().getGoodRatingText();
            if (AppSettings.getInstance().isWhiteListEnabled()
                    && listType.equals("favourite")) {
                comment += "\n" + AppSettings.getInstance().getFavouriteText();
            }
            commentView.setText(comment);
        } else if (rating == 4) {
            commentView.setText(AppSettings.getInstance().getGoodRatingText());
        } else if (rating < 4) {
            commentView.setText(AppSettings.getInstance().getBadRatingText());
        }
    }

    private void sendAddPhotoEvent() {
        Bundle params = new Bundle();
        // Logs the event with an empty parameter bundle.
        Analytics.getInstance().logEvent("on_add_photo", params);
    }

    /**
     * Анимирует появление/исчезновение вьюхи
     * @param view вьюха
     * @param isVisible нужна ли она
     */
    private void animateVisibility(View view, boolean isVisible) {
        // Showing makes the view VISIBLE first so the 250 ms scale-up can be seen. Hiding scales
        // it down and sets GONE only in the end action.
        if (isVisible) {
            view.setVisibility(View.VISIBLE);
            view.animate().scaleX(1).scaleY(1).setDuration(250);
        } else {
            view.animate().scaleX(0).scaleY(0).setDuration(250).withEndAction(() -> hideView(view));
        }
    }
    
    /**
     * Проверяет на вместимость все опции на экране,
     * если их слишком много для экрана, то скроллится ещё чуть-чуть вправо
     */
    private void scrollChoicesIntoView() {
        // For i from 1 to 8, d is the screen width minus i item widths and two margins. The loop
        // stops at the first i whose overflow exceeds half an item, and otherwise d is the value
        // for i = 8.
        int width = (int) getResources().getDimension(R.dimen.answer_item_width);
    
        int x;
        int margin = (int) getResources().getDimension(R.dimen.small_margin);
        int w = ScreenUtils.getScreenWidth();
        int d = 0;
        for (int i = 1; i <= 8; i++) {
            x = width * i;
        
            d = w - (x + margin * 2);
            if (d < 0) {
                if (Math.abs(d) > width * 0.5) {
                    break;
                }
            }
        }
    
        // A negative d scrolls by |d|, capped at half an item, after 100 ms. Example: width 100,
        // margin 10 and screen 480 give d = 60 at i = 4, -40 at i = 5 and -140 at i = 6, so the
        // loop breaks and the list scrolls 50 px.
        if (d < 0) {
            int scroll = Math.abs(d) > width * 0.5
                    ? (int) (width * 0.5)
                    : Math.abs(d);
            new Handler().postDelayed(() -> scrollChoicesTo(scroll), 100);
        }
    }
    
    /**
     * Подготавливает кнопку избранных, цвета текста
     */
    private void showFavouriteButton() {
        Context context = getContext();
        // When the crew is already a favourite, the button gets the tinted done icon, the accent
        // colour and the done text. Otherwise it gets the plain icon, the toolbar title colour and
        // the add text. Colours are skipped when the fragment has no context.
        if (listType.equals("favourite")) {
            Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.ic_favorite_list_done,
                    R.color.favorite_heart_color);
            actionButton.setText(R.string.finish_order_add_crew_button_positive_done_text);
            if (context != null) {
                actionButton.setTextColor(
                        ContextCompat.getColor(context, R.color.accent));
            }
            if (icon != null) {
                Drawable drawable = sizeDrawable(icon);
                actionButton.setCompoundDrawables(null, drawable, null, null);
            }
        } else {
            Drawable icon = BitmapUtils.getDrawable(R.drawable.ic_favorite_list);
            if (icon != null) {
                Drawable drawable = sizeDrawable(icon);
                actionButton.setCompoundDrawables(null, drawable, null, null);
            }
            if (context != null) {
                actionButton.setTextColor(ContextCompat.getColor(context,
                        R.color.toolbar_title_text_color));
            }
            actionButton.setText(R.string.finish_order_add_crew_button_positive_text);
        }
    }

    /**
     * Подготавливает кнопку черного списка, цвета текста
     */
    private void showBlackButton() {
        Context context = getContext();
        // Mirrors showFavouriteButton for the black list, but the done icon is not tinted.
        if (listType.equals("black")) {
            Drawable icon = BitmapUtils.getDrawable(R.drawable.ic_black_list_done);
            actionButton.setText(R.string.finish_order_add_crew_button_negative_done_text);
            if (context != null) {
                actionButton.setTextColor(
                        ContextCompat.getColor(context, R.color.accent));
            }
            if (icon != null) {
                Drawable drawable = sizeDrawable(icon);
                actionButton.setCompoundDrawables(null, drawable, null, null);
            }
        } else {
            Drawable icon = BitmapUtils.getDrawable(R.drawable.ic_black_list);
            if (icon != null) {
                Drawable drawable = sizeDrawable(icon);
                actionButton.setCompoundDrawables(null, drawable, null, null);
            }
            actionButton.setText(R.string.finish_order_add_crew_button_negative_text);
            if (context != null) {
                actionButton.setTextColor(
                        ContextCompat.getColor(context, R.color.toolbar_title_text_color));
            }
        }
    }

    /**
     * Настраивает список прикреплённых фото
     */
    private void setupPhotos() {
        // The adapter shows only complete title and path pairs.
        List<Pair<String, String>> feedbacks = getFeedbackPairs();

        photosAdapter = new SelectedFilesAdapter();
        photosAdapter.setFiles(feedbacks);
        photosRecycler.setAdapter(photosAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        // Stacking from the end and scrolling to the last index keeps the newest photo in view.
        // The adapter reports removals and title taps back to this fragment through setListener.
        layoutManager.setStackFromEnd(true);
        photosRecycler.setLayoutManager(layoutManager);
        photosAdapter.setListener(this);
        photosAdapter.notifyDataSetChanged();

        photosRecycler.scrollToPosition(feedbacks.size() - 1);
    }

    private Drawable sizeDrawable(Drawable drawable) {
        if (drawable != null) {
            // setCompoundDrawables uses the drawable's own bounds, so they must be set first. The
            // height is 1.3 times the width, for example 20 px wide gives 26 px high, with a top
            // offset of small_margin.
            int width = (int) getResources().getDimension(R.dimen.extra_medium_margin);
            int height = (int) (width * 1.3);
            int top = (int) getResources().getDimension(R.dimen.small_margin);
            drawable.setBounds(0, top, width, height);
        }
        return drawable;
    }

    private void setupRatingTouch() {
        ratingBar.setOnTouchListener(this::onRatingTouch);
    }

    /**
     * Задает стиль рейтингу при оценке
     */
    private void setRatingSelectedStyle() {
        Context context = getContext();
        if (context != null) {
            Drawable progress = ContextCompat.getDrawable(context, R.drawable.selected_rating_bar);
            ratingBar.setProgressDrawableTiled(progress);
        }
    }

    /**
     * Переключает черный список
     */
    private void toggleBlack() {
        // Any value other than "black", including "favourite", becomes "black", and "black"
        // becomes "usual". The button is then redrawn.
        if (!listType.equals("black")) {
            listType = "black";
        } else {
            listType = "usual";
        }
        showBlackButton();
    }

    /**
     * Убирает стиль из рейтинга при сбросе оценки
     */
    private void setRatingUnselectedStyle() {
        Context context = getContext();
        if (context != null) {
            Drawable progressUnselected = ContextCompat.getDrawable(context, R.drawable.unselected_rating_bar);
            ratingBar.setProgressDrawableTiled(progressUnselected);
        }
    }

    /**
     * Переключает список избранных
     */
    private void toggleFavourite() {
        // Any value other than "favourite", including "black", becomes "favourite", and
        // "favourite" becomes "usual". The button is then redrawn.
        if (!listType.equals("favourite")) {
            listType = "favourite";
        } else {
            listType = "usual";
        }
        showFavouriteButton();
    }

    /**
     * Показывает кнопку добавления фото и список фото,
     * если это разрешает {@link OrderManager#isOrderSelected()}
     */
    private void showPhotoSection() {
        // Only ever shows the section. Without a selected order the current visibility is left as
        // it is.
        if (OrderManager.getInstance().isOrderSelected()) {
            addPhotoView.setVisibility(View.VISIBLE);
            photosRecycler.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Показывает диалог-подтверждение о добавлении водителя в черный список
     */
    private void showBlackDialog() {
        // The dialog is shown only when the context is an AppCompatActivity; otherwise the tap
        // does nothing. Its confirm switches listType through toggleBlack.
        AddToBlackListDialog dialog = new AddToBlackListDialog();
        dialog.setOnConfirmListener(this::toggleBlack);
        if (getContext() instanceof AppCompatActivity) {
            dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(),
                    "ADD_DRIVER_TO_BLACK_DIALOG_TAG");
        }
    }

    private List<FinishOrderChoiceAdapter.ChoiceItem> toChoiceItems(List<IndexedItem> choices) {
        // Null input returns null, and null entries are skipped. An item is selected when the
        // current order stops contain it, as decided by List.contains.
        if (choices == null) {
            return null;
        }
        List<IndexedItem> selected = OrderManager.getInstance().getOrderStops(true);
        List<FinishOrderChoiceAdapter.ChoiceItem> items = new ArrayList<>();
        for (IndexedItem choice : choices) {
            if (choice != null) {
                FinishOrderChoiceAdapter.ChoiceItem item = new
                        FinishOrderChoiceAdapter.ChoiceItem(getChoiceIcon(choice.getIndex()),
                        choice.getIndex());
                item.setSelected(selected != null && selected.contains(choice));
                items.add(item);
            }
        }
        return items;
    }

    private void showWhiteDialog() {
        AddToWhiteListDialog dialog = new AddToWhiteListDialog();
        // Same as showBlackDialog, but confirming calls toggleFavourite.
        dialog.setOnConfirmListener(this::toggleFavourite);
        if (getContext() instanceof AppCompatActivity) {
            dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(),
                    "ADD_DRIVER_TO_WHITE_DIALOG_TAG");
        }
    }
    
    /**
     * Null input returns null. Each non-null requirement becomes an item with its feedback image,
     * its name and its own selection flag.
     */
    private List<FinishOrderChoiceAdapter.ChoiceItem> toRequirementItems(List<Requirement> requirements) {
        if (requirements == null) {
            return null;
        }
        
        List<FinishOrderChoiceAdapter.ChoiceItem> items = new ArrayList<>();
        for (Requirement r : requirements) {
            if (r != null) {
                FinishOrderChoiceAdapter.ChoiceItem item = new
                    FinishOrderChoiceAdapter.ChoiceItem(Requirement.getImageForFeedback(r),
                                r.getName());
                item.setSelected(r.isSelectedFeedback());
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Обрабатывает изменение рейтинга
     *
     * @param rating диапазон рейтинга от 0 до 5
     */
    private void onRatingSelected(int rating) {
        // Stored so onChoiceClicked rebuilds options for this rating, and copied into
        // previousRating at the end.
        selectedCategory = rating;
    
        OrderManager orderManager = OrderManager.getInstance();

        // The tag is refreshed only when a list is enabled. Otherwise it keeps the value from
        // setupChoiceList.
        if (AppSettings.getInstance().isWhiteListEnabled()
                || AppSettings.getInstance().isBlackListEnabled()) {
            actionButton.setTag(rating);
        }

        switch (rating) {
            case 0:
                setRatingUnselectedStyle();

                // Draft stops are cleared unless the previous rating was also 0, so the initial -1
                // clears them too.
                if (previousRating != 0) {
                    orderManager.clearDraftStops(true);
                }

                // Marks the list busy and returns it to the first item. Every branch below does
                // the same.
                choiceListBusy = true;
                choiceRecycler.smoothScrollToPosition(0);

                // At 0, options stay visible only when promo codes are on and requirements for 0
                // exist. Otherwise the row fades to alpha 0 and then becomes INVISIBLE.
                boolean isEmpty = getRequirementsForRating(0).isEmpty();
                if (!isEmpty && orderManager.isPromoCodeEnabled()) {
                    if (choiceRecycler.getVisibility() != View.VISIBLE) {
                        choiceRecycler.setAlpha(0);
                        choiceRecycler.setVisibility(View.VISIBLE);
                        choiceRecycler.animate().alpha(1).setDuration(200).start();
                    }
                } else {
                    if (choiceRecycler.getVisibility() != View.INVISIBLE) {
                        choiceRecycler.setVisibility(View.VISIBLE);
                        choiceRecycler.animate().alpha(0).setDuration(200)
                                .withEndAction(this::hideChoices).start();
                    }
                }

                if (AppSettings.getInstance().isWhiteListEnabled()
                        || AppSettings.getInstance().isBlackListEnabled()) {
                    animateVisibility(actionButton, false);
                }

                // Without requirements for 0, the photo section is hidden and all stored feedback
                // photos are cleared. The following check then shows the section only if paths
                // remain.
                if (getRequirementsForRating(0).isEmpty()) {
                    hideExtras();
                    FeedbackSettings.getInstance().clear();
                }
                if (FeedbackSettings.getInstance().getFilePaths() == null
                        || FeedbackSettings.getInstance().getFilePaths().isEmpty()) {
                    hideExtras();
                } else {
                    showPhotoSection();
                }
                break;
            case 5:
            case 4:
                setRatingSelectedStyle();

                // Moving between 4 and 5 keeps the selected options. Arriving from any lower
                // value, including -1, clears them. Example: 5 to 4 keeps them, while 3 to 4
                // clears them.
                if (previousRating < 4) {
                    orderManager.clearDraftStops(true);
                }

                choiceListBusy = true;
                choiceRecycler.smoothScrollToPosition(0);

                if (choiceRecycler.getVisibility() != View.VISIBLE) {
                    choiceRecycler.setAlpha(0);
                    choiceRecycler.setVisibility(View.VISIBLE);
                    choiceRecycler.animate().alpha(1).setDuration(200).start();
                }

                // Only the white list matters at 4–5. With it off, the action button keeps its
                // current visibility.
                if (AppSettings.getInstance().isWhiteListEnabled()) {
                    showFavouriteButton();
                    animateVisibility(actionButton, true);
                }

                showPhotoSection();
                break;
            case 3:
                setRatingSelectedStyle();

                // Any rating other than 3 before this one clears the draft stops.
                if (previousRating != 3) {
                    orderManager.clearDraftStops(true);
                }

                choiceListBusy = true;
                choiceRecycler.smoothScrollToPosition(0);

                if (choiceRecycler.getVisibility() != View.VISIBLE) {
                    choiceRecycler.setAlpha(0);
                    choiceRecycler.setVisibility(View.VISIBLE);
                    choiceRecycler.animate().alpha(1).setDuration(200).start();
                }

                // Rating 3 has no list action, so the button is hidden whenever either list is
                // enabled.
                if (AppSettings.getInstance().isWhiteListEnabled()
                        || AppSettings.getInstance().isBlackListEnabled()) {
                    animateVisibility(actionButton, false);
                }

                showPhotoSection();
                // Only rating 3 checks whether the options overflow the screen, matching the
                // margin enabled for 3.
                scrollChoicesIntoView();
                break;
            case 2:
            case 1:
                setRatingSelectedStyle();

                // Clears only when arriving from 3, 4 or 5. Example: 0 to 2 keeps the drafts,
                // while 4 to 1 clears them.
                if (previousRating > 2) {
                    orderManager.clearDraftStops(true);
                }

                choiceListBusy = true;
                choiceRecycler.smoothScrollToPosition(0);

                if (choiceRecycler.getVisibility() != View.VISIBLE) {
                    choiceRecycler.setAlpha(0);
                    choiceRecycler.setVisibility(View.VISIBLE);
                    choiceRecycler.animate().alpha(1).setDuration(200).start();
                }

                if (AppSettings.getInstance().isBlackListEnabled()) {
                    showBlackButton();
                    animateVisibility(actionButton, true);
                }

                showPhotoSection();
                break;
        }

        // In promo mode the new list is shown and saved in OrderManager, so onChoiceClicked
        // indexes the same list. A rating outside 0–5 gives null items in the non-promo path.
        if (OrderManager.getInstance().isPromoCodeEnabled()) {
            List<Requirement> requirements = getRequirementsForRating(rating);
            choiceAdapter.setItems(toRequirementItems(requirements));
            orderManager.setRequirements(requirements, true);
        } else {
            choiceAdapter.setItems(toChoiceItems(getChoicesForRating(rating)));
        }

        // Updated only after the reload, so the comparisons above use the old value.
        previousRating = selectedCategory;
        choiceAdapter.setMarginEnabled(rating == 3);
        choiceAdapter.notifyDataSetChanged();
        // Both listeners pass this.rating, so the field and the parameter are equal here.
        OrderManager.getInstance().setDraftPeriod(this.rating);
    }

    /**
     * Обновляет список фото в {@link #photosRecycler}.
     * @param picturePaths пути
     */
    public void setPhotoPaths(List<String> picturePaths) {
        // Does nothing before setupPhotos has created the adapter. The shown pairs are reread from
        // FeedbackSettings, and the argument only drives the excluded names through getNewTags.
        if (photosAdapter != null) {
            List<Pair<String, String>> feedbacks = getFeedbackPairs();
            photosAdapter.setFiles(feedbacks);
            photosAdapter.setExcludedNames(getNewTags(picturePaths));
            photosAdapter.notifyDataSetChanged();
            // Scrolls to the last pair after a delay of 500 ms.
            new Handler().postDelayed(() -> scrollPhotosToEnd(feedbacks), 500);
        }
    }
    
    public OrdersHistoryItem getOrder() {
        return ordersHistoryItem;
    }
    
    /**
     * Передаёт адаптеру выбранные пути и обновляет список фото
     * @param activePicturePaths выбранные пути
     */
    public void removePhotos(List<String> activePicturePaths) {
        // Hands the selected paths to the adapter, then refreshes with an empty list, so
        // getNewTags returns no excluded names.
        if (photosAdapter != null) {
            photosAdapter.setSelectedNames(activePicturePaths);
            setPhotoPaths(new ArrayList<>());
        }
    }

    /**
     * Возвращает {@link #listType}
     * @return {@link #listType}
     */
    public String getCrewListType() {
        return listType;
    }
    
    /**
     * Возвращает текущий рейтинг, установленный пользователем
     * @return рейтинг
     */
    public int getRating() {
        return rating;
    }

    /**
     * The position refers to FeedbackSettings storage, and an index past the stored paths is
     * ignored.
     */
    @Override
    public void onPhotoRemoveClick(int position) {
        // Удаляет фото из хранилища и обновляет список
        List<String> items = FeedbackSettings.getInstance().getFilePaths();
        if (position < items.size()) {
            FeedbackSettings.getInstance().removeAt(position);
        } else {
            return;
        }

        List<String> titles = FeedbackSettings.getInstance().getTitles();

        photosAdapter.setFiles(getFeedbackPairs());
        // Reports the removal and the change of every later row to the adapter, so the remaining
        // rows rebind to the storage after the removal.
        photosAdapter.notifyItemRemoved(position);
        photosAdapter.notifyItemRangeChanged(position, titles.size());
    }

    /**
     * Must be called before onViewCreated for initListType and getRequirementsForRating to see the
     * assigned crew.
     */
    public void setOrdersHistoryItem(OrdersHistoryItem ordersHistoryItem) {
        this.ordersHistoryItem = ordersHistoryItem;
    }

    public void setCrewListType(String listType) {
        this.listType = listType;
    }

    /**
     * Blocks option taps, rating touches, the comment link and the list button. Sending and adding
     * photos still work.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_order_history_feedback, container, false);
    }

    /**
     * The host is told first. The UI and comment text are then rebuilt from the stored rating, in
     * that order.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (callback != null) {
            callback.onFeedbackResumed();
        }

        updateUiForState();
        updateCommentText();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound before any setup. setupChoiceList reads rating, which is 0 unless the
        // fragment kept it from earlier, and initListType needs the order set beforehand.
        bindViews(view);

        setupCommentLink();
        setupSendButton();
        setupActionButton();
        setupChoiceList();
        initListType();
        setupRatingTouch();
        setupAddPhoto();
        setupPhotos();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Clears only the rating fields and the order. listType, OrderManager drafts and stored photos
     * stay as they are. The bar is reset through a post and must already be bound.
     */
    public void reset() {
        rating = 0;
        selectedCategory = -1;
        previousRating = -1;
        ordersHistoryItem = null;
        ratingBar.post(this::restoreRating);
    }

    public Crew getCrew() {
        return ordersHistoryItem != null
                ? ordersHistoryItem.getAssignedCrew()
                : null;
    }

    /**
     * Ignored before the views are bound. A null or empty title falls back to the default string.
     */
    public void setCommentTitle(String title) {
        if (commentLinkView != null) {
            if (TextUtils.isEmpty(title)) {
                commentLinkView.setTitle(R.string.order_comment_title);
            } else {
                commentLinkView.setTitle(title);
            }
        }
    }

    @Override
    public void onTitleClick(int position) {
        // Reads the file-path list. The photo is requested only when the path names an existing,
        // readable file, with needChoice false.
        List<String> titles = FeedbackSettings.getInstance().getFilePaths();
        if (position < titles.size()) {
            String title = titles.get(position);
            if (title != null && !title.isEmpty()) {
                File file = new File(title);
                if (callback != null && file.exists() && file.canRead()) {
                    callback.onPhotoRequested(title, false);
                }
            }
        }
    }

    /**
     * Обработчик событий по типам последствий нажатия на кнопки
     */
    public interface Callback {
        /**
         * Called with a null path and needChoice true from the add-photo button, and with a file
         * path and false from a tap on a photo.
         */
        void onPhotoRequested(String pathToPhoto, boolean needChoice);
        /**
         * Fired by the send button, including in read-only mode.
         */
        void onSubmitRequested();
        /**
         * Fired by the comment link with the current order, which may be null.
         */
        void onOrderChosen(OrdersHistoryItem ordersHistoryItem);
        /**
         * Called at the start of each onResume, before the UI is rebuilt.
         */
        void onFeedbackResumed();
    }
}
