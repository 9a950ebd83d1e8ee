package di;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import balance.BalanceItem;
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem;
import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;

/**
 * A row of the balance history list: a day header, an operation or a divider, each made from the
 * operation it belongs to.
 */
public class BalanceDetailItem extends BalanceItem {
    private final AccountHistoryItem item;
    private final BalanceDetailAdapter.ViewType viewType;
    private final Calendar date;

    public BalanceDetailItem(AccountHistoryItem item, BalanceDetailAdapter.ViewType viewType, Calendar date) {
        this.item = item;
        this.viewType = viewType;
        this.date = date;
    }

    /**
     * The text parsed with the pattern, or null when it is missing or does not match.
     */
    public static Calendar parseDate(String pattern, String text) {
        if (text == null) {
            return null;
        }
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(pattern, Locale.US).parse(text));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    public BalanceDetailAdapter.ViewType getViewType() {
        return viewType;
    }

    public Calendar getCreateTimeCalendar() {
        return date;
    }

    public AccountHistoryItem.OperationType getOperationType() {
        return item.getOperationType();
    }

    public AccountHistoryItem.OperationKind getOperationKind() {
        return item.getOperationKind();
    }

    public String getTitle() {
        return item.getTitle();
    }

    public Double getSum() {
        return item.getSum();
    }
}
