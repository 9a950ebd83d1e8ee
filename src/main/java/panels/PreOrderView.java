/*
 * Stacks the pre-order time picker above a notes box that stays hidden until openNotes is called.
 * The view registers itself as the time picker's listener and passes each change on to its own
 * listener, when one is set. Back is consumed only while the notes are visible and the notes view
 * handles the press itself. In that case the notes are hidden again.
 */
package panels;

import android.content.Context;
import android.widget.LinearLayout;

import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuCommentView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

/**
 * The pre-order panel: the time the car is wanted and, below it, notes for the driver.
 */
public class PreOrderView extends BaseView implements MenuSelectPreOrderView.PreOrderListener {

    public interface PreOrderListener {
        void onPreOrderChanged();
    }

    private final MenuSelectPreOrderView timeView;
    private final MenuCommentView notesView;
    private PreOrderListener listener;

    public PreOrderView(Context context) {
        super(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        timeView = new MenuSelectPreOrderView(context);
        timeView.setListener(this);
        notesView = new MenuCommentView(context);
        // Only openNotes shows the notes box, and only onBackPressed hides it again.
        notesView.setVisibility(GONE);
        column.addView(timeView);
        column.addView(notesView);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(PreOrderListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the notes and starts typing in them.
     */
    public void openNotes() {
        notesView.setVisibility(VISIBLE);
        notesView.refresh();
        notesView.startEditing();
    }

    /**
     * Back while the notes are typed in closes them.
     */
    public boolean onBackPressed() {
        // Visibility is checked first, so a hidden notes view is never asked to handle back.
        if (notesView.getVisibility() == VISIBLE && notesView.onBackPressed()) {
            notesView.setVisibility(GONE);
            return true;
        }
        return false;
    }

    @Override
    public void onPreOrderChanged() {
        // With no listener set, a time change is dropped here.
        if (listener != null) {
            listener.onPreOrderChanged();
        }
    }
}
