/*
 * Builds a map screen view with a top bar, a finish button, a "my location" button and a pin, and
 * forwards each of their clicks to an optional MapChatListener; with no listener set, clicks do
 * nothing. The constructor inflates the layout, binds the child views and only then configures
 * each control, so bindViews must run before any setup step. The owner sets the work mode and then
 * calls updateView, which shows or hides the finish button and the pin. The display state is only
 * stored and returned for the owner.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import topbar.BarBackgroundType;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.OrderDisplayStates;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class MapChatView extends BaseView {

	public interface MapChatListener {
		void onBackRequested();

		void onFinishRequested();

		void onLocationRequested();
	}

	public enum WorkMode {
		CHAT, DRIVER_LOCATION
	}

	private OrderDisplayStates.OrderDisplayState displayState;

	private WorkMode workMode;

	@Nullable
	private MapChatListener listener;

	TopBarView topBar;

	private Button finishButton;

	private PinView pinView;

	private View locationButton;

	public MapChatView(Context context) {
		super(context);

		initView();
	}

	private void setupTopBar() {
		topBar.setShouldShowTitle(true);
		topBar.setTitle(getResources().getString(R.string.chat_msg_map_header));
		topBar.setBackButtonVisibility(true, false);
		topBar.setBackgroundType(BarBackgroundType.WHITE);
		topBar.setBackBackgroundType(BarBackgroundType.WHITE);
		topBar.setTitleLargeStyle();
		topBar.setCloseByTouching(true);
		// The back button goes through onTopBarBack, which forwards to the listener only when one
		// is set.
		topBar.setClickListener(v -> onTopBarBack(v));
		topBar.updateView();
	}

	private void initView() {
		// Attaching to this view makes it the parent of the inflated children, which is what lets
		// the findViewById calls in bindViews find them.
		LayoutInflater.from(getContext()).inflate(R.layout.layout_map_chat_view, this, true);

		bindViews();
		setupTopBar();
		setupFinishButton();
		setupLocationButton();
		setupPin();
	}

	private void setupFinishButton() {
		finishButton.setText(R.string.fragment_referral_code_checked_button);
		finishButton.setOnClickListener(v -> onFinishClick(v));
	}

	private void setupLocationButton() {
		locationButton.setOnClickListener(this::onLocationClick);
		Drawable buttonIcon = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);

		ImageView image = findViewById(R.id.current_location_button_image);
		image.setImageDrawable(buttonIcon);
	}

	private void setupPin() {
		pinView.setPoint(0);
		pinView.hideAddress(false);
	}

	private void bindViews() {
		topBar = findViewById(R.id.top_bar_view);
		finishButton = findViewById(R.id.geocoding_finish);
		locationButton = findViewById(R.id.current_location_button_clickable);
		pinView = findViewById(R.id.pre_screen_position_pin);
	}

	private void onTopBarBack(View view) {
		if (listener != null) {
			listener.onBackRequested();
		}
	}

	private void onFinishClick(View clicked) {
		if (listener != null) {
			listener.onFinishRequested();
		}
	}

	private void onLocationClick(View clicked) {
		if (listener != null) {
			listener.onLocationRequested();
		}
	}

	@Override
	public void updateView() {
		// A mode that was never set is treated like CHAT. setWorkMode alone changes nothing on
		// screen until updateView runs.
		if (workMode == null || workMode == WorkMode.CHAT) {
			finishButton.setVisibility(VISIBLE);
			pinView.setVisibility(VISIBLE);
		} else if (workMode == WorkMode.DRIVER_LOCATION) {
			finishButton.setVisibility(GONE);
			pinView.setVisibility(GONE);
		}
	}

	public void enableLocationButton(Location myLocation) {
		// The button is enabled only for a non-null location where neither coordinate is exactly
		// 0.0. For example, latitude 55.7 with longitude 0.0 leaves the button as it was. This
		// method never disables the button.
		if (myLocation != null && myLocation.getLongitude() != 0.0d && myLocation.getLatitude() != 0.0d) {
			locationButton.setClickable(true);
			locationButton.setFocusable(true);
		}
	}

	public OrderDisplayStates.OrderDisplayState getDisplayState() {
		return displayState;
	}

	public WorkMode getWorkMode() {
		return workMode;
	}

	/**
	 * Unlike enableLocationButton, this sets the button both ways and does not look at any
	 * location.
	 */
	public void setLocationButtonEnabled(final boolean locationButtonEnabled) {
		locationButton.setClickable(locationButtonEnabled);
		locationButton.setFocusable(locationButtonEnabled);
	}

	public void setDisplayState(final OrderDisplayStates.OrderDisplayState displayState) {
		this.displayState = displayState;
	}

	public void setFinishButtonEnabled(boolean enabled) {
		finishButton.setEnabled(enabled);
	}

	public void setListener(@NonNull final MapChatListener listener) {
		this.listener = listener;
	}

	public void setTopBarTitle(@StringRes final int stringRes) {
		// The top bar's updateView is called after the new title is set, the same order
		// setupTopBar uses.
		topBar.setTitle(getResources().getString(stringRes));
		topBar.updateView();
	}

	public void setWorkMode(final WorkMode workMode) {
		this.workMode = workMode;
	}
}
