/*
 * Binds a list of ClientInfo entries to RecyclerView rows of two kinds. getItemViewType turns the
 * special ids -100 and -200 into view types 1 and 2 and every other entry into 0.
 * onCreateViewHolder inflates the add-account layout for types 1 and 2 and the client layout for
 * type 0, and passes that type into the holder. The holder's bind then takes one of two paths.
 * Client rows show a name and a type label, and are highlighted when they equal the current client
 * from ClientInfoRepository. Special rows get a tinted icon and fixed titles.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import app.clientinfo.ClientInfoRepository;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class ClientTypeAdapter extends BaseRecyclerAdapter<ClientTypeAdapter.ClientTypeViewHolder> {

    /**
     * Rows in display order. The field is null until setClientTypes is called; while it is null,
     * getItemCount returns 0 and getItemViewType falls back to 0.
     */
    private List<ClientInfo> clientTypes;

    @Override
    public void onBindViewHolder(ClientTypeViewHolder holder, int i) {
        // Marks the holder as not recyclable, so RecyclerView keeps it out of the recycled pool
        // and does not hand its views to another row.
        holder.setIsRecyclable(false);
        holder.bind(i);
    }

    @Override
    public ClientTypeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = null;
        // Types 1 and 2 share the add-account layout, and every other type gets the client layout.
        // The type is stored in the holder so that bind picks the path matching the inflated
        // views.
        if (i == 1 || i == 2)
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_client_type_add_acc_view, viewGroup, false);
        else
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_client_type_view, viewGroup, false);

        return new ClientTypeViewHolder(v, i);
    }

    public void setClientTypes(List<ClientInfo> clientTypes) {
        // A null list is stored as an empty one, so getItemCount returns 0. No change notification
        // is sent here.
        if (clientTypes == null) {
            clientTypes = new ArrayList<>();
        }
        this.clientTypes = clientTypes;
    }

    @Override
    public int getItemCount() {
        return clientTypes != null ? clientTypes.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: an entry with id -200 yields 2, which inflates the add-account layout and draws
        // the pin icon. A null list or a null entry yields 0.
        if (clientTypes != null) {
            ClientInfo clientInfo = clientTypes.get(position);
            if (clientInfo != null) {
                // Special entries: -100 adds a family account, -200 links an account
                switch (clientInfo.getId()) {
                    case -100:
                        return 1;
                    case -200:
                        return 2;
                    default:
                        return 0;
                }
            }
        }
        return 0;
    }

    public class ClientTypeViewHolder extends RecyclerView.ViewHolder {

        /**
         * All six views are looked up in whichever layout was inflated. findViewById returns null
         * for ids absent from that layout, so either the client fields or the add-account fields
         * may be null, depending on viewType.
         */
        private final ViewGroup rootView;
        private final TextView nameView;
        private final TextView descView;

        private final ImageView iconView;
        private final TextView titleView;
        private final TextView subtitleView;

        private final int viewType;

        public ClientTypeViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            rootView = itemView.findViewById(R.id.root_view);
            nameView = itemView.findViewById(R.id.client_type_name);
            descView = itemView.findViewById(R.id.client_type_desc);

            iconView = itemView.findViewById(R.id.fake_account_img);
            titleView = itemView.findViewById(R.id.fake_account_title);
            subtitleView = itemView.findViewById(R.id.fake_account_desc);
        }

        private void bindClientInfo(ClientInfo item) {
            nameView.setText(item.getName());
            int descId = 0;
            // getType() must not return null, because a switch on a null enum throws
            // NullPointerException. ENTITY gets the entity label. Every other type gets the family
            // message when isFamily() is true and the individual label otherwise.
            switch (item.getType()) {
                case ENTITY:
                    descId = R.string.activity_balance_item_client_type_entity;
                    break;
                default:
                    descId = item.isFamily() || item.isFamily() ? R.string.nav_item_favorites_family_msg : R.string.activity_balance_item_client_type_individual;
                    break;
            }
            descView.setText(descId);
        }

        private void bindSelection(ClientInfo item, ClientInfo currentClient) {
            Context context = TaxophoneApplication.instance();
            int color = 0;
            // With no current client, the background and both text colors are left as they were.
            if (currentClient != null) {
                // A matching row gets the selected background and accent text. Other rows get the
                // unselected background and the toolbar action color. Both text views always take
                // the same color.
                if (currentClient.equals(item)) {
                    rootView.setBackgroundResource(R.drawable.rounded_corners_background_account);
                    color = R.color.accent;
                } else {
                    rootView.setBackgroundResource(R.drawable.rounded_corners_background_account_unselected);
                    color = R.color.auth_view_toolbar_action_color;
                }
                nameView.setTextColor(ContextCompat.getColor(context, color));
                descView.setTextColor(ContextCompat.getColor(context, color));
            }
        }

        private void bindAddAccountIcon() {
            switch (viewType) {
                case 1:
                    // The icon view may be absent from the inflated layout; in that case the
                    // method returns without drawing anything.
                    if (iconView == null)
                        return;
                    iconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_add_family, R.color.auth_view_toolbar_action_color));
                    break;
                case 2:
                    if (iconView == null)
                        return;
                    iconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_pre_screen_position_pin_edit_default, R.color.auth_view_toolbar_action_color));
                    break;
                default:
                    break;
            }
        }

        private void bindAddAccountTitle() {
            switch (viewType) {
                case 1:
                    titleView.setText(R.string.favorite_addr_activity_new_addr_add);
                    break;
                case 2:
                    titleView.setText(R.string.sp_trans_incorrect_time_hint_btn_msg);
                    break;
                default:
                    break;
            }
            // The subtitle is set for every view type, but bind only calls this method for types 1
            // and 2.
            subtitleView.setText(R.string.nav_item_favorites_family_msg);
        }

        void bind(int position) {
            // A null list or an out-of-range position leaves the row untouched, and so does a null
            // entry further down.
            if (clientTypes == null || position < 0 || position >= clientTypes.size()) {
                return;
            }
            ClientInfo item = clientTypes.get(position);

            ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();

            if (item != null) {
                // viewType was fixed when the holder was created. Type 0 rows get name,
                // description and selection styling, while the special rows get only the icon and
                // titles.
                if (viewType == 0) {
                    bindClientInfo(item);
                    bindSelection(item, currentClient);
                    setupItemView(rootView, position);
                } else {
                    bindAddAccountIcon();
                    bindAddAccountTitle();
                    setupItemView(rootView, position);
                }
            }
        }
    }
}
