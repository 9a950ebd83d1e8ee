/*
 * Shows address suggestions in a RecyclerView, with each row an AddressView in list mode filled
 * from a ListItem. Rows fade in the first time their position is bound after a data change.
 * lastAnimatedPosition records the highest position already animated, and setAddresses resets it
 * to -1. Detaching a row cancels any running fade and restores full opacity, so a recycled view is
 * not left partly transparent.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;

import java.util.ArrayList;

import addresses.AddressDisplayType;
import addresslist.ListItem;
import ru.zenrenix.taxophone.view.view.main_menu.AddressView;

public class AddressSuggestionAdapter extends BaseRecyclerAdapter<AddressSuggestionAdapter.AddressViewHolder> {

    private ArrayList<ListItem> addresses = new ArrayList<>();

    /**
     * Highest position that has already faded in. The value -1 means none has, so position 0 still
     * qualifies.
     */
    private int lastAnimatedPosition = -1;

    private void animateItem(View viewToAnimate, int position) {
        // Only positions beyond the highest already animated fade in, so rows scrolled back into
        // view appear at once. For example, after binding 0 to 5, rebinding 3 does nothing, while
        // binding 6 fades it and raises the mark to 6.
        if (position > lastAnimatedPosition) {
            viewToAnimate.setAlpha(0);
            viewToAnimate.animate()
                    .alpha(1)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(350)
                    .start();

            lastAnimatedPosition = position;
        }
    }

    /**
     * Returns the list the adapter reads from, so changes made through it show only after a notify
     * call.
     */
    public ArrayList<ListItem> getAddresses() {
        return addresses;
    }

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AddressView view = new AddressView(parent.getContext());
        view.setDisplayType(AddressView.DisplayType.LIST);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new AddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AddressViewHolder viewHolder, int position) {
        // The row is set to list mode once in onCreateViewHolder, while the suggested address and
        // its display type are set again on every bind.
        viewHolder.bind(addresses.get(position), position);
        animateItem(viewHolder.addressView, position);
    }

    @Override
    public void onViewDetachedFromWindow(AddressViewHolder holder) {
        // Resets before handing back to the base class, so an interrupted fade does not leave the
        // reused view at partial alpha.
        holder.resetView();
        super.onViewDetachedFromWindow(holder);
    }

    public void setAddresses(ArrayList<ListItem> addresses) {
        this.addresses = addresses;
        // Resets the mark so the new list animates again from its first row.
        lastAnimatedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // setAddresses may be given null, and the count then falls back to zero.
        return addresses != null ? addresses.size() : 0;
    }

    public class AddressViewHolder extends RecyclerView.ViewHolder {

        private final AddressView addressView;

        public AddressViewHolder(View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder only creates AddressView instances.
            addressView = (AddressView) itemView;
        }

        public void bind(ListItem address, int position) {
            addressView.setSuggestedDisplayingAddress(address);
            addressView.setDisplayingType(AddressDisplayType.SUGGESTED);

            setupItemView(addressView, position);
        }

        void resetView() {
            addressView.clearAnimation();
            addressView.setAlpha(1);
        }
    }
}
