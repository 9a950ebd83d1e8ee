package touch;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Starts dragging a list row, as ItemTouchHelper.startDrag does.
 */
public interface DragStarter {

    void startDrag(RecyclerView.ViewHolder viewHolder);
}
