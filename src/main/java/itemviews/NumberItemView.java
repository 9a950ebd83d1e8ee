package itemviews;

import android.content.Context;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * A row of the requirements list for a number option: its name, the value and buttons stepping it.
 * The list's adapter looks the parts up and binds them.
 */
public class NumberItemView extends BaseView {

    public NumberItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_requirement_number_item, this, true);
    }
}
