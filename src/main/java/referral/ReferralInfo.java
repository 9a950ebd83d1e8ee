package referral;

import android.text.TextUtils;

/**
 * A referral code the client arrived with. It stays pending until the first finished order has
 * been reported with it.
 */
public class ReferralInfo {
    private String code;
    private boolean pending;

    /**
     * A code the client just arrived with; pending until reported.
     */
    public ReferralInfo(String code) {
        this.code = code;
        this.pending = true;
    }

    public String getCode() {
        return code;
    }

    public boolean hasCode() {
        return !TextUtils.isEmpty(code);
    }

    /**
     * A code of letters, digits, "-" and "_" only.
     */
    public boolean isValid() {
        return hasCode() && code.matches("[A-Za-z0-9_-]+");
    }

    public boolean isPending() {
        return pending;
    }
}
