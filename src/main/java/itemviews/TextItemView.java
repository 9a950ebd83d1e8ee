package itemviews;

import android.content.Context;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * A row of the requirements list for a text option: its name and a field to type in. The list's
 * adapter looks the parts up and binds them.
 */
public class TextItemView extends BaseView {

    public TextItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_requirement_text_item, this, true);
    }
}
