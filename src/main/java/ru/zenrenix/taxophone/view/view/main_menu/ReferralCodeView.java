/*
 * Shows the user's stored promo and referral codes in a list, along with an input field for new
 * codes, a message and a title. On each content update, loadCodes re-checks every stored code in
 * the background. While it does, a progress overlay locks both the input field and the list until
 * the results or an error come back on the main thread. The list is then refilled from
 * AppPreferences. Tapping an item stores it as the selected promo or referral code, and changes
 * are reported to a ReferralCodeListener. The single subscription field holds the running check;
 * it is disposed before a new check starts and when the view leaves the window.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;

import app.clientinfo.ClientInfoRepository;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import logging.ErrorLogger;

import org.reactivestreams.Publisher;

import preferences.AppPreferences;

import promo.PromoCode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import ru.zenrenix.taxophone.view.adapters.PaddingItemDecoration;
import ru.zenrenix.taxophone.view.adapters.PromoCodeAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import screen.ScreenUtils;

public class ReferralCodeView extends BaseView implements ReferralEditTextView.CodeAddListener {

    private TextView titleView;
    private ReferralEditTextView referralEdit;
    private TextView availableMsgView;
    private RecyclerView codesRecycler;
    private ProgressBar checkProgress;
    private View checkBackground;

    private PromoCodeAdapter adapter;
    private ReferralCodeListener listener;
    /**
     * Holds the check started by loadCodes, so at most one check runs at a time.
     */
    private Disposable subscription;

    /**
     * The list's touch interceptor reads this flag. It is false while codes are being checked.
     */
    private boolean interactionEnabled = true;

    public ReferralCodeView(Context context) {
        super(context);
        initViews();
    }

    private void loadCodes() {
        // Disposing the earlier check keeps an older result callback from unlocking input while
        // the newer check is still running.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }

        showCheckProgress();

        AppPreferences appPreferences = AppPreferences.getInstance();
        List<PromoCode> promoCodes = appPreferences.getPromoCodes();

        // With no stored codes nothing is checked, so the progress just shown is hidden again at
        // once.
        if (promoCodes != null && !promoCodes.isEmpty()) {
            // prepareCodeList runs the checks on the io scheduler, and observeOn brings the result
            // back to the main thread because both callbacks touch views.
            subscription = Flowable.just(promoCodes)
                    .flatMap(list -> prepareCodeList(appPreferences, list))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onCodesLoaded, this::onCodesLoadError);
        } else {
            hideCheckProgress();
        }
    }

    private void showCheckProgress() {
        checkProgress.setVisibility(VISIBLE);
        checkBackground.setVisibility(VISIBLE);
        // The input field is locked here, and the list is locked through interactionEnabled, so a
        // code cannot be edited or picked while checks run.
        referralEdit.setInteractionEnabled(false);
        interactionEnabled = false;
    }

    private void hideCheckProgress() {
        checkProgress.setVisibility(GONE);
        checkBackground.setVisibility(GONE);
        referralEdit.setInteractionEnabled(true);
        interactionEnabled = true;
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_code_input_view, this, true);

        titleView = findViewById(R.id.view_title);

        referralEdit = findViewById(R.id.payment_options_referral_edit);
        // This view receives onReferralCodeEdited from the edit field.
        referralEdit.setCodeAddListener(this);

        availableMsgView = findViewById(R.id.payment_options_referral_available_msg);

        codesRecycler = findViewById(R.id.payment_options_referral_codes_available);

        checkProgress = findViewById(R.id.code_check_wait_bar);
        checkBackground = findViewById(R.id.code_check_background);

        initAdapter();
        initRecycler();

        updateAvailableMsgMargin();
    }

    private void initAdapter() {
        adapter = new PromoCodeAdapter();
        // refreshCodes also notifies the listener, but no listener is set yet during construction,
        // so that step does nothing here.
        refreshCodes();
        adapter.setOnItemClickListener(this::onCodeSelected);
    }

    private void initRecycler() {
        LinearLayoutManager manager = new LinearLayoutManager(getContext());

        codesRecycler.setLayoutManager(manager);
        codesRecycler.setAdapter(adapter);
        // The interceptor reads interactionEnabled on every touch, so changing the flag takes
        // effect without registering anything again.
        codesRecycler.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Swallow touches on the list while codes are being checked
                return !interactionEnabled;
            }
        });

        int itemPadding = (int) getResources().getDimension(R.dimen.pre_screen_position_pin_padding);

        PaddingItemDecoration.ItemSpacingDecoration decoration = new PaddingItemDecoration.ItemSpacingDecoration(itemPadding, 0);
        codesRecycler.addItemDecoration(decoration);
    }

    /**
     * Each code goes through checkPromoCode on the io scheduler in list order. The booleans are
     * gathered into one list that is emitted once. An exception from any check ends the stream and
     * reaches onCodesLoadError.
     */
    private static Publisher<List<Boolean>> prepareCodeList(AppPreferences pref, List<PromoCode> list) throws Exception {
        return Flowable.fromIterable(list)
                .subscribeOn(Schedulers.io())
                .map(pref::checkPromoCode)
                .toList()
                .toFlowable();
    }

    /**
     * Compares the selected promo code with each stored code, ignoring case, and returns the first
     * match. For example, "abc" matches "ABC" stored at index 2, giving 2. It returns -1 when the
     * list is null or empty, when the selection is empty, or when nothing matches. The stored
     * referral code is not considered.
     */
    private int getSelectedCodePosition() {
        String selectedPromo = AppPreferences.getInstance().getPromoCode();
        List<PromoCode> list = AppPreferences.getInstance().getPromoCodes();

        if (list == null || list.isEmpty() || selectedPromo.isEmpty()) {
            return -1;
        }

        int count = list.size();

        for (int i = 0; i < count; i++) {
            PromoCode item = list.get(i);

            if (item.getCode() != null && item.getCode().equalsIgnoreCase(selectedPromo)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The emitted check results (one per code) are not used. The adapter is refilled from
     * AppPreferences, and input is unlocked only after the list and message are updated.
     */
    private void onCodesLoaded(List<Boolean> checkResults) throws Exception {
        refreshCodes();
        updateAvailableMsg();
        hideCheckProgress();
        referralEdit.refresh();
    }

    /**
     * On error the overlay is removed and input is unlocked, but the list and the message are not
     * refreshed.
     */
    private void onCodesLoadError(Throwable throwable) throws Exception {
        hideCheckProgress();

        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * The bounds check skips positions outside the stored list. The listener is still told that
     * the bonus changed even when nothing was applied.
     */
    private void onCodeSelected(int position) {
        if (position < AppPreferences.getInstance().getPromoCodes().size() && position >= 0) {
            applySelectedCode(position);
            sendCodeSelectedEvent();
        }

        if (listener != null) {
            listener.onBonusChanged();
        }
    }

    private void sendCodeSelectedEvent() {
        Bundle params = new Bundle();

        // The event is logged with an empty parameter bundle.
        Analytics.getInstance().logEvent("on_code_selected", params);
    }

    private void scrollToSelectedCode() {
        int selected = getSelectedCodePosition();

        if (selected > -1) {
            codesRecycler.scrollToPosition(selected);
        }
    }

    private void updateAvailableMsgMargin() {
        // The top margin is the screen height minus the header and bottom-menu heights, divided by
        // 2.5. For example, 1920 - 160 - 560 = 1200 gives a margin of 480 px; the cast truncates
        // any fraction.
        int w = ScreenUtils.getScreenHeight();

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) availableMsgView.getLayoutParams();

        if (params != null) {
            int headerHeight = (int) getResources().getDimension(R.dimen.header_view_height);
            int menuHeight = (int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height);
            int rest = w - headerHeight - menuHeight;

            params.topMargin = (int) (rest / 2.5);

            availableMsgView.setLayoutParams(params);
            availableMsgView.requestLayout();
        }
    }

    private void updateAvailableMsg() {
        List<PromoCode> promoCodes = AppPreferences.getInstance().getPromoCodes();

        if (promoCodes != null && !promoCodes.isEmpty()) {
            availableMsgView.setText(R.string.link_to_payment_option_promo_available_msg);
            availableMsgView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the message's space, so views laid out around it do
            // not shift.
            availableMsgView.setText(null);
            availableMsgView.setVisibility(INVISIBLE);
        }
    }

    private void updateTitle() {
        titleView.setText(R.string.link_to_payment_option_promo_title_plurals);

        // The title is hidden when the host context is PaymentOptionsActivity and shown everywhere
        // else.
        if (getContext() instanceof PaymentOptionsActivity) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
        }
    }

    private void refreshCodes() {
        List<PromoCode> promoCodes = AppPreferences.getInstance().getPromoCodes();

        // The adapter gets the stored list as it is, which may be null.
        adapter.setPromoCodes(promoCodes);
        adapter.notifyDataSetChanged();

        // isScrollable measures the list as it was last laid out, so the value reported here may
        // not yet reflect the data just set.
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onCodesScrollable(isScrollable());
        }
    }

    @Override
    public void onReferralCodeEdited() {
        refreshCodes();
        updateAvailableMsg();
    }

    @Override
    protected void onContentUpdate() {
         // loadCodes locks input and starts the checks first. refreshCodes then fills the list
         // with the unchecked codes so it is not empty in the meantime, and onCodesLoaded
         // refreshes it again when the checks finish.
         loadCodes();
         updateVisibility();
         updateAvailableMsg();
         refreshCodes();
         scrollToSelectedCode();
         updateTitle();
    }

    /**
     * True when the list's content is taller than the list view itself.
     */
    public boolean isScrollable() {
        return codesRecycler.computeVerticalScrollRange() > codesRecycler.getHeight();
    }

    @Override
    public void onDismiss() {
        if (listener != null) {
            listener.onBonusChanged();
        }
    }

    /**
     * Back is consumed only when a listener is set and this view is shown. In that case the
     * listener is sent onCodeRequested.
     */
    public boolean handleBackPressed() {
        if (listener != null) {
            if (isShown()) {
                listener.onCodeRequested();

                return true;
            }
        }

        return false;
    }

    /**
     * A "referral" code is stored as the referral code and clears the promo code. A "promo" code
     * is stored as the promo code and blanks the referral code. Any other type changes nothing
     * stored, but the list and the edit field are still refreshed. Positions out of range and
     * codes that are null or empty do nothing.
     */
    public void applySelectedCode(int position) {
        AppPreferences appPreferences = AppPreferences.getInstance();
        List<PromoCode> promocodeList = appPreferences.getPromoCodes();

        if (position < promocodeList.size() && position >= 0) {
            PromoCode code = promocodeList.get(position);

            if (code != null && !TextUtils.isEmpty(code.getCode())) {
                if (code.getType().equals("referral")) {

                    appPreferences.setReferralCode(code.getCode());
                    appPreferences.clearPromoCode();
                } else if (code.getType().equals("promo")) {

                    appPreferences.setPromoCode(code.getCode());
                    appPreferences.setReferralCode("");
                }

                adapter.notifyDataSetChanged();
                referralEdit.refresh();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposing the check here stops its callbacks from touching views after the view is
        // detached.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }

        super.onDetachedFromWindow();
    }

    public void updateVisibility() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        boolean promocodeEnabled = clientInfo != null && clientInfo.isPromoCodeEnabled();
        boolean referralEnabled = clientInfo != null && clientInfo.isReferralEnabled();
        boolean referralUsed = AppPreferences.getInstance().isReferralUsed();

        // && binds tighter than ||, so the field is shown when promo codes are enabled, or when
        // referrals are enabled and no referral has been used yet. Null client info makes both
        // flags false, which hides the field.
        if (promocodeEnabled || referralEnabled && !referralUsed) {
            referralEdit.refresh();
            referralEdit.setVisibility(VISIBLE);
        } else {
            referralEdit.setVisibility(GONE);
        }
    }

    public void setListener(ReferralCodeListener listener) {
        this.listener = listener;
    }

    public interface ReferralCodeListener {
        void onCodesScrollable(boolean scrollable);
        void onBonusChanged();
        void onCodeRequested();
    }
}
