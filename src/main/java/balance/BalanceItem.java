package balance;

import java.util.Calendar;

import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem;
import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;

/**
 * A row of the balance history list, as the list adapter shows it.
 */
public abstract class BalanceItem {

    /** HEADER, CONTENT or DIVIDER: which row layout the adapter uses. */
    public abstract BalanceDetailAdapter.ViewType getViewType();

    /** The operation's time; null when it is unknown. */
    public abstract Calendar getCreateTimeCalendar();

    public abstract AccountHistoryItem.OperationType getOperationType();

    public abstract AccountHistoryItem.OperationKind getOperationKind();

    public abstract String getTitle();

    public abstract Double getSum();
}
