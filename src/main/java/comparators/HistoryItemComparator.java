package comparators;

import java.util.Comparator;

import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem;

/**
 * Newest account operations first. Creation times are server texts ("yyyyMMddHHmmss"), which
 * sort like the times; items without one go last.
 */
public class HistoryItemComparator implements Comparator<AccountHistoryItem> {

    @Override
    public int compare(AccountHistoryItem first, AccountHistoryItem second) {
        String firstTime = first.getCreateTime();
        String secondTime = second.getCreateTime();
        if (firstTime == null || secondTime == null) {
            return firstTime == null ? (secondTime == null ? 0 : 1) : -1;
        }
        return secondTime.compareTo(firstTime);
    }
}
