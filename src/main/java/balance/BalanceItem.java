package balance;

import java.util.Calendar;

import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem;

/**
 * A row of the balance history list, as the list adapter shows it.
 */
public abstract class BalanceItem {

    /** The operation's time; null when it is unknown. */
    public abstract Calendar getCreateTimeCalendar();

    public abstract AccountHistoryItem.OperationType getOperationType();

    public abstract AccountHistoryItem.OperationKind getOperationKind();

    public abstract String getTitle();

    public abstract Double getSum();
}
