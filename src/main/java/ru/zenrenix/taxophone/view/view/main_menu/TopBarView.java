/*
 * Draws a top bar with a back button, a title and an optional subtitle, a driver photo and an
 * action button over a coloured background. Most setters only store values; updateView then pushes
 * them into the child views in one pass. Until isViewReady is true that pass does nothing, so
 * callers set state first and refresh afterwards. A few calls act on the views at once instead:
 * setClickListener, the two title style setters and setActionVisible. The height comes from
 * topBarHeightType, which both updateView and onMeasure apply, and resetState returns most stored
 * values to their defaults so another screen can reuse the bar.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import compat.ResourceColors;

import topbar.BarBackgroundType;
import enums.TopBarHeightType;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Компонент верхней панели (заголовок).
 * Содержит кнопку назад, заголовок, изображения и кнопки.
 */
public class TopBarView extends BaseView 
{
    private ImageView backButtonImage;
    private TextView titleView;
    private TextView subtitleView;
    private View backgroundView;
    private ConstraintLayout rootContainer;

    /**
     * Title and subtitle appear only after the next updateView; a null or empty subtitle also
     * switches the title to the centred layout.
     */
    private String title;
    private String subtitle;
    private int titleGravity = Gravity.CENTER;
    /**
     * Checked on every ACTION_DOWN by the touch listener, so it can be switched without setting
     * the listener again.
     */
    private boolean closeByTouching = true;
    private Drawable driverPhoto;
    /**
     * Null means updateView leaves the background and text colours as they are.
     */
    private BarBackgroundType backgroundType;
    /**
     * Null disables both the forced measured height in onMeasure and the height change in
     * updateView.
     */
    private TopBarHeightType topBarHeightType;
    private Drawable actionDrawable;
    private ActionClickListener actionListener;
    private ImageView driverPhotoView;
    private ImageView actionImageView;
    /**
     * The back button shows only when backButtonVisible is true and backButtonHidden is false, so
     * hidden wins.
     */
    private boolean backButtonVisible;
    private boolean backButtonHidden;
    private boolean shouldShowTitle;
    /**
     * Chooses the back button look inside applyLightStyle, which runs only for the WHITE bar
     * background.
     */
    private BarBackgroundType backBackgroundType;

    public TopBarView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        // The layout is inflated in the constructor, so the child view fields are set before any
        // setter that touches views, such as setClickListener.
        inflateLayout();
    }

    private void inflateLayout() 
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without attaching; this view is passed as root only so the inflated layout gets
        // matching layout params, and addView then attaches it.
        View view = inflater.inflate(R.layout.layout_top_bar, this, false);
        addView(view);
        
        bindViews();
        setupBackButton();
    }
    
    private void setupTouchListener(View.OnClickListener listener) 
    {
        // Each call replaces the previous touch listener. Returning false leaves the event
        // unconsumed, so this view's own touch handling still runs after the close callback.
        setOnTouchListener((v, event) -> 
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN) 
            {
                if (closeByTouching && listener != null) {
                    // Fires on the first touch down that the bar receives, not on release.
                    listener.onClick(v);
                }
            }
            return false;
        });
    }
    
    private void bindViews() 
    {
        rootContainer = findViewById(R.id.top_bar_view_root_container);
        backButtonImage = findViewById(R.id.top_bar_back_button_image_view);
        titleView = findViewById(R.id.top_bar_title_text_view);
        subtitleView = findViewById(R.id.top_bar_subtitle_text_view);
        backgroundView = findViewById(R.id.top_bar_background_view);
        driverPhotoView = findViewById(R.id.driver_photo);
        actionImageView = findViewById(R.id.action);
    }

    @Override
    public void updateView() 
    {
        // Until the view is ready, no stored value reaches the child views.
        if (!isViewReady()) 
        {
            return;
        }
        
        // Видимость кнопки назад
        backButtonImage.setVisibility(backButtonVisible && !backButtonHidden ? View.VISIBLE : View.GONE);

        // Настройка заголовка
        titleView.setVisibility(shouldShowTitle ? View.VISIBLE : View.GONE);
        // A null or empty subtitle hides its view; the same test below picks the constraint
        // layout.
        subtitleView.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        titleView.setText(title);
        subtitleView.setText(subtitle);
        titleView.setGravity(titleGravity);

        // Настройка фона в зависимости от типа
        if (backgroundType != null) 
        {
            // Values without a case here, such as CLEAR, leave the colours from the previous
            // update in place.
            switch (backgroundType) 
            {
                case WHITE:
                    applyWhiteBackground();
                    break;
                case ACCENT:
                    applyAccentBackground();
                    break;
                case DARK_TRANSPARENT:
                    applyDarkTransparentBackground();
                    break;
                case SECONDARY_ACCENT:
                    applySecondaryAccentBackground();
                    break;
            }
        }

        // Настройка высоты
        if (topBarHeightType != null && rootContainer != null) 
        {
            // The existing layout params are changed in place and requestLayout applies the new
            // height; onMeasure forces the same value on this view.
            rootContainer.getLayoutParams().height = getTopBarTargetHeight();
            requestLayout();
        }

        // Выбор layout в зависимости от наличия подзаголовка
        if (subtitle != null && !subtitle.isEmpty()) 
        {
            applyTitleWithSubtitleLayout();
        } 
        else 
        {
            applyTitleCenteredLayout();
        }

        updateDriverPhoto();
        updateActionButton();
    }
    
    private void applyWhiteBackground() 
    {
        Resources resources = getContext().getResources();
        int whiteColor = ResourceColors.getColor(resources, android.R.color.white, getContext().getTheme());
        backgroundView.setBackgroundColor(whiteColor);
        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
        subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
        // Only the white bar uses the back button style chosen by backBackgroundType; the three
        // other backgrounds use the accent round button.
        applyLightStyle();
    }
    
    private void applyAccentBackground() 
    {
        Resources resources = getContext().getResources();
        int accentColor = ResourceColors.getColor(resources, R.color.accent, getContext().getTheme());
        backgroundView.setBackgroundColor(accentColor);
        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.accent_button_text_color));
        subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.accent_button_text_color));
        applyAccentBackButton();
    }
    
    private void applyDarkTransparentBackground() 
    {
        Resources resources = getContext().getResources();
        int transparentColor = ResourceColors.getColor(resources, android.R.color.transparent, getContext().getTheme());
        backgroundView.setBackgroundColor(transparentColor);
        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        applyAccentBackButton();
    }
    
    private void applySecondaryAccentBackground() 
    {
        Resources resources = getContext().getResources();
        int secondaryAccentColor = ResourceColors.getColor(resources, R.color.secondary_accent_color_for_top_bar, getContext().getTheme());
        backgroundView.setBackgroundColor(secondaryAccentColor);
        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        applyAccentBackButton();
    }
    
    private void applyLightStyle() 
    {
        int buttonSize;
        
        // Null gives a dark round button at medium icon size, WHITE gives a shadowed round button
        // at big size, and CLEAR gives a bare icon at big size. Any other value leaves the back
        // button untouched.
        if (backBackgroundType == null) 
        {
            backButtonImage.setBackgroundResource(R.drawable.selector_pre_screen_dark_round_button);
            backButtonImage.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_arrow_back, R.color.white));
            buttonSize = (int) getResources().getDimension(R.dimen.medium_icon_size);
        } 
        else if (backBackgroundType == BarBackgroundType.WHITE) 
        {
            backButtonImage.setBackgroundResource(R.drawable.universal_round_shadow_background);
            backButtonImage.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_arrow_back, R.color.back_button_color));
            buttonSize = (int) getResources().getDimension(R.dimen.big_icon_size);
        } 
        else if (backBackgroundType == BarBackgroundType.CLEAR) 
        {
            backButtonImage.setBackground(null);
            backButtonImage.setImageDrawable(BitmapUtils.getColoredDrawable(R.drawable.icon_card_remove_pressed, R.color.order_history_text_color));
            buttonSize = (int) getResources().getDimension(R.dimen.big_icon_size);
            
            ViewGroup.LayoutParams params = backButtonImage.getLayoutParams();
            params.height = buttonSize;
            params.width = buttonSize;
            backButtonImage.setLayoutParams(params);
            backButtonImage.requestLayout();
            // CLEAR alone gets no right padding, and it returns before the shared sizing below.
            backButtonImage.setPadding(0, 0, 0, 0);
            backButtonImage.requestLayout();
            return;
        } 
        else 
        {
            return;
        }
        
        ViewGroup.LayoutParams params = backButtonImage.getLayoutParams();
        params.height = buttonSize;
        params.width = buttonSize;
        backButtonImage.setLayoutParams(params);
        backButtonImage.requestLayout();
        
        int paddingRight = (int) getResources().getDimension(R.dimen.micro_margin);
        backButtonImage.setPadding(0, 0, paddingRight, 0);
    }
    
    private void applyAccentBackButton() 
    {
        // The accent styles change the background, icon and padding but not the size, so the
        // button keeps whatever size an earlier light style gave it.
        int paddingRight = (int) getResources().getDimension(R.dimen.micro_margin);
        backButtonImage.setBackgroundResource(R.drawable.selector_pre_screen_round_button);
        backButtonImage.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_arrow_back, R.color.secondary_accent_color_for_top_bar));
        backButtonImage.setPadding(0, 0, paddingRight, 0);
    }
    
    private void applyTitleWithSubtitleLayout() 
    {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootContainer);
        // 3 and 4 are ConstraintSet.TOP and ConstraintSet.BOTTOM: the title's bottom is tied to
        // the subtitle's top and the reverse, which stacks the two vertically.
        constraintSet.connect(R.id.top_bar_title_text_view, 4, R.id.top_bar_subtitle_text_view, 3);
        constraintSet.connect(R.id.top_bar_subtitle_text_view, 3, R.id.top_bar_title_text_view, 4);
        constraintSet.applyTo(rootContainer);
        rootContainer.requestLayout();
    }
    
    private void applyTitleCenteredLayout() 
    {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootContainer);
        // Ties the title's top and bottom to the root's, which centres it vertically and replaces
        // the link to the subtitle made by the other layout; the subtitle is GONE in this case.
        constraintSet.connect(R.id.top_bar_title_text_view, 3, R.id.top_bar_view_root_container, 3);
        constraintSet.connect(R.id.top_bar_title_text_view, 4, R.id.top_bar_view_root_container, 4);
        constraintSet.applyTo(rootContainer);
        rootContainer.requestLayout();
    }
    
    private void updateDriverPhoto() 
    {
        driverPhotoView.setImageDrawable(driverPhoto);
        // INVISIBLE rather than GONE keeps the photo's space in the layout when there is no photo.
        driverPhotoView.setVisibility(driverPhoto != null ? View.VISIBLE : View.INVISIBLE);
    }
    
    private void updateActionButton() 
    {
        if (actionDrawable != null) 
        {
            actionImageView.setImageDrawable(actionDrawable);
            // A new click listener is set on every update; it reads actionListener at click time.
            actionImageView.setOnClickListener(v -> onActionClick(v));
        } 
        else 
        {
            actionImageView.setImageDrawable(null);
            actionImageView.setOnClickListener(null);
            // Without a drawable the stored listener is dropped as well, so showing the button
            // again needs setActionButton with both values.
            actionListener = null;
        }
        // On every update this overrides any earlier setActionVisible call.
        actionImageView.setVisibility(actionDrawable != null ? View.VISIBLE : View.INVISIBLE);
    }

    private void onActionClick(View view) 
    {
        // Read into a local once, so the null check and the call use the same reference.
        ActionClickListener listener = this.actionListener;
        if (listener != null) 
        {
            listener.onAction();
        }
    }

    private void setupBackButton() 
    {
        // This is only the initial icon; the background styles applied in updateView replace it.
        backButtonImage.setImageDrawable(BitmapUtils.getColoredDrawable(R.drawable.ic_arrow_back, R.color.secondary_accent_color_for_top_bar));
    }

    public int getTopBarTargetHeight() 
    {
        // The callers in this class check topBarHeightType for null first. Height types other than
        // NORMAL and SMALL give 0.
        switch (topBarHeightType) 
        {
            case NORMAL:
                return (int) getResources().getDimension(R.dimen.header_view_height);
            case SMALL:
                return (int) getResources().getDimension(R.dimen.header_view_height_small);
            default:
                return 0;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        // super measures the children first. The measured height is then replaced by the target
        // height whatever the parent's height spec allowed, and the width is kept.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (topBarHeightType != null) 
        {
            setMeasuredDimension(getMeasuredWidth(), getTopBarTargetHeight());
        }
    }

    /**
     * Устанавливает кастомную кнопку действия.
     */
    public void setActionButton(Drawable drawable, ActionClickListener listener) 
    {
        // Stored only; the image and the click handling change on the next updateView.
        this.actionDrawable = drawable;
        this.actionListener = listener;
    }
    
    /**
     * Устанавливает видимость кнопки назад.
     * 
     * @param visible Отображать ли кнопку
     * @param hidden Принудительно скрыть кнопку
     */
    public void setBackButtonVisibility(boolean visible, boolean hidden) 
    {
        this.backButtonVisible = visible;
        this.backButtonHidden = hidden;
    }
    
    /**
     * Возвращает ImageView кнопки действия.
     */
    public ImageView getActionImageView() 
    {
        return actionImageView;
    }
    
    /**
     * Возвращает view кнопки назад.
     */
    public View getBackButton() 
    {
        return backButtonImage;
    }

    public void setTitles(String title, String subtitle) 
    {
        this.title = title;
        this.subtitle = subtitle;
    }
    
    public void setTitleSingleLine() 
    {
        // 1 is TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM. Unlike most setters this changes the
        // title view at once, and resetState does not undo it.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(titleView, 1);
        this.titleView.setMaxLines(1);
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
    }
    
    public void setTitleLargeStyle() 
    {
        this.titleView.setMaxLines(1);
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.titleView.setTypeface(null, Typeface.BOLD);
        // getDimension already returns pixels, so the size is given in COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.large_text_size));
    }
    
    public void setDriverPhoto(Drawable driverPhoto) 
    {
        this.driverPhoto = driverPhoto;
    }
    
    public void setTopBarHeightType(TopBarHeightType height) 
    {
        this.topBarHeightType = height;
    }
    
    public void setBackgroundType(BarBackgroundType backgroundType) 
    {
        this.backgroundType = backgroundType;
    }

    public void setClickListener(View.OnClickListener listener) 
    {
        // The same listener handles back button clicks and, while closeByTouching is true, a touch
        // down anywhere on the bar.
        backButtonImage.setOnClickListener(listener);
        setupTouchListener(listener);
    }

    public void setCloseByTouching(boolean closeByTouching) 
    {
        this.closeByTouching = closeByTouching;
    }

    public void setShouldShowTitle(boolean shouldShow) 
    {
        this.shouldShowTitle = shouldShow;
    }

    public void setTitle(String title) 
    {
        this.title = title;
    }

    public void setBackBackgroundType(BarBackgroundType backgroundType) 
    {
        this.backBackgroundType = backgroundType;
    }
    
    public void setTitleGravity(int gravity) 
    {
        this.titleGravity = gravity;
    }

    public void showBackButton() 
    {
        // Also clears the hidden flag, which undoes hideMenuButton.
        setBackButtonVisibility(true, false);
        refresh();
    }

    /**
     * The back button doubles as the menu button; this hides it whatever its visibility says.
     */
    public void hideMenuButton() 
    {
        backButtonHidden = true;
        refresh();
    }

    /**
     * Shows or hides the action button at once; with animate it fades instead.
     */
    public void setActionVisible(boolean visible, boolean animate) 
    {
        // Cancelling drops the previous animation and its end action, so an older fade cannot set
        // the visibility after this call.
        actionImageView.animate().cancel();
        if (animate) 
        {
            // Made visible first so that a fade-in can be seen; after a fade-out the end action
            // sets INVISIBLE and alpha stays at 0.
            actionImageView.setVisibility(View.VISIBLE);
            actionImageView.animate().alpha(visible ? 1f : 0f).setDuration(150)
                    .withEndAction(() -> actionImageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE)).start();
        } 
        else 
        {
            // Alpha is reset because an earlier fade-out leaves it at 0, which would keep the
            // button unseen even when it is VISIBLE.
            actionImageView.setAlpha(1f);
            actionImageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Puts the stored state back to that of a new bar: no subtitle, photo or action, default
     * gravity and background. The title, whether it shows and the back button stay: the screens
     * set them before they reset the rest. Takes effect on the next refresh.
     */
    public void resetState() 
    {
        subtitle = null;
        titleGravity = Gravity.CENTER;
        // Returns to true, the field's default.
        closeByTouching = true;
        driverPhoto = null;
        backgroundType = null;
        // Clearing this also stops onMeasure from forcing the height.
        topBarHeightType = null;
        actionDrawable = null;
        actionListener = null;
        backBackgroundType = null;
    }

    /**
     * Интерфейс для обработки кликов по кнопке действия.
     */
    public interface ActionClickListener 
    {
        /**
         * Reached from the action button click, and only while a listener is stored.
         */
        void onAction();
    }
}
