package itemviews;

import android.content.Context;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * A row of the requirements list for a yes/no option: its name and a check box. The list's adapter
 * looks the parts up and binds them.
 */
public class BoolItemView extends BaseView {

    public BoolItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_requirement_bool_item, this, true);
    }
}
