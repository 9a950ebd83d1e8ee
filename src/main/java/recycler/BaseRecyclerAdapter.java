package recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Base of the app's list adapters: rows report clicks by position to one item click listener.
 * Subclasses call setupItemView from their holders' bind methods, once the row's state is set: a
 * row that is a BaseView then shows it.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Receives the adapter position of a tapped row.
     */
    public interface CrewClickListener {
        void onItemClick(int position);
    }

    /**
     * Receives the adapter position of a row picked for multiple selection.
     */
    public interface SelectionListener {
        void onItemSelected(int position);
    }

    private CrewClickListener itemClickListener;

    public void setOnItemClickListener(CrewClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Makes the row view report the position it was bound at. A row bound again gets the new
     * position, since the click listener is replaced.
     */
    protected void setupItemView(View view, int position) {
        if (view instanceof BaseView) {
            ((BaseView) view).updateContent();
        }
        view.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        });
    }
}
