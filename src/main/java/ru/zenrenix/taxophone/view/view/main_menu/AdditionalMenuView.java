package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * A slide-up panel that shows a detail view (the route, notes...); applyNotes keeps what was
 * entered in it.
 */
public class AdditionalMenuView extends BaseView {

    /**
     * Every event has an empty default, so a host handles only the ones it needs.
     */
    public interface AdditionalMenuListener {
        /** What was entered is to be kept. */
        default void onSaveClicked() {
        }

        /** The panel was closed with back. */
        default void onClosed() {
        }
    }

    private final FrameLayout content;
    private AdditionalMenuListener listener;

    public AdditionalMenuView(Context context) {
        super(context);
        // What was entered is kept by the bottom menu's button below the panel.
        content = new FrameLayout(context);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(AdditionalMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Shows this view in the panel in place of the one before.
     */
    public void setView(View view) {
        content.removeAllViews();
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            content.addView(view);
        }
    }

    /**
     * Keeps what was entered in the panel.
     */
    public void applyNotes() {
        hideKeyboard(this);
        if (listener != null) {
            listener.onSaveClicked();
        }
    }

    public boolean onBackPressed() {
        if (!isShown()) {
            return false;
        }
        if (listener != null) {
            listener.onClosed();
        }
        return true;
    }
}
