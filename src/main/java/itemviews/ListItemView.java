package itemviews;

import android.content.Context;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * A row of the requirements list for an option picked from a list or a date: its name, the value
 * and an arrow. The list's adapter looks the parts up and binds them.
 */
public class ListItemView extends BaseView {

    public ListItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_requirement_list_item, this, true);
    }
}
