package panels;

import android.content.Context;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuCommentView;

/**
 * The comment panel of the order: the comment for the driver, with the menu's page indicator
 * hidden while it is typed in.
 */
public class CommentOrderView extends BaseView {

    private final MenuCommentView commentView;
    private TabLayout indicator;

    public CommentOrderView(Context context) {
        super(context);
        commentView = new MenuCommentView(context);
        addView(commentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(MenuCommentView.CommentListener listener) {
        commentView.setListener(listener);
    }

    public void setIndicator(TabLayout indicator) {
        this.indicator = indicator;
    }

    @Override
    protected void updateView() {
        commentView.refresh();
    }

    /**
     * Starts typing the comment.
     */
    public void openDetails() {
        if (indicator != null) {
            indicator.setVisibility(GONE);
        }
        commentView.startEditing();
    }

    /**
     * Stops typing; what was typed stays in the order.
     */
    public void dismiss() {
        hideKeyboard(commentView);
        commentView.clearFocus();
        if (indicator != null) {
            indicator.setVisibility(VISIBLE);
        }
    }

    public boolean onBackPressed() {
        if (commentView.onBackPressed()) {
            dismiss();
            return true;
        }
        return false;
    }
}
