/*
 * Shows a list of order requirements in a RecyclerView: each entry is edited or displayed through
 * a widget chosen by its value type, plus up to two extra link rows for the order comment and
 * another phone number. setRequirements stores the list and inserts those extra rows.
 * onCreateViewHolder picks an item view from the view type. Each holder's bind fills the widgets
 * and wires listeners that change the Requirement objects in place. Changes go into
 * requirementSubject, which reaches the Callback only after setDisposables has subscribed it.
 * Callers should set context, mode and order before setRequirements and before any view is
 * created.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import logging.ErrorLogger;

import app.language.LanguageManager;
import app.order.OrderManager;
import auth.AuthProvider;
import dates.DateFormatter;
import helpers.DecimalFormats;
import helpers.NumberFormatterWithDigits;
import helpers.NumberUtils;
import screen.ScreenUtils;
import helpers.StringHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import itemviews.BoolItemView;
import itemviews.ListItemView;
import itemviews.NumberItemView;
import itemviews.TextItemView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.auth_provider.internal.PhoneNumberFormatter;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.DecimalInputFilter;
import ru.zenrenix.taxophone.view.view.base.IntegerInputFilter;
import ru.zenrenix.taxophone.view.view.base.NumberTextWatcher;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import ru.tinkoff.decoro.Mask;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.slots.PredefinedSlots;

public class RequirementsAdapter2 extends BaseRecyclerAdapter<RequirementsAdapter2.RequirementViewHolder> {
    /**
     * View types for the two extra rows. They are negative so they cannot clash with the
     * value-type ordinals 0 to 6 that real requirements use as view types.
     */
    private static class ViewType {
        private static final int COMMENT_TIP_ID = -100;
        private static final int PHONE_ID = -200;
    }

    /**
     * Decides what is editable. PARAMS enables input, click handlers and the arrows; STATUS and
     * HISTORY count as read-only for layout trimming.
     */
    private RequirementsModes.ListMode mode;
    /**
     * Owned by the caller; the change subscription is added to it, so disposing it stops
     * callbacks.
     */
    private CompositeDisposable disposables;

    /**
     * Used for whole numbers in NUM_LIST rows and for the number field.
     */
    private final DecimalFormat integerFormat = DecimalFormats.createIntegerFormat();
    /**
     * Shared by every holder. updateDecimalText sets its minimum fraction digits to 0, and that
     * setting then also applies to NUM_LIST formatting in bindEnumValue.
     */
    private final DecimalFormat decimalFormat = DecimalFormats.createDecimalFormat();

    /**
     * Every edit pushes the changed Requirement here; subscribeChanges debounces it before it
     * reaches the listener.
     */
    private final PublishSubject<Requirement> requirementSubject = PublishSubject.create();

    /**
     * Holds both real requirements and the extra rows, so adapter positions index straight into
     * it.
     */
    private List<Requirement> requirements;
    private Callback listener;

    /**
     * Used to build item views and read resources; it must be set before the first
     * onCreateViewHolder. updateLocale only acts when it is an Application or an
     * AppCompatActivity.
     */
    public Context context;

    /**
     * Kept from onAttachedToRecyclerView so touch handlers can scroll the list; it stays null
     * until the adapter is attached.
     */
    private RecyclerView recyclerView;

    /**
     * Extra rows are added only while this is UNCREATED_ORDER, and it is read when setRequirements
     * runs, so setOrder has to come first.
     */
    private MenuSelectRequirementsListView.OrderState order = MenuSelectRequirementsListView.OrderState.UNCREATED_ORDER;


    public RequirementsAdapter2() {
        // Has the application's injector component inject into this adapter as soon as it is
        // built.
        TaxophoneApplication.getApplication().getInjector().getComponent().inject(this);
    }

    private static void scrollToPosition(LinearLayoutManager layoutManager, int position) {
        // An offset of 0 puts the item's top edge at the top of the list.
        layoutManager.scrollToPositionWithOffset(position, 0);
    }

    private static void selectAllOnClick(final EditText editText, View v) {
        // Clearing and then requesting focus makes a second tap on a field that already has focus
        // still select its whole text.
        if (editText.getText() != null) {
            editText.clearFocus();
            editText.requestFocus();
            editText.selectAll();
        }
    }

    private static void selectAllOnFocus(final EditText editText, View v, boolean hasFocus) {
        // Selects the whole text when the field gains focus, so the next typed digit replaces the
        // old value.
        if (hasFocus && editText.getText() != null) {
            editText.selectAll();
        }
    }

    /**
     * Runs on the main thread as the debounced subscriber. It checks the listener again because
     * the callback may have been cleared since the change was queued.
     */
    private void emitRequirement(@Nullable Requirement requirement) throws Exception {
        if (requirement != null && listener != null) {
            listener.onRequirementSelected(requirement);
        }
    }

    private boolean isSpecialId(int id) {
        // True for the comment row (-100) and the phone row (-200); the holder constructor uses
        // this to look up the link layout's views instead of a value widget's.
        return id == ViewType.COMMENT_TIP_ID || id == ViewType.PHONE_ID;
    }

    private boolean isReadOnlyMode() {
        // Only STATUS and HISTORY count here. PARAMS and any other mode keep the default margins
        // and padding.
        return mode == RequirementsModes.ListMode.STATUS
                || mode == RequirementsModes.ListMode.HISTORY;
    }

    private void notifyChanged(@NonNull Requirement requirement) {
        // A change is queued only if a callback is set at that moment; edits made before
        // setCallback are not sent later.
        if (listener != null) {
            requirementSubject.onNext(requirement);
        }
    }

    /**
     * Copies the locale from LanguageManager into the base context's resources so link rows load
     * strings in the chosen language. Locale.setDefault changes the default for the whole process,
     * not just this adapter.
     */
    private void updateLocale() {
        Configuration config;
        DisplayMetrics metrics;
        Context baseContext;
        // The Application and AppCompatActivity branches do the same work; any other context type
        // returns without changing anything.
        if (context instanceof Application) {
            Application app = (Application) context;

            Locale locale = LanguageManager.getInstance().getCurrentLocale();

            config = new Configuration();
            Locale.setDefault(locale);
            config.locale = locale;
            metrics = app.getBaseContext().getResources().getDisplayMetrics();
            baseContext = app.getBaseContext();
        }
        else if (context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) context;

            Locale locale = LanguageManager.getInstance().getCurrentLocale();

            config = new Configuration();
            Locale.setDefault(locale);
            config.locale = locale;
            metrics = activity.getBaseContext().getResources().getDisplayMetrics();
            baseContext = activity.getBaseContext();
        }
        else {
            return;
        }

        // Uses the deprecated Configuration.locale field together with updateConfiguration, which
        // changes the resources of the base context in place.
        baseContext.getResources().updateConfiguration(config, metrics);
    }

    public void setMode(RequirementsModes.ListMode mode) {
        this.mode = mode;
    }

    /**
     * Each call adds a new subscription to the subject, so calling it twice sends each change to
     * the callback twice.
     */
    public void setDisposables(@NonNull CompositeDisposable compositeDisposable) {
        disposables = compositeDisposable;
        subscribeChanges();
    }

    /**
     * A null list becomes a new empty list. Otherwise the extra rows are inserted into the
     * caller's list object itself, so the caller sees them too.
     */
    public void setRequirements(@Nullable List<Requirement> requirements) {
        this.requirements = requirements;
        addSpecialItems();
    }

    public void setCallback(@Nullable Callback callback) {
        listener = callback;
    }

    public void setOrder(MenuSelectRequirementsListView.OrderState order) {
        this.order = order;
    }

    @Override
    public int getItemCount() {
        // The count includes the extra comment and phone rows.
        if (requirements != null) {
            return requirements.size();
        }
        else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Real requirements use their value type's ordinal as the view type, so BOOL maps to 0.
        // The extra rows use their ids, -100 or -200. A null entry or null list gives -1.
        if (requirements != null) {
            Requirement requirement = requirements.get(position);
            if (requirement != null) {
                if (requirement.isRequirement()) {
                    return requirement.getValue().getValueType().ordinal();
                }
                else {
                    return requirement.getRequirementId();
                }
            }
        }

        return -1;
    }

    @Nullable
    private Requirement.ValueType valueTypeOf(int value) {
        // Reverses getItemViewType by hard-coded ordinals, so these cases must follow the
        // declaration order of Requirement.ValueType. Negative ids and -1 fall through to null.
        switch (value) {
            case 0: {
                return Requirement.ValueType.BOOL;
            }
            case 1: {
                return Requirement.ValueType.NUM;
            }
            case 2: {
                return Requirement.ValueType.NUM_LIST;
            }
            case 3: {
                return Requirement.ValueType.STR;
            }
            case 4: {
                return Requirement.ValueType.ENUM;
            }
            case 5: {
                return Requirement.ValueType.DATE;
            }
            case 6: {
                return Requirement.ValueType.DATE_TIME;
            }
        }

        return null;
    }

    @Nullable
    public List<Requirement> getRequirements() {
        return requirements;
    }

    @Override
    public void onBindViewHolder(@NonNull RequirementViewHolder holder, int position) {
        if (requirements != null) {
            // Each bind adds text watchers and click listeners that are never removed.
            // Keeping the holder out of recycling stops one view from collecting listeners for
            // several requirements.
            holder.setIsRecyclable(false);

            holder.bind(requirements.get(position), position);
        }
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;
    }

    @NonNull
    @Override
    public RequirementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A null type means the view type is an extra-row id, which is handled by the link-view
        // branch below.
        final Requirement.ValueType type = valueTypeOf(viewType);

        final BaseView view;

        if (type != null) {
            switch (type) {
                // DATE and DATE_TIME share the list view with NUM_LIST and ENUM because they all
                // show a value with an arrow.
                case NUM:
                    view = new NumberItemView(context);
                    break;
                case NUM_LIST:
                case ENUM:
                case DATE:
                case DATE_TIME:
                    view = new ListItemView(context);
                    break;
                case STR:
                    view = new TextItemView(context);
                    break;
                case BOOL:
                    view = new BoolItemView(context);
                    break;
                default:
                    view = null;
                    break;
            }
        }
        else { // Пункт "комментарий" или "другой телефон".
            // Updated right before building the link view so its string resources use the current
            // language.
            updateLocale();
            LinkToOtherViewView linkToOtherView = new LinkToOtherViewView(context);
            linkToOtherView.setDisplayMode(LinkToOtherViewView.LinkType.REQUIREMENT);

            // A view type that matches neither id gets a link view with no text set.
            if (viewType == ViewType.COMMENT_TIP_ID) {
                linkToOtherView.setTextResource(R.string.finish_order_comment_hint);
            }
            else if (viewType == ViewType.PHONE_ID) {
                linkToOtherView.setTextResource(R.string.menu_select_other_phone_desc);
            }

            // Стрелочка
            linkToOtherView.setArrowColor(R.color.accent);

            view = linkToOtherView;
        }

        // Full width and wrap height, so each row fits its content inside the list.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The view type goes to the holder so it knows which child views to look up.
        return new RequirementViewHolder(view, viewType);
    }

    /**
     * Текст, дописываемый после номера в пункте "другой телефон".
     */
    private String getCommentHintText() {
        String str = OrderManager.getInstance().getOrderRequirement();
        // A null value becomes an empty string here and in the two getters below, so callers can
        // call isEmpty safely.
        return (str != null) ? str : "";
    }

    /**
     * Комментарий к заказу.
     */
    private String getOrderCommentText() {
        String str = OrderManager.getInstance().getOrderDraft().getComment();
        return (str != null) ? str : "";
    }

    /**
     * Номер телефона для пункта "другой телефон".
     */
    private String getPhoneText() {
        String str = OrderManager.getInstance().getOrderNote();
        return (str != null) ? str : "";
    }

    private void setTouchScroll(View editText, int position) {
        // Skips null views and negative positions. The listener holds the position the row had
        // when it was bound.
        if (editText != null && position >= 0)
            editText.setOnTouchListener((view, motionEvent) -> onTouchScroll(position, view, motionEvent));
    }

    private boolean onTouchScroll(int position, View v, MotionEvent e) {
        // The touch always returns false, so focus, cursor and text selection still work as usual;
        // scrolling just runs afterwards.
        if (recyclerView != null) {
            // Прокручиваем список к элементу с задержкой.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null) {
                // new Handler() uses the current thread's looper; touch events arrive on the main
                // thread, so the scroll runs there about 500 ms later.
                Handler handler = new Handler();
                handler.postDelayed(() -> scrollToPosition(layoutManager, position), 500);
            }
        }
        return false;
    }

    private void subscribeChanges() {
        if (disposables != null) {
            // debounce(250 ms) sends only the last change in each quiet window. If a user types
            // three digits within 250 ms, the callback fires once, after the last one. Errors go
            // to ErrorLogger instead of ending the app.
            final Disposable changesDisposable = requirementSubject
                    .debounce(250, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::emitRequirement, ErrorLogger.getInstance()::logError
                    );

            disposables.add(changesDisposable);
        }
    }

    private void addSpecialItems() {
        // Makes sure there is a list to insert into, so getItemCount and the inserts below can
        // rely on it.
        if (requirements == null) {
            requirements = new ArrayList<>();
        }

        // Orders that already exist get no extra rows.
        if (order == MenuSelectRequirementsListView.OrderState.UNCREATED_ORDER) {
            if (OrderManager.getInstance().isTipsEnabled()) {
                // A fresh Requirement with only the id set stands for the row. Whether contains
                // finds an existing row depends on how Requirement defines equals.
                final Requirement item = new Requirement();
                item.setRequirementId(ViewType.COMMENT_TIP_ID);
                if (!requirements.contains(item)) {
                    requirements.add(0, item);
                }
            }

            if (OrderManager.getInstance().isDefaultOrder()) {
                final Requirement item = new Requirement();
                item.setRequirementId(ViewType.PHONE_ID);

                // Goes right after the comment row when tips are on (index 1), otherwise at the
                // top (index 0).
                if (!requirements.contains(item)) {
                    final int index = OrderManager.getInstance().isTipsEnabled() ? 1 : 0;
                    requirements.add(index, item);
                }
            }
        }
    }

    public class RequirementViewHolder extends RecyclerView.ViewHolder {

        /**
         * For extra rows this is the link_root view; for requirement rows it is the root view.
         */
        private final View rootView;
        private final TextView titleView;

        /**
         * The widget fields below are looked up only for their own view type and stay null
         * otherwise. The bind methods check these nulls before use.
         */
        private ImageView arrowImage;
        private ImageView checkImage;

        private TextView subTitleView;

        private TextView valueView;
        private EditText numberEdit;
        private EditText textEdit;
        private View minusButton;
        private View plusButton;

        /**
         * Built once per holder and registered on the string field's view tree while it is
         * attached.
         */
        private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

        RequirementViewHolder(View itemView, int viewType) {
            super(itemView);

            // Extra rows use the link layout's ids; every other view type uses the requirement
            // row's ids.
            if (isSpecialId(viewType)) {
                rootView = itemView.findViewById(R.id.link_root);
                titleView = itemView.findViewById(R.id.link_view);
                subTitleView = itemView.findViewById(R.id.sub_title);
            }
            else {
                rootView = itemView.findViewById(R.id.root);
                titleView = itemView.findViewById(R.id.attr_name);

                // Compares raw ordinals, matching how getItemViewType built the type.
                if (viewType == Requirement.ValueType.BOOL.ordinal()) {
                    checkImage = itemView.findViewById(R.id.image_view);
                }
                else if (viewType == Requirement.ValueType.NUM.ordinal()) {
                    minusButton = itemView.findViewById(R.id.value_minus);
                    numberEdit = itemView.findViewById(R.id.number_value);
                    plusButton = itemView.findViewById(R.id.value_plus);
                } else if (viewType == Requirement.ValueType.NUM_LIST.ordinal()
                        || viewType == Requirement.ValueType.ENUM.ordinal()
                        || viewType == Requirement.ValueType.DATE.ordinal()
                        || viewType == Requirement.ValueType.DATE_TIME.ordinal()) {
                    valueView = itemView.findViewById(R.id.attr_value);
                    arrowImage = itemView.findViewById(R.id.layout_attr_arrow);
                }
                else if (viewType == Requirement.ValueType.STR.ordinal()) {
                    textEdit = itemView.findViewById(R.id.attr_text);
                }
            }
        }

        private void hideKeyboard(@Nullable View view) {
            if (view != null) {
                // The input method service can return null, so that case is checked before hiding
                // the keyboard.
                InputMethodManager imm =
                        (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }

        private boolean isCommentItem(@NonNull Requirement requirement) {
            return requirement.getRequirementId() == ViewType.COMMENT_TIP_ID;
        }

        private boolean isPhoneItem(@NonNull Requirement requirement) {
            return requirement.getRequirementId() == ViewType.PHONE_ID;
        }

        private Drawable getCheckedDrawable() {
            // Editable lists show the plain checked icon; other modes show it tinted with the
            // disabled accent colour.
            if (mode == RequirementsModes.ListMode.PARAMS) {
                return BitmapUtils.getDrawable(R.drawable.ic_checkbox_checked);
            }

            int colorTintId = R.color.secondary_accent_disabled_color;
            return BitmapUtils.getTintedDrawable(R.drawable.ic_checkbox_checked, colorTintId);
        }

        private void refocusEditText(@Nullable EditText editText) {
            if (editText != null) {
                // Clearing focus on the window's decor view first drops focus from whatever view
                // in the activity holds it.
                if (context instanceof AppCompatActivity) {
                    final Window window = ((AppCompatActivity) context).getWindow();
                    if (window != null) {
                        final View contentView = window.getDecorView();
                        if (contentView != null) {
                            contentView.clearFocus();
                        }
                    }
                }

                // Turning focusability off and back on removes focus from this field but leaves it
                // ready to be tapped again.
                editText.setFocusableInTouchMode(false);
                editText.setFocusable(false);

                editText.setFocusableInTouchMode(true);
                editText.setFocusable(true);
            }
        }

        void bind(Requirement requirement, int position) {
            // Colour and typeface are worked out once and applied to the title; the bind method
            // for each type may apply them again to its own widget.
            final int color = resolveTextColor(requirement);
            final Typeface typeface = resolveTypeface(color);

            titleView.setTextColor(color);
            if (typeface != null) {
                titleView.setTypeface(typeface);
            }

            // Only extra rows have subTitleView looked up, so it is coloured only for them. A null
            // typeface is passed on to setTypeface as is.
            if (!requirement.isRequirement()) {
                subTitleView.setTextColor(color);
                subTitleView.setTypeface(typeface);
            }

            titleView.setText(requirement.getName());
            // The line limit comes from an integer resource so it can vary by configuration.
            final int maxLines = context.getResources().getInteger(R.integer.sp_transport_attrs_max_lines);
            limitLines(titleView, maxLines);

            // Обновляем содержимое виджета.
            if (requirement.getValue() != null) {
                // Real requirements are routed by value type. A null value means an extra row,
                // which goes to bindSpecialItem.
                switch (requirement.getValue().getValueType()) {
                    case BOOL:
                        bindBooleanValue(requirement, position);
                        break;
                    case NUM_LIST:
                    case ENUM: {
                        // List and date rows get their click handling only in PARAMS mode, keyed
                        // by adapter position.
                        if (mode == RequirementsModes.ListMode.PARAMS) {
                            setupItemView(rootView, position);
                        }
                        bindEnumValue(requirement);
                        break;
                    }
                    case DATE:
                    case DATE_TIME: {
                        if (mode == RequirementsModes.ListMode.PARAMS) {
                            setupItemView(rootView, position);
                        }
                        bindDateValue(requirement);
                        break;
                    }
                    case STR:
                        bindStringValue(requirement, titleView, textEdit, position);
                        // Only string rows watch layout changes, to drop focus from the field once
                        // the keyboard is gone.
                        addLayoutListener(textEdit);
                        break;
                    case NUM:
                        bindNumberValue(requirement, position);
                        break;
                }
            }
            else {
                bindSpecialItem(requirement);
            }
        }

        private void limitLines(final TextView view, final int maxLines) {
            // The line count is known only after layout, so the check waits for the next global
            // layout pass and then removes itself so it runs once.
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // When the title is longer than the limit, its text is cut near the
                            // end of the last allowed line and an ellipsis is added. Otherwise the
                            // view is fixed to its current line count.
                            if (view.getLineCount() > maxLines) {
                                final int lineEndIndex = view.getLayout().getLineEnd(maxLines - 1);
                                String text = view.getText().subSequence(0, lineEndIndex - maxLines).toString().trim() + "…";
                                view.setText(text);
                                view.setLines(maxLines);
                            }
                            else {
                                view.setLines(view.getLineCount());
                            }
                        }
                    });
        }

        /**
         * While the field is attached to a window, this listener runs on every layout pass of the
         * field's view tree.
         */
        private void addLayoutListener(@NonNull EditText editText) {
            // The null check makes sure one listener is created per holder even if bind runs more
            // than once.
            if (layoutListener == null) {
                layoutListener = () -> hideKeyboardIfHidden(editText);
                // Adding and removing the listener on attach and detach stops it from staying on a
                // view tree the field has left.
                editText.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    }
                });
                // If the field is already attached, onViewAttachedToWindow will not fire for it,
                // so the listener is added here directly.
                if (ViewCompat.isAttachedToWindow(editText)) {
                    editText.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                }
            }
        }

        private void hideKeyboardIfHidden(@NonNull EditText editText) {
            // When the keyboard is not visible, the field loses focus, so the cursor does not stay
            // in a field the user has stopped typing in.
            if (!isKeyboardVisible(editText.getRootView())) {
                refocusEditText(editText);
            }
        }

        @SuppressWarnings("SameParameterValue")
        private boolean isKeyboardVisible(@NonNull View rootView) {
            final Rect r = new Rect();
            // The visible frame shrinks when the keyboard covers the window. If the root view's
            // bottom is more than 100 dp below the frame's bottom, the keyboard counts as visible.
            // Example: at density 2.75 the threshold is 275 px, so a root bottom of 2200 with a
            // frame bottom of 1400 (a gap of 800) counts as visible.
            rootView.getWindowVisibleDisplayFrame(r);

            final DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
            return (rootView.getBottom() - r.bottom) > (100 * dm.density);
        }

        private void bindFocusActions(EditText editText) {
            // Both tap and focus gain select the whole text, so a new number replaces the old one.
            editText.setOnClickListener(v -> selectAllOnClick(editText, v));
            editText.setOnFocusChangeListener((v, hasFocus) -> selectAllOnFocus(editText, v, hasFocus));
        }

        private void bindSpecialItem(@Nullable Requirement requirement) {
            if (requirement != null) {
                String text = null;
                // The phone row shows the masked phone number followed by the extra requirement
                // text. With an empty phone number the text stays null and the subtitle is
                // cleared, even if requirement text exists.
                if (requirement.getRequirementId() == ViewType.PHONE_ID) {
                    final String tipText = getCommentHintText();
                    final String phoneText = getPhoneText();

                    if (!TextUtils.isEmpty(phoneText)) {
                        text = formatHtmlText(phoneText);

                        // The extra text is added only when masking produced text and the extra
                        // text is not empty.
                        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(tipText)) {
                            text += " " + tipText;
                        }
                    }

                    subTitleView.setText(text);
                }
                else if (requirement.getRequirementId() == ViewType.COMMENT_TIP_ID) {
                    text = getOrderCommentText();
                    subTitleView.setText(text);
                }
                final int position = requirement.getRequirementId();

                // Обработчик нажатия получает идентификатор пункта вместо позиции.
                final View arrow = rootView.findViewById(R.id.clickable);
                setupItemView(arrow, position);
            }

        }

        private String formatHtmlText(@NonNull String text) {
            if (!TextUtils.isEmpty(text)) {
                // Uses the phone mask from AuthProvider when there is one, otherwise the library's
                // predefined Russian phone-number slots.
                String template = AuthProvider
                        .getInstance().getPhoneMask();

                // The template goes through PhoneNumberFormatter's symbol replacement before
                // UnderscoreDigitSlotsParser turns it into slots. A terminated mask accepts no
                // characters beyond its last slot.
                final Mask htmlDocument = MaskImpl.createTerminated(
                        (template != null) ? new UnderscoreDigitSlotsParser().parseSlots(template.replace(PhoneNumberFormatter.hashSymbol, PhoneNumberFormatter.underscoreSeparator))
                                : PredefinedSlots.RUS_PHONE_NUMBER);

                // insertFront fills the mask's slots from the raw digits; toString returns the
                // formatted text.
                htmlDocument.insertFront(text);
                return htmlDocument.toString();
            }
            return null;
        }

        private void bindBooleanValue(@NonNull Requirement requirement, final int position) {
            if (checkImage != null) {
                // A BOOL with no current value shows no checkbox and gets no click handler.
                if (requirement.getValue() != null && requirement.getValue().getCurrentValue() != null) {
                    updateCheckImage(requirement);
                    bindBooleanClick(requirement, position);
                }
                else {
                    checkImage.setVisibility(View.INVISIBLE);
                }
            }
        }

        private void bindBooleanClick(@NonNull Requirement requirement, int position) {
            // В режиме редактирования параметров заказа добавляем обработчик нажатия на
            // переключатель.
            if (mode == RequirementsModes.ListMode.PARAMS) {
                // Outside PARAMS the checkbox shows its state but cannot be toggled.
                checkImage.setOnClickListener(v -> toggleBoolean(requirement, position, v));
            }
        }

        private void updateCheckImage(@NonNull Requirement requirement) {
            // Checked uses the mode-dependent icon from getCheckedDrawable; unchecked is always
            // tinted with the accent colour.
            final Drawable drawable = requirement.getValue().getBooleanValue() ? getCheckedDrawable()
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_checkbox_unchecked, R.color.accent);
            checkImage.setImageDrawable(drawable);
        }

        private void toggleBoolean(@NonNull Requirement requirement, int position, View v) {
            // Flips the value in place on the shared Requirement object.
            requirement.getValue().setCurrentValue(!requirement.getValue().getBooleanValue());
            if (requirements != null) {
                // Writes the same object back at its bound position; the position must still be
                // valid in the list.
                requirements.set(position, requirement);
            }

            final Drawable drawable = requirement.getValue().getBooleanValue() ? getCheckedDrawable()
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_checkbox_unchecked, R.color.accent);
            checkImage.setImageDrawable(drawable);

            final int color = resolveTextColor(requirement);
            final Typeface typeface = resolveTypeface(color);
            // The title is recoloured only when the colour actually changes. Turning a BOOL on in
            // PARAMS mode changes it from the default colour to the primary one.
            if (titleView.getCurrentTextColor() != color) {
                titleView.setTextColor(color);
                if (typeface != null) {
                    titleView.setTypeface(typeface);
                }
            }

            notifyChanged(requirement);
        }

        private void bindStepClick(@Nullable View button, @NonNull EditText editText,
                                   RequirementsModes.StepDirection stepDirection,
                                   @NonNull Requirement requirement, @NonNull String decimalSeparator) {
            // Skips binding if any part is missing, so a button without a usable value stays
            // inert.
            if (button != null && editText != null && stepDirection != null && requirement != null
                    && requirement.getValue() != null) {
                button.setOnClickListener(v -> stepValue(requirement, stepDirection, editText, decimalSeparator, v));
            }
        }

        private void stepValue(@NonNull Requirement requirement, RequirementsModes.StepDirection stepDirection,
                               EditText editText, String decimalSeparator, View v) {
            // Decimal values are stepped as doubles, narrowed to float and clamped. Example:
            // current 1.5, increment 0.5, max 2, min 0; ADD gives 2.0, which is not below max, so
            // the value becomes exactly 2.
            if (requirement.getValue().isDecimalValue()) {
                final double currentValue = requirement.getValue().getDecimalValue();
                final double maxValue = requirement.getValue().getTypeNumMaxValue();
                final double minValue = requirement.getValue().getTypeNumMinValue();
                final double increment = requirement.getValue().getTypeNumIncrement();

                final float newValue = (float) (stepDirection == RequirementsModes.StepDirection.ADD
                        ? currentValue + increment
                        : currentValue - increment);

                // Значение за пределами диапазона заменяется границей.
                final Number number;
                // The strict comparisons mean a result equal to a bound takes that bound's value
                // directly.
                if (newValue < maxValue && newValue > minValue) {
                    number = newValue;
                }
                else if (stepDirection == RequirementsModes.StepDirection.ADD) {
                    number = maxValue;
                }
                else {
                    number = minValue;
                }

                requirement.getValue().setCurrentValue(number.doubleValue());
                notifyChanged(requirement);
                // The decimal path redraws through updateDecimalText; the integer path below uses
                // updateNumberText.
                updateDecimalText(requirement, editText);
            }
            else {
                final long currentValue = requirement.getValue().getNumberValue();
                // Integer bounds and increment are truncated toward zero by the long casts, so a
                // max of 5.9 becomes 5 and an increment of 0.5 becomes 0.
                final long maxValue = (long) requirement.getValue().getTypeNumMaxValue();
                final long minValue = (long) requirement.getValue().getTypeNumMinValue();
                final long increment = (long) requirement.getValue().getTypeNumIncrement();

                final long newValue;
                if (stepDirection == RequirementsModes.StepDirection.ADD) {
                    // Example: current 3, increment 1, range 0 to 5; ADD gives 4, which is in
                    // range and is stored. From 5, ADD gives 6, which is stored as 5.
                    newValue = currentValue + increment;
                }
                else {
                    newValue = currentValue - increment;
                }

                if (newValue <= maxValue && newValue >= minValue) {
                    requirement.getValue().setCurrentValue(newValue);
                    notifyChanged(requirement);
                }
                else {
                    final Long boundValue;
                    if (stepDirection == RequirementsModes.StepDirection.ADD) {
                        boundValue = maxValue;
                    }
                    else {
                        boundValue = minValue;
                    }
                    requirement.getValue().setCurrentValue(boundValue);
                }

                // Rewriting the field text also triggers its text watchers, which parse the new
                // text back into the value.
                updateNumberText(requirement, editText, decimalSeparator);
            }
        }

        private void bindDateValue(@NonNull Requirement requirement) {
            if (requirement != null && requirement.getValue() != null) {
                final int color = resolveTextColor(requirement);
                final Typeface typeface = resolveTypeface(color);
                // The value text gets the resolved colour; only the title's typeface is changed
                // here.
                valueView.setTextColor(color);
                if (typeface != null) {
                    titleView.setTypeface(typeface);
                }

                final Requirement.Value value = requirement.getValue();
                final DateFormatter dateFormatter = DateFormatter.getInstance();
                if (value != null) {

                    final Requirement.ValueType valueType = value.getValueType();

                    if (valueType == Requirement.ValueType.DATE) {
                        final long dateNum = value.getNumberValue();

                        // Zero or negative timestamps mean no date is set and show a dash.
                        if (dateNum <= 0) {
                            valueView.setText("\u2014"); // длинное тире
                        }
                        else {
                            // The stored number is used as epoch milliseconds.
                            final Date date = new Date();
                            date.setTime(dateNum);

                            final String pattern = "dd.MM.yyyy";

                            final String formattedDate = dateFormatter.format(date, pattern);
                            valueView.setText(formattedDate);
                        }
                    }
                    else if (valueType == Requirement.ValueType.DATE_TIME) {
                        final long dateNum = value.getNumberValue();

                        if (dateNum <= 0) {
                            valueView.setText("\u2014"); // длинное тире
                        }
                        else {
                            final Date date = new Date();
                            date.setTime(dateNum);

                            String pattern = "dd.MM.yyyy HH:mm";
                            // Seconds appear only when the value asks for them, for example
                            // 05.03.2024 14:30:15 instead of 05.03.2024 14:30.
                            if (value.isUseSecondsForDateTime()) {
                                pattern = "dd.MM.yyyy HH:mm:ss";
                            }

                            final String formattedDateTime = dateFormatter.format(date, pattern);
                            valueView.setText(formattedDateTime);
                        }
                    }

                    // The arrow shows that the row can be picked, so it is visible only in PARAMS
                    // mode.
                    if (mode == RequirementsModes.ListMode.PARAMS) {
                        arrowImage.setVisibility(View.VISIBLE);
                    }
                    else {
                        arrowImage.setVisibility(View.GONE);
                    }
                }

                // In read-only modes the value moves flush to the right edge because no arrow
                // takes up that space.
                if (RequirementsAdapter2.this.isReadOnlyMode()) {
                    clearRightMargin(valueView);
                    clearPaddingRight(valueView);
                }
            }
        }

        private void bindEnumValue(@NonNull Requirement requirement) {
            if (requirement != null && requirement.getValue() != null) {
                final int color = resolveTextColor(requirement);
                final Typeface typeface = resolveTypeface(color);

                valueView.setTextColor(color);
                if (typeface != null) {
                    titleView.setTypeface(typeface);
                }

                final Requirement.Value value = requirement.getValue();

                if (value != null) {
                    final Requirement.ValueType valueType = value.getValueType();
                    String stringValue = "";

                    if (valueType == Requirement.ValueType.NUM_LIST) {
                        // Whole and fractional numbers are told apart by subtracting the int part.
                        // Example: 2.0 leaves 0 and prints through integerFormat; 2.5 leaves 0.5
                        // and is formatted with as many fraction digits as it has.
                        final double currentValue = value.getDecimalValue();
                        // The int cast limits this check to the int range.
                        final int intValue = (int) currentValue;
                        if (currentValue - intValue != 0) {
                            final String currentValueText = String.valueOf(currentValue);
                            if (!TextUtils.isEmpty(currentValueText)) {
                                final int fractionLen = NumberUtils.getFractionDigits((float) currentValue);
                                final NumberFormatterWithDigits formatter =
                                        new NumberFormatterWithDigits(decimalFormat, fractionLen);
                                stringValue = formatter.format(currentValueText, currentValue);

                                valueView.setText(stringValue);
                            }
                        }
                        else {
                            stringValue = integerFormat.format(intValue);
                            valueView.setText(stringValue);
                        }
                    }
                    else if (valueType == Requirement.ValueType.ENUM) {
                        // An empty or null ENUM string shows a dash instead of a blank.
                        stringValue = value.getStringValue();
                        if (TextUtils.isEmpty(stringValue)) {
                            stringValue = "\u2014";
                        }
                        valueView.setText(stringValue);
                    }

                    if (mode == RequirementsModes.ListMode.PARAMS) {
                        arrowImage.setVisibility(View.VISIBLE);
                    }
                    else {
                        arrowImage.setVisibility(View.GONE);
                    }
                }

                if (RequirementsAdapter2.this.isReadOnlyMode()) {
                    clearRightMargin(valueView);
                    clearPaddingRight(valueView);
                }
            }
        }

        private void bindNumberValue(@NonNull final Requirement requirement, final int position) {
            // Only NUM rows look up all three widgets; other types skip this method.
            if (minusButton != null && numberEdit != null && plusButton != null) {

                // Цвет и шрифт полей ввода
                final int color = resolveTextColor(requirement);
                final Typeface typeface = resolveTypeface(color);
                numberEdit.setTextColor(color);
                if (typeface != null) {
                    titleView.setTypeface(typeface);
                }

                if (requirement.getValue() != null) {
                    final String decimalSeparator = NumberUtils.getDecimalSeparator();
                    final String decimalSeparators = NumberUtils.getDecimalSeparators();

                    // Кнопка - (минус).
                    if (mode == RequirementsModes.ListMode.PARAMS) {
                        // In PARAMS mode the minus and plus buttons step the value; in other modes
                        // they are hidden.
                        bindStepClick(minusButton, numberEdit, RequirementsModes.StepDirection.SUB, requirement, decimalSeparator);
                    }
                    else {
                        minusButton.setVisibility(View.GONE);
                    }

                    // Кнопка + (плюс).
                    if (mode == RequirementsModes.ListMode.PARAMS) {
                        bindStepClick(plusButton, numberEdit, RequirementsModes.StepDirection.ADD, requirement, decimalSeparator);
                    }
                    else {
                        plusButton.setVisibility(View.GONE);
                    }

                    // Filters and NumberTextWatcher go on before the initial text is set, so the
                    // first value is shaped by them as well.
                    bindFocusActions(numberEdit);
                    limitTextWidth(numberEdit);
                    attachNumberFilters(requirement, numberEdit, decimalSeparator, decimalSeparators);
                    // Setting the initial text before addNumberWatcher keeps each bind from
                    // writing the value back and sending a change.
                    updateDecimalText(requirement, numberEdit);

                    // Обновляем данные о реквайментсах, когда пользователь меняет значение числа в поле.
                    addNumberWatcher(requirement, position, numberEdit);

                    // Поле доступно для редактирования только в режиме PARAMS.
                    numberEdit.setEnabled(mode == RequirementsModes.ListMode.PARAMS);

                    if (RequirementsAdapter2.this.isReadOnlyMode()) {
                        // Read-only numbers are right-aligned and lose their right margin and
                        // padding, because there are no buttons.
                        alignTextEnd(numberEdit);
                        clearRightMargin(numberEdit);
                        clearPaddingRight(numberEdit);
                    }
                }
                setTouchScroll(numberEdit, position);
            }
        }

        private void attachNumberFilters(@NonNull Requirement requirement, EditText numberEdit,
                                         @NonNull String decimalSeparator, @NonNull String decimalSeparators) {
            final NumberTextWatcher numberTextWatcher;
            if (requirement.getValue().isDecimalValue()) {
                // setFilters replaces any earlier filters, while addTextChangedListener below adds
                // one more watcher on each call.
                numberEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});

                numberTextWatcher = new NumberTextWatcher(numberEdit, decimalSeparators, decimalSeparator,
                        requirement.getValue().getTypeNumFracLen(),
                        requirement.getValue().getTypeNumMaxValue(),
                        requirement.getValue().getTypeNumMinValue());
            }
            else {
                // Negative integers also allow the minus sign. The decimal separators stay in the
                // allowed set even for integer fields.
                String allowedChars = requirement.getValue().negativeValuesAllowed()
                        ? "-" + decimalSeparators
                        : decimalSeparators;

                final IntegerInputFilter digitsKeyListener = new IntegerInputFilter();
                digitsKeyListener.setAllowedChars(allowedChars);

                numberEdit.setFilters(new InputFilter[]{digitsKeyListener});

                // An integer value is given 0 fraction digits, so it takes no fractional part.
                numberTextWatcher = new NumberTextWatcher(numberEdit, decimalSeparators, decimalSeparator, 0,
                        requirement.getValue().getTypeNumMaxValue(),
                        requirement.getValue().getTypeNumMinValue());
            }

            numberEdit.addTextChangedListener(numberTextWatcher);
        }

        private void limitTextWidth(final EditText numberEdit) {
            final int attrNumberControlSize = (int) context.getResources()
                    .getDimension(R.dimen.attr_number_control_size);

            final int smallMarginSize = (int) context.getResources()
                    .getDimension(R.dimen.small_margin);
            // Half the screen minus room for two step buttons and four small margins. Example:
            // 1080 px wide, 132 px controls and 22 px margins give 540 - 264 - 88 = 188 px.
            final int maxWidth = ScreenUtils.getScreenWidth() / 2 - attrNumberControlSize * 2
                    - smallMarginSize * 4;
            numberEdit.setMaxWidth(maxWidth);
        }

        private void updateNumberText(@NonNull Requirement requirement, final EditText numberEdit,
                                      @NonNull String decimalSeparator) {
            final Requirement.Value value = requirement.getValue();
            if (value != null) {
                if (value.isDecimalValue()) {
                    // The float cast keeps the text short; for example 2.5 prints as 2.5 instead
                    // of a long double expansion.
                    String strValue = String.valueOf((float) value.getDecimalValue());
                    // The string is rewritten only when the locale separator is not a dot and is
                    // not already present. Dots are swapped for the separator, and zeros are
                    // padded when the fraction is shorter than the type's fraction length.
                    if (!TextUtils.isEmpty(strValue) && !strValue.contains(decimalSeparator)
                            && !decimalSeparator.equalsIgnoreCase(".")) {
                        strValue = strValue.replaceAll("[.]", decimalSeparator);
                        final int separatorIndex = strValue.indexOf(decimalSeparator);
                        final int fractionLen = strValue.substring(separatorIndex + 1).length();
                        final int typeNumFracLen = value.getTypeNumFracLen();
                        if (fractionLen < value.getTypeNumFracLen()) {
                            strValue = strValue + StringHelper.repeat("0", typeNumFracLen - separatorIndex);
                        }
                    }
                    numberEdit.setText(strValue);
                }
                else {
                    // Integer values are shown as a plain long with no grouping.
                    numberEdit.setText(String.valueOf(value.getNumberValue()));
                }
            }
        }

        private void updateDecimalText(@NonNull Requirement requirement, final EditText numberEdit) {
            String formattedValue = "";
            final Requirement.Value value = requirement.getValue();
            if (value != null) {
                if (value.isDecimalValue()) {
                    if (requirement.getValue().isDecimalValue()) {
                        final float currentValue = (float) value.getDecimalValue();
                        String strValue = String.valueOf(currentValue);

                        // Values with a fraction go through NumberFormatterWithDigits. Whole
                        // values go through integerFormat, so 3.0 shows as 3 and 2.75 keeps two
                        // fraction digits.
                        final int fractionLen = NumberUtils.getFractionDigits(currentValue);

                        if (fractionLen > 0) {
                            decimalFormat.setMinimumFractionDigits(0);
                            final NumberFormatterWithDigits formatter =
                                    new NumberFormatterWithDigits(decimalFormat, fractionLen);
                            formattedValue = formatter.format(strValue, currentValue);
                        }
                        else {
                            final int value1 = (int) currentValue;
                            formattedValue = integerFormat.format(value1);
                        }
                    }
                    else {
                        formattedValue = String.valueOf(requirement.getValue().getNumberValue());
                    }
                }
                else {
                    // Integer values use the decimal value when it is non-zero and the number
                    // value otherwise. Example: a decimal value of 7.0 shows 7, and 0 falls back
                    // to the stored long.
                    final double decimalValue = value.getDecimalValue();
                    long intValue =
                            decimalValue != 0 ? (long) decimalValue : value.getNumberValue();
                    formattedValue = String.valueOf(intValue);
                }

                // Setting the text triggers every text watcher already on the field.
                numberEdit.setText(formattedValue);
            }
        }

        private void addNumberWatcher(final Requirement requirement, final int position,
                                      final EditText numberEdit) {
            numberEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    if (requirements != null) {
                        // The text is cleaned before parsing, so grouped input such as 1 234 is
                        // read as 1234.
                        final String newText = extractNumberString(s);

                        final Number number;
                        // Decimal values are parsed as decimals and integers as longs. Either way
                        // the result is stored as a double.
                        if (requirement.getValue().isDecimalValue()) {
                            number = NumberUtils.parseDecimal(newText);
                        }
                        else {
                            number = NumberUtils.parseLong(newText);
                        }
                        requirement.getValue().setCurrentValue(number.doubleValue());
                        // Writing back at the bound position keeps the list in step with the
                        // edited object.
                        requirements.set(position, requirement);

                        final int color = resolveTextColor(requirement);
                        final Typeface typeface = resolveTypeface(color);

                        final TextView view = titleView;
                        if (view.getCurrentTextColor() != color) {
                            view.setTextColor(color);
                        }

                        if (typeface != null) {
                            view.setTypeface(typeface);
                        }

                        // The second block recolours the number field itself, so the value and
                        // title change colour together.
                        final TextView titleView = numberEdit;
                        if (titleView.getCurrentTextColor() != color) {
                            titleView.setTextColor(color);
                        }

                        notifyChanged(requirement);
                    }
                }
            });
        }

        @NonNull
        private String extractNumberString(@NonNull Editable s) {
            // Example: "1 234," becomes "1234." after whitespace is removed and commas become
            // dots, then the trailing dot is cut to give "1234". A single "." is kept because its
            // length is 1.
            final String newText = s.toString()
                    .trim()
                    .replaceAll("[\\s]", "") // Убираем пробелы.
                    .replaceAll("[,]", "."); // Десятичная запятая на точку.

            // Если конец на ".", то удаляем точку в числе.
            if ((newText.length() > 1 && newText.endsWith("."))
                    || newText.endsWith(",")) {
                return newText.substring(0, newText.length() - 1);
            }
            else {
                return newText;
            }
        }

        private void bindStringValue(@NonNull final Requirement requirement,
                                     TextView titleView, EditText textView,
                                     final int position) {
            if (requirement != null && requirement.getValue() != null && textView != null) {
                final int color = resolveTextColor(requirement);
                final Typeface typeface = resolveTypeface(color);

                titleView.setTextColor(color);
                if (typeface != null) {
                    titleView.setTypeface(typeface);
                }

                final String stringValue = requirement.getValue().getStringValue();
                // An empty value leaves the field's current text unchanged rather than clearing
                // it.
                if (!TextUtils.isEmpty(stringValue)) {
                    textView.setText(stringValue);
                }

                // The watcher is added after the initial setText, so binding does not store the
                // value again or send a change.
                addTextWatcher(requirement, textView, position);

                // Поле доступно для редактирования только в режиме PARAMS.
                textView.setEnabled(mode == RequirementsModes.ListMode.PARAMS);
                // Ограничение на длину вводимой строки.
                textView.setFilters(
                        new InputFilter[]{new InputFilter.LengthFilter(requirement.getValue().getTypeStrMaxLen())});

                if (RequirementsAdapter2.this.isReadOnlyMode()) {
                    clearRightMargin(textView);
                    clearPaddingRight(textView);
                }

                // Обработка действия клавиатуры.
                textView.setOnEditorActionListener((v, actionId, event) -> onEditorAction(textView, v, actionId, event));
                setTouchScroll(textView, position);
            }
        }

        private void addTextWatcher(final Requirement requirement,
                                    final EditText textView,
                                    final int position) {
            textView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (requirements != null) {
                        // Each keystroke stores the trimmed text and sends a change; the subject's
                        // debounce cuts repeated keystrokes down to one callback.
                        final String newText = s.toString().trim();
                        requirement.getValue().setCurrentValue(newText);
                        requirements.set(position, requirement);
                        notifyChanged(requirement);
                    }

                    // Выделяем шрифт основным цветом, если значение изменилось, серым - если нет.
                    final int color = resolveTextColor(requirement);
                    final Typeface typeface = resolveTypeface(color);

                    final TextView titleView = RequirementViewHolder.this.titleView;
                    if (titleView.getCurrentTextColor() != color) {
                        titleView.setTextColor(color);
                        if (typeface != null) {
                            titleView.setTypeface(typeface);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        /**
         * Закрываем клавиатуру по действию "Готово" или "Далее".
         */
        private boolean onEditorAction(EditText editText, TextView v, int actionId, KeyEvent event) {
            // Returning true for every action consumes it, so the input method never runs its own
            // default behaviour, such as moving to the next field.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                refocusEditText(editText);
                hideKeyboard(v);
            }
            return true;
        }

        private void clearPaddingRight(@NonNull View textView) {
            if (textView instanceof TextView) {
                final TextView view = (TextView) textView;

                // Only the right padding is set to 0; the other sides keep their values.
                view.setPadding(
                        view.getPaddingLeft(),
                        view.getPaddingTop(),
                        0,
                        view.getPaddingBottom()
                );
            }
        }

        private int resolveTextColor(@Nullable Requirement requirement) {
            int colorId = R.color.attrs_default_text_color;

            // Colours come from the application context, not from the adapter's context.
            final Context context = TaxophoneApplication.instance();
            if (requirement != null) {
                final Requirement.Value value = requirement.getValue();
                if (value != null) {
                    final Requirement.ValueType valueType = value.getValueType();

                    // Свойства заказа считаются установленными, если значение изменилось относительно
                    // значения по умолчанию. Иначе выделяем их серым цветом.
                    if (mode == RequirementsModes.ListMode.PARAMS
                            && ((valueType == Requirement.ValueType.BOOL && !value.getBooleanValue())
                            || (valueType == Requirement.ValueType.STR && value.getStringValue() != null
                            && value.getStringValue().isEmpty())
                            || (valueType == Requirement.ValueType.NUM || valueType == Requirement.ValueType.NUM_LIST
                            || valueType == Requirement.ValueType.ENUM || valueType == Requirement.ValueType.DATE
                            || valueType == Requirement.ValueType.DATE_TIME)
                            && !value.isValueChanged())) {
                        colorId = R.color.attrs_default_text_color; // Для заголовка и значения по умолчанию.
                    }
                    else {
                        colorId = R.color.primary_text_color;
                    }
                }

                else if (mode == RequirementsModes.ListMode.PARAMS) {
                    if ((isCommentItem(requirement) && !getOrderCommentText().isEmpty())
                            || isPhoneItem(requirement) && !getPhoneText().isEmpty()) {
                        colorId = R.color.primary_text_color;
                    }
                }
            }

            return ContextCompat.getColor(context, colorId);
        }

        private Typeface resolveTypeface(int textColorId) {
            // The parameter is a resolved colour value, not a resource id; it is compared with the
            // default text colour.
            final int defaultTextColor =
                    ContextCompat.getColor(RequirementsAdapter2.this.context, R.color.attrs_default_text_color);

            // Rows in the default colour use the light font and the rest use the regular one, so a
            // set value stands out in both colour and weight.
            final String fontFamily = (textColorId == defaultTextColor) ?
                    "sans-serif-light" : "sans-serif";
            return Typeface.create(fontFamily, Typeface.NORMAL);
        }
    }

    private void clearRightMargin(View numberEdit) {
        if (numberEdit != null) {
            // Assumes the view's layout params support margins; other layout params fail this
            // cast.
            final ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) numberEdit.getLayoutParams();
            params.rightMargin = 0;
            numberEdit.setLayoutParams(params);
            // requestLayout applies the new margin on the next layout pass.
            numberEdit.requestLayout();
        }
    }

    private void alignTextEnd(EditText numberEdit) {
        if (numberEdit != null) {
            // Used for read-only numbers so they line up with the right edge.
            numberEdit.setGravity(Gravity.END);
        }
    }

    public interface Callback {
        /**
         * Called on the main thread with the last Requirement changed in each 250 ms window.
         */
        void onRequirementSelected(@NonNull Requirement requirement);
    }
}
