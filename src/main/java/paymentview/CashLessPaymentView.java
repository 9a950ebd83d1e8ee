/*
 * Builds a payment option row by inflating a layout into itself and binding its child views once
 * in the constructor, after which each setter updates one of those views. The comment and balance
 * lines hide themselves when given null or empty text. setProgress swaps the balance for a spinner
 * and brings the balance back only if it has text. The title starts in the secondary color until
 * setActiveTitle(true). Taps on the whole row and taps on the add funds link go to separate
 * listeners.
 */
package paymentview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

/**
 * A row for paying from an account (the company's, the client's own or the family's): the
 * account type, its name, a comment, the balance with an "add funds" link, and a check mark.
 */
public class CashLessPaymentView extends FrameLayout {

    private final ImageView iconView;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView commentView;
    private final TextView amountView;
    private final ProgressBar progressBar;
    private final TextView addFundsView;
    private final ImageView checkView;

    public CashLessPaymentView(Context context) {
        super(context);
        // Attaching to this view makes the layout's views its children, so the findViewById
        // lookups below can find them; the inflate must come before them.
        LayoutInflater.from(context).inflate(R.layout.layout_cashless_payment_view, this, true);
        iconView = findViewById(R.id.cashless_icon);
        titleView = findViewById(R.id.cashless_title);
        subtitleView = findViewById(R.id.cashless_subtitle);
        commentView = findViewById(R.id.cashless_comment);
        amountView = findViewById(R.id.cashless_amount);
        progressBar = findViewById(R.id.cashless_progress);
        addFundsView = findViewById(R.id.cashless_add_funds);
        checkView = findViewById(R.id.cashless_check);
        // The title starts in the inactive color.
        setActiveTitle(false);
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    public void setTitle(@StringRes int title) {
        titleView.setText(title);
    }

    public void setSubTitle(String subtitle) {
        subtitleView.setText(subtitle);
    }

    /**
     * Null or empty hides the comment.
     */
    public void setComment(String comment) {
        commentView.setText(comment);
        commentView.setVisibility(TextUtils.isEmpty(comment) ? GONE : VISIBLE);
    }

    /**
     * The balance line; null or empty hides it.
     */
    public void setAmount(String amount) {
        amountView.setText(amount);
        amountView.setVisibility(TextUtils.isEmpty(amount) ? GONE : VISIBLE);
    }

    /**
     * The spinner stands in for the balance while it loads.
     */
    public void setProgress(boolean inProgress) {
        progressBar.setVisibility(inProgress ? VISIBLE : GONE);
        // This reads the text already in amountView rather than a stored flag. So
        // setAmount("120"), then setProgress(true), then setProgress(false) shows "120" again,
        // while a row whose amount was never set stays hidden after loading.
        amountView.setVisibility(inProgress || TextUtils.isEmpty(amountView.getText()) ? GONE : VISIBLE);
    }

    public void setActiveTitle(boolean active) {
        titleView.setTextColor(ContextCompat.getColor(getContext(),
                active ? R.color.primary_text_color : R.color.secondary_text_color));
    }

    public void setCheckIcon(Drawable checkIcon) {
        checkView.setImageDrawable(checkIcon);
    }

    public void setClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }

    public void setAddFundsClickListener(OnClickListener listener) {
        addFundsView.setOnClickListener(listener);
    }
}
