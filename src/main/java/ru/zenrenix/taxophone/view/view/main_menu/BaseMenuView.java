package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;

import app.clientinfo.ClientInfoRepository;
import app.payments.PaymentManager;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Base of the bottom menu panels that show how the order is paid. Refreshing a panel re-reads its
 * state ({@link #updateState()}, by default {@link #refreshState()}); the account checks look at
 * the client chosen for the order.
 */
public abstract class BaseMenuView extends BaseView {

    public BaseMenuView(Context context) {
        super(context);
    }

    @Override
    public void refreshContent() {
        updateState();
    }

    @Override
    public void updateState() {
        refreshState();
    }

    protected void refreshState() {
    }

    /**
     * Whether the panel is on screen, so a refresh has something to show.
     */
    protected boolean canRefresh() {
        return isViewReady() && isShown();
    }

    /** The order is paid from a company account. */
    protected boolean isBusinessAccount() {
        ClientInfo client = getClient();
        return client != null && client.isEntity();
    }

    /** The order is paid from the client's own account. */
    protected boolean isIndividualAccount() {
        ClientInfo client = getClient();
        return client != null && !client.isEntity();
    }

    /** The client pays from the account of a family owner. */
    protected boolean isFamilyAccount() {
        ClientInfo client = getClient();
        return client != null && client.isFamily();
    }

    /** The client owns a family with members. */
    protected boolean hasFamilyGroup() {
        ClientInfo client = getClient();
        return client != null && client.hasFamily();
    }

    /** A family card is linked to the client. */
    protected boolean isFamilyCardEnabled() {
        ClientInfo client = getClient();
        return client != null && client.hasCardLink();
    }

    protected boolean hasGpayFeature() {
        return PaymentManager.getInstance().hasGpayFeature();
    }

    protected boolean hasCashFeature() {
        return PaymentManager.getInstance().hasCashFeature();
    }

    /** Paying from an account is allowed. */
    protected boolean hasCashlessAccountFeature() {
        return PaymentManager.getInstance().isCashlessAllowed();
    }

    private static ClientInfo getClient() {
        return ClientInfoRepository.getInstance().getCurrentClient();
    }
}
