package cancel;

import java.util.ArrayList;
import java.util.List;

/**
 * The cancel reasons last received from the server for the current order.
 */
public class CancelReasonRepository {

    private static CancelReasonRepository instance;

    private List<CancelReason> cancelReasons = new ArrayList<>();

    public static CancelReasonRepository getInstance() {
        if (instance == null) {
            instance = new CancelReasonRepository();
        }
        return instance;
    }

    /**
     * Called by whoever requested the reasons, before it reports success.
     */
    public void setCancelReasons(List<CancelReason> cancelReasons) {
        this.cancelReasons = cancelReasons != null ? cancelReasons : new ArrayList<>();
    }

    public List<CancelReason> getCancelReasons() {
        return cancelReasons;
    }

    public void clear() {
        cancelReasons = new ArrayList<>();
    }
}
