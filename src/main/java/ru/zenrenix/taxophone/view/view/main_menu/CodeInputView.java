package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;

import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The panel for entering a promo or referral code in the main menu.
 */
public class CodeInputView extends BaseView {

    private final ReferralCodeView codeView;

    public CodeInputView(Context context) {
        super(context);
        codeView = new ReferralCodeView(context);
        addView(codeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Back is handed to the code view, which may take it.
     */
    public boolean onBackPressed() {
        return codeView.handleBackPressed();
    }
}
