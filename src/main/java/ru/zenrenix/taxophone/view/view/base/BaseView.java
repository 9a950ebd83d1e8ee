package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Base of the app's compound views. Setters of a subclass store state; {@link #refresh()} puts it
 * on screen. The view is initialized once it is first attached to a window and ready after its
 * first layout pass, when {@link #onViewReady()} runs once and by default refreshes the display;
 * attached again later, it refreshes the display once more.
 */
public abstract class BaseView extends FrameLayout {

    private boolean initialized;
    private boolean viewReady;

    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        initialized = true;
        if (!viewReady) {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!viewReady) {
                        viewReady = true;
                        onViewReady();
                    }
                }
            });
        } else {
            // A view put back on screen shows the state it missed while it was off the window.
            post(this::refreshDisplay);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isViewReady() {
        return viewReady;
    }

    /**
     * Runs once, after the first layout pass.
     */
    public void onViewReady() {
        refreshDisplay();
    }

    public void refreshDisplay() {
        updateContent();
    }

    /**
     * Re-reads the state the view shows and updates the view.
     */
    public void refresh() {
        updateView();
    }

    /**
     * Puts the stored state on screen. By default runs the content hooks.
     */
    protected void updateView() {
        refreshContent();
        onContentUpdate();
    }

    protected void refreshContent() {
    }

    protected void onContentUpdate() {
    }

    /*
     * Other names subclasses give the same step; called on a view that does not override them,
     * they refresh it.
     */

    public void updateViews() {
        refresh();
    }

    public void updateContent() {
        refresh();
    }

    public void bind() {
        refresh();
    }

    public void refreshView() {
        refresh();
    }

    public void updateState() {
        refresh();
    }

    /**
     * Lets the view drop adapters, subscriptions and other resources it holds.
     */
    public void release() {
        onReleaseResources();
    }

    protected void onReleaseResources() {
    }

    /**
     * Marks the child that scrolls this view's content, so an enclosing sliding panel passes the
     * drags it gets on to that child through nested scrolling.
     */
    protected void setScrollableView(View view) {
        ViewCompat.setNestedScrollingEnabled(view, true);
    }

    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the soft keyboard; the caller then moves the focus to the field to type in.
     */
    protected void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(this);
        if (insets != null && insets.isVisible(WindowInsetsCompat.Type.ime())) {
            return;
        }
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
