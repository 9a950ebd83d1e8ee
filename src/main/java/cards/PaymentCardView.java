package cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

/**
 * A row of a payment list: a bank card, cash, Google Pay, bonus or the "add card" item. It has an
 * icon, a title with an optional comment and amount, a remove button for cards, and a check mark
 * that a spinner replaces while the row is loading.
 */
public class PaymentCardView extends FrameLayout {

    private final ImageView iconView;
    private final TextView titleView;
    private final TextView commentView;
    private final TextView amountView;
    private final ImageView removeView;
    private final ImageView checkView;
    private final ProgressBar progressBar;

    @StringRes
    private int title;

    public PaymentCardView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_payment_card_view, this, true);
        iconView = findViewById(R.id.payment_card_icon);
        titleView = findViewById(R.id.payment_card_title);
        commentView = findViewById(R.id.payment_card_comment);
        amountView = findViewById(R.id.payment_card_amount);
        removeView = findViewById(R.id.payment_card_remove);
        checkView = findViewById(R.id.payment_card_check);
        progressBar = findViewById(R.id.payment_card_progress);
        setActiveTitle(false);
        setActiveAmount(false);
    }

    /**
     * A large icon gets the bigger icon box; a cropped one fills its box.
     */
    public void setIcon(Drawable icon, boolean large, boolean crop) {
        iconView.setImageDrawable(icon);
        iconView.setScaleType(crop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        ViewGroup.LayoutParams params = iconView.getLayoutParams();
        int size = getResources().getDimensionPixelSize(large ? R.dimen.medium_icon_size : R.dimen.icon_size);
        params.width = size;
        params.height = size;
        iconView.setLayoutParams(params);
    }

    @StringRes
    public int getTitle() {
        return title;
    }

    public void setTitle(@StringRes int title) {
        this.title = title;
        titleView.setText(title);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * An active title is drawn in the main text colour, an inactive one greyed.
     */
    public void setActiveTitle(boolean active) {
        titleView.setTextColor(ContextCompat.getColor(getContext(),
                active ? R.color.primary_text_color : R.color.secondary_text_color));
    }

    public void setActiveAmount(boolean active) {
        amountView.setTextColor(ContextCompat.getColor(getContext(),
                active ? R.color.primary_text_color : R.color.secondary_text_color));
    }

    /**
     * Null or empty hides the amount.
     */
    public void setAmount(String amount) {
        amountView.setText(amount);
        amountView.setVisibility(TextUtils.isEmpty(amount) ? GONE : VISIBLE);
    }

    /**
     * Null or empty hides the comment.
     */
    public void setComment(String comment) {
        commentView.setText(comment);
        commentView.setVisibility(TextUtils.isEmpty(comment) ? GONE : VISIBLE);
    }

    public void setCheckIcon(Drawable checkIcon) {
        checkView.setImageDrawable(checkIcon);
    }

    public void setRemoveCardImageVisibility(boolean visible) {
        removeView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setRemoveCardClickListener(OnClickListener listener) {
        removeView.setOnClickListener(listener);
    }

    public void setClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }

    /**
     * The spinner stands in for the check mark while the row is loading.
     */
    public void setCardProgress(boolean inProgress) {
        progressBar.setVisibility(inProgress ? VISIBLE : GONE);
        checkView.setVisibility(inProgress ? GONE : VISIBLE);
    }

    /**
     * The look of the enabled "add card" row.
     */
    public void setAddCardMode() {
        setTitle(R.string.select_payment_options_add_card);
        setIcon(BitmapUtils.getIcon(R.drawable.ic_add_card), false, false);
        setActiveTitle(true);
        setCheckIcon(BitmapUtils.getCheckIcon(R.drawable.ic_add_bank_card));
        setClickable(true);
    }

    /**
     * Back to a plain row: no spinner, comment or amount.
     */
    public void resetCardState() {
        setCardProgress(false);
        setComment(null);
        setAmount(null);
    }
}
