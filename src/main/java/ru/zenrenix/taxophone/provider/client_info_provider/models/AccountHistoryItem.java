package ru.zenrenix.taxophone.provider.client_info_provider.models;

/**
 * One operation on a client's account: money or bonuses in (RECEIPT) or out (EXPENSE), what it
 * was for, when and how much. createTime is the server's time as "yyyyMMddHHmmss". Operations are
 * the same when their ids are, so pages that overlap can be merged.
 */
public class AccountHistoryItem {

    /**
     * The account the history is asked for.
     */
    public enum AccountKind {
        CASHLESS, BONUS
    }

    public enum OperationType {
        RECEIPT, EXPENSE
    }

    public enum OperationKind {
        ORDER_PAYMENT, ORDER_EXTRA_OPERATIONS, CANCEL_ORDER_PENALTY, REPLENISH_BALANCE, PROMO_CODE,
        REFERRAL, REFERRER
    }

    private long id;
    private OperationType operationType;
    private OperationKind operationKind;
    private String title;
    private Double sum;
    private String createTime;

    public OperationType getOperationType() {
        return operationType;
    }

    public OperationKind getOperationKind() {
        return operationKind;
    }

    public String getTitle() {
        return title;
    }

    public Double getSum() {
        return sum;
    }

    public String getCreateTime() {
        return createTime;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AccountHistoryItem && ((AccountHistoryItem) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
