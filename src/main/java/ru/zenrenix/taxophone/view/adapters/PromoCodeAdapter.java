/*
 * Lists promo codes as cards. Each bind reads the active code from AppPreferences, using the
 * default code when none is set, and highlights the card whose code matches it. The value, code
 * and counter views are shown or hidden for each promo code. onBindViewHolder fades in each
 * position the first time it is reached.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;

import java.util.List;

import preferences.AppPreferences;
import promo.PromoCode;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class PromoCodeAdapter extends BaseRecyclerAdapter<PromoCodeAdapter.PromoCodeViewHolder> {

    List<PromoCode> promoCodes = null;
    /**
     * Highest position faded in so far. It starts at -1 so that position 0 animates.
     */
    private int lastAnimatedPosition = -1; // чтобы не повторять анимацию уже показанных промокодов

    public PromoCodeAdapter() {

    }

    /**
     * Only a position above the last animated one fades from transparent to opaque, over 350 ms
     * with an accelerating curve. Binding positions 0, 1 and 2 animates each of them; scrolling
     * back to 1 then shows it at once, because 1 is not above 2.
     */
    private void animateIn(final View view, int position){
        if (position > lastAnimatedPosition) {
            view.setAlpha(0);
            view.animate().alpha(1).
                    setInterpolator(new AccelerateInterpolator()).
                    setDuration(350).
                    start();
            lastAnimatedPosition = position;
        }
    }


    public class PromoCodeViewHolder extends RecyclerView.ViewHolder {

        private final ViewGroup rootView;
        private final View backgroundView;
        private final TextView codeText;
        private final TextView placeholderText;
        private final ImageView codeIcon;
        private final TextView valueText;
        private final TextView valueLabel;
        private final TextView untilText;
        private final TextView counterText;

        public PromoCodeViewHolder(View view) {
            super(view);

            rootView = (ViewGroup)view.findViewById(R.id.root_view);
            backgroundView = view.findViewById(R.id.promo_code_background);
            codeText = (TextView)view.findViewById(R.id.promo_code);
            placeholderText = (TextView)view.findViewById(R.id.promo_code_placeholder);
            codeIcon = (ImageView)view.findViewById(R.id.promo_code_icon);
            valueText = (TextView)view.findViewById(R.id.promo_value);
            valueLabel = (TextView)view.findViewById(R.id.promo_value_label);
            untilText = (TextView)view.findViewById(R.id.promo_until);
            counterText = (TextView)view.findViewById(R.id.promo_counter);
        }

        void bind(PromoCode promoCode, int position) {
            if (promoCode == null)
                return;

            String currentCode = AppPreferences.getInstance().getPromoCode();
            if (currentCode == null || currentCode.isEmpty())
                currentCode = AppPreferences.getInstance().getDefaultPromoCode();

            setupItemView(rootView, position);

            codeIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_referral_code, R.color.accent));
            // A value counts only when it is non-empty and not exactly "0". An empty or "0" value
            // falls through to the type check below.
            if (promoCode.getValue() != null && !promoCode.getValue().isEmpty() && !promoCode.getValue().equals("0")) {
                valueText.setText(promoCode.getValue());
                valueText.setVisibility(View.VISIBLE);
                valueLabel.setVisibility(View.VISIBLE);
            }
            else{
                // A referral code with no value shows the stored referral balance truncated to a
                // whole number, so 150.9 shows "150". Other types hide the value with INVISIBLE,
                // which keeps its space in the layout.
                if (!promoCode.getType().equals("referral")) {
                    valueText.setText(null);
                    valueText.setVisibility(View.INVISIBLE);
                    valueLabel.setVisibility(View.INVISIBLE);
                }
                else {
                    double referralBalance = AppPreferences.getInstance().getReferralBalance();
                    valueText.setText(String.valueOf((int)referralBalance));
                    valueText.setVisibility(View.VISIBLE);
                    valueLabel.setVisibility(View.VISIBLE);
                }
            }

            // A non-empty valid-until string marks a gift, whose code shows in codeText next to
            // that date. Otherwise the code shows in the placeholder view, and the code and date
            // views are GONE.
            boolean isGift = !TextUtils.isEmpty(promoCode.getValidUntil());
            if (isGift) {
                codeText.setText(promoCode.getCode());
                untilText.setText(promoCode.getValidUntil());
                codeText.setVisibility(View.VISIBLE);
                untilText.setVisibility(View.VISIBLE);
                placeholderText.setText(null);
                placeholderText.setVisibility(View.GONE);
            }
            else {
                placeholderText.setText(promoCode.getCode());
                placeholderText.setVisibility(View.VISIBLE);
                codeText.setText(null);
                untilText.setText(null);
                codeText.setVisibility(View.GONE);
                untilText.setVisibility(View.GONE);
            }
            // A zero or negative counter hides the counter with INVISIBLE, so its space stays
            // reserved.
            if (promoCode.getCounter() > 0) {
                counterText.setText(promoCode.getCounterText());
                counterText.setVisibility(View.VISIBLE);
            }
            else {
                counterText.setText(null);
                counterText.setVisibility(View.INVISIBLE);
            }


            valueLabel.setText(R.string.promocode_value_lable);

            // The match ignores case, so a stored "promo10" selects the card for "PROMO10".
            if (currentCode.equalsIgnoreCase(promoCode.getCode()))
                backgroundView.setBackgroundResource(R.drawable.code_rounded_corners_background);
            else
                backgroundView.setBackgroundResource(R.drawable.code_rounded_corners_background_unselected);

        }
    }

    @Override
    public void onBindViewHolder(@NonNull PromoCodeViewHolder promoCodeViewHolder, int position) {
        // Binding and the fade are both skipped when the list is null or empty.
        if (promoCodes == null|| promoCodes.isEmpty())
            return;

        promoCodeViewHolder.bind(promoCodes.get(position), position);
        animateIn(promoCodeViewHolder.itemView, position);
    }

    @NonNull
    @Override
    public PromoCodeViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.list_item_promocode, viewGroup, false);

        return new PromoCodeViewHolder(view);
    }

    public void setPromoCodes(List<PromoCode> promoCodes) {
        this.promoCodes = promoCodes;
    }

    @Override
    public int getItemCount() {
        if(promoCodes != null) {
            return promoCodes.size();
        } else {
            return 0;
        }
    }
}
