/*
 * Inflates a skeleton copy of the crew info layout and applies the placeholder color to it once,
 * in the constructor. The mark, number and estimate texts are always tinted. The driver photo,
 * crew image and the three name views are tinted when any of the driver photo, crew category or
 * driver name settings is on, and set to GONE when all three are off. updateView is empty, so a
 * settings change has no effect after construction.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import settings.AppSettings;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class CrewInfoViewPlaceholder extends BaseView {

    private TextView crewMarkView;
    private TextView crewNumberView;
    private TextView crewEstimateView;

    private ImageView driverPhotoView;
    private ImageView crewInfoImageView;

    private TextView driverName0View;
    private TextView driverName1View;
    private TextView driverName2View;

    public CrewInfoViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    /**
     * True only when all three settings are off; updatePlaceholders calls it twice, once for the
     * images and once for the names.
     */
    private boolean isPlaceholderAllowed() {
        boolean isDriverPhotoShow = AppSettings.getInstance().isDriverPhotoShown();
        boolean isCrewInfoImageShow = AppSettings.getInstance().isCrewCategoryShown();
        // Holds the value of isDriverNameShown, which is the third setting that must be off for
        // the method to return true.
        boolean isHideActions = AppSettings.getInstance().isDriverNameShown();

        return !isDriverPhotoShow && !isCrewInfoImageShow && !isHideActions;
    }

    /**
     * Views must be found before updatePlaceholders, because it tints or hides them.
     */
    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_selected_crew_info_view_placeholder, this, true);

        findViews();
        updatePlaceholders();
    }

    private void findViews() {
        crewMarkView = findViewById(R.id.crew_mark);
        crewNumberView = findViewById(R.id.crew_number);
        crewEstimateView = findViewById(R.id.crew_estimate);

        crewInfoImageView = findViewById(R.id.crew_info_image);
        driverPhotoView = findViewById(R.id.driver_photo);

        driverName0View = findViewById(R.id.driver_name_0);
        driverName1View = findViewById(R.id.driver_name_1);
        driverName2View = findViewById(R.id.driver_name_2);
    }

    private void updatePlaceholders() {
        // For example, with the driver photo on and the other two settings off,
        // isPlaceholderAllowed is false, so both images and all three names are tinted.
        if (!isPlaceholderAllowed()) {
            AnimationUtils.applyPlaceholderColor(getContext(), AnimationUtils.getImagePlaceholder(driverPhotoView), R.color.placeholder_color);
            AnimationUtils.applyPlaceholderColor(getContext(), AnimationUtils.getImagePlaceholder(crewInfoImageView), R.color.placeholder_color);
        } else {
            driverPhotoView.setVisibility(View.GONE);
            crewInfoImageView.setVisibility(View.GONE);
        }

        // These three text views are tinted whatever the settings are.
        AnimationUtils.applyPlaceholderColor(getContext(), AnimationUtils.getTextPlaceholder(crewMarkView), R.color.placeholder_color);
        AnimationUtils.applyPlaceholderColor(getContext(), AnimationUtils.getTextPlaceholder(crewNumberView), R.color.placeholder_color);
        AnimationUtils.applyPlaceholderColor(getContext(), AnimationUtils.getTextPlaceholder(crewEstimateView), R.color.placeholder_color);

        if (!isPlaceholderAllowed()) {
            AnimationUtils.applyPlaceholderColor(getContext(), AnimationUtils.getTextPlaceholder(driverName0View), R.color.placeholder_color);
            AnimationUtils.applyPlaceholderColor(getContext(), AnimationUtils.getTextPlaceholder(driverName1View), R.color.placeholder_color);
            AnimationUtils.applyPlaceholderColor(getContext(), AnimationUtils.getTextPlaceholder(driverName2View), R.color.placeholder_color);
        } else {
            driverName0View.setVisibility(View.GONE);
            driverName1View.setVisibility(View.GONE);
            driverName2View.setVisibility(View.GONE);
        }
    }

    @Override protected void updateView() { }
}
