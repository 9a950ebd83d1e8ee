package panels;

import android.content.Context;

import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypeSelectView;

/**
 * The panel of the main screen with the crew types to choose from.
 */
public class CrewTypesPanelView extends BaseView {

    public CrewTypesPanelView(Context context) {
        super(context);
        addView(new CrewTypeSelectView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
