/*
 * Shows up to three round buttons (cancel, confirm and auto search) for crew selection, and turns
 * their clicks into OrderManager, AppSettings and analytics updates plus SelectCrewButtonsListener
 * calls. Construction inflates the layout, finds the views, sets the icons and attaches the
 * confirm and auto-search clicks. updateView sets the lower-cased labels, the cancel click and the
 * guideline positions. Each click handler is attached only when there is no current order or the
 * order allows interaction, checked at the moment of setup. Confirm starts hidden; refreshDisplay
 * fades it according to the selected crew, and setConfirmVisible sets it directly, and both
 * recompute the guidelines, which move inward when exactly two buttons are visible.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.transition.TransitionManager;
import androidx.transition.ChangeBounds;

import analytics.Analytics;

import crews.Crew;

import dialogs.DialogBuilder;

import logging.ErrorLogger;

import app.order.OrderManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import ru.zenrenix.taxophone.view.activities.base.DialogHostActivity;
import ru.zenrenix.taxophone.view.view.base.ConstrainedTextView;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import settings.AppSettings;

public class SelectCrewButtonsView extends BaseView {

	@Nullable
	private ConstraintLayout root;

	@Nullable
	private ConstraintLayout cancelButton;

	@Nullable
	private ConstraintLayout confirmButton;

	@Nullable
	private ConstraintLayout autoSearchButton;

	@Nullable
	private Guideline startGuideline;

	@Nullable
	private Guideline endGuideline;

	public interface SelectCrewButtonsListener {
		void onConfirmCrew();

		void onCallAccepted();

		void onCancelCrew();

		void requestCancelWithCallbacks(
			final OrderControlView.Dismissible onSuccess,
			final OrderControlView.ErrorCallback errorCallback
		);
	}

	private SelectCrewButtonsListener listener;

	public SelectCrewButtonsView(Context context) {
		super(context);

		setupViews();
	}

	public void refreshDisplay() {
		Crew crew = OrderManager.getInstance().getSelectedCrew();

		// The confirm button fades in when a crew is selected and goes GONE otherwise.
		// updateGuidelines is handed to ViewAnimations as the callback so the guidelines can
		// follow the new visible count.
		ViewAnimations.fadeVisibilityGone(confirmButton, crew != null, this::updateGuidelines);
	}

	private void setupAutoSearchClick() {
		View autoSearchClickableArea = autoSearchButton.findViewById(R.id.order_button_clickable_back);

		// canInteract is checked only here, during construction. A click handler attached now
		// stays attached even if the order later disallows interaction.
		if (autoSearchClickableArea != null && canInteract()) {
			autoSearchClickableArea.setOnClickListener(this::onAutoSearchClick);
		}
	}

	private void setupViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_activity_buttons_view, this, true);

		// findViews must come first, because every later step dereferences the fields it fills.
		findViews();
		loadButtonIcons();
		setupConfirmClick();
		setupAutoSearchClick();
	}

	private void setupConfirmClick() {
		View confirmClickableArea = confirmButton.findViewById(R.id.order_button_clickable_back);

		if (confirmClickableArea != null && canInteract()) {
			confirmClickableArea.setOnClickListener(this::onConfirmClick);
		}
	}

	private void loadButtonIcons() {
		if (autoSearchButton != null) {
			ImageView autoSearchImage = autoSearchButton.findViewById(R.id.order_button_image);

			if (autoSearchImage != null) {
				autoSearchImage.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_auto_search));
			}
		}

		if (cancelButton != null) {
			ImageView cancelImage = cancelButton.findViewById(R.id.order_button_image);

			if (cancelImage != null) {
				cancelImage.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_order_cancel));
				enlargePadding(cancelImage);
			}
		}

		if (confirmButton != null) {
			ImageView confirmImage = confirmButton.findViewById(R.id.order_button_image);

			if (confirmImage != null) {
				confirmImage.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_confirm));
			}
		}
	}

	private void findViews() {
		root = findViewById(R.id.root);
		cancelButton = findViewById(R.id.cancel_order_button);
		confirmButton = findViewById(R.id.confirm_button);
		// Confirm starts GONE and fully transparent. setConfirmVisible resets the alpha to 1 when
		// it shows the button.
		confirmButton.setVisibility(GONE);
		confirmButton.setAlpha(0.0f);
		autoSearchButton = findViewById(R.id.auto_search_button);
		startGuideline = findViewById(R.id.guideline_0);
		endGuideline = findViewById(R.id.guideline_1);
	}

	private boolean canInteract() {
		Order order = OrderManager.getInstance().getCurrentOrder();

		// Having no current order counts as interactive.
		return order == null || order.isInteractionAllowed();
	}

	/**
	 * Counts the visible buttons among the three. One visible button and three visible buttons
	 * both give false.
	 */
	private boolean hasTwoVisibleButtons() {
		int visibleButtonsCount = 0;

		if (confirmButton.getVisibility() == VISIBLE) {
			visibleButtonsCount++;
		}

		if (autoSearchButton.getVisibility() == VISIBLE) {
			visibleButtonsCount++;
		}

		if (cancelButton.getVisibility() == VISIBLE) {
			visibleButtonsCount++;
		}

		return visibleButtonsCount == 2;
	}

	/**
	 * With two visible buttons, the guidelines sit at 0.12 and 0.88, a span of 76% of the width.
	 * Otherwise they sit at 0.07 and 0.93, a span of 86%.
	 */
	private float getEndGuidelinePercent() {
		if (hasTwoVisibleButtons()) {
			return 0.88f;
		} else {
			return 0.93f;
		}
	}

	private float getStartGuidelinePercent() {
		if (hasTwoVisibleButtons()) {
			return 0.12f;
		} else {
			return 0.07f;
		}
	}

	private void onAutoSearchClick(final View view) {
		// Auto search does no work of its own beyond dismissCrewSelection, which also logs its
		// analytics.
		dismissCrewSelection();
	}

	private void onCallAccepted() {
		listener.onCallAccepted();
	}

	private void showUnableToCancelDialog() {
		DialogBuilder dialog = new DialogBuilder();

		dialog.setTitle(getContext().getString(R.string.dialog_about_unable_to_cancel_order_title));
		dialog.setMessage(getContext().getString(R.string.dialog_about_unable_to_cancel_order_msg));
		dialog.setButtonText(getContext().getString(R.string.app_ok));
		DialogHostActivity dialogHost = (DialogHostActivity) getContext();
		dialog.show(dialogHost.getSupportFragmentManager(), null, dialogHost);
	}

	/**
	 * Used as the error callback of the cancel request that onCancelClick starts. The dialog is
	 * shown first, then the error is logged.
	 */
	private void onConfirmError(Throwable e) {
		showUnableToCancelDialog();

		ErrorLogger.getInstance().logError(e);
	}

	private void onConfirmClick(final View clicked) {
		// With a listener set, crew selection is finished in OrderManager and the confirmation is
		// stored before the listener is told. The analytics source and event are logged even
		// without a listener.
		if (listener != null) {
			OrderManager.getInstance().finishCrewSelection();
			AppSettings.getInstance().setCrewConfirmed(true);
			listener.onConfirmCrew();
		}

		Analytics.getInstance().setCrewConfirmSource("by_call_button");

		trackCrewConfirm();
	}

	private void onCancelClick(final View v) {
		if (listener != null) {
			// On success the request goes through onCallAccepted to listener.onCallAccepted. On
			// failure it goes to onConfirmError.
			listener.requestCancelWithCallbacks(
				() -> onCallAccepted(),
				e -> onConfirmError(e)
			);
		}
	}

	private void trackCrewConfirm() {
		Bundle bundle = new Bundle();

		Analytics.getInstance().logEvent("on_crew_confirm", bundle);
	}

	private void trackAutoSearch() {
		Bundle bundle = new Bundle();

		Analytics.getInstance().logEvent("on_auto_search", bundle);
	}

	private void setButtonEnabled(
		final ConstraintLayout buttonView,
		final boolean enabled
	) {
		// Only visible buttons change, and a GONE button is left as it is. A disabled button gets
		// alpha 0.4, loses its clickable state on both layers, switches from the selector to the
		// plain round shape, and shows its text in the primary text colour.
		if (buttonView.getVisibility() == VISIBLE) {
			buttonView.setAlpha(enabled ? 1.0f : 0.4f);
			buttonView.setEnabled(enabled);
			buttonView.setClickable(enabled);

			View backView = buttonView.findViewById(R.id.order_button_clickable_back);

			if (backView != null) {
				backView.setEnabled(enabled);
				backView.setClickable(enabled);
				backView.setBackgroundResource(enabled ? R.drawable.selector_round_button : R.drawable.shape_round_button);
			}

			ConstrainedTextView textView = buttonView.findViewById(R.id.button_text);

			if (textView != null) {
				if (enabled) {
					textView.setTextColor(AppCompatResources.getColorStateList(getContext(), R.color.order_state_buttons));
				} else {
					textView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
				}
			}
		}
	}

	private void setupCancelClick() {
		View cancelClickableArea = cancelButton.findViewById(R.id.order_button_clickable_back);

		if (cancelClickableArea != null && canInteract()) {
			cancelClickableArea.setOnClickListener(this::onCancelClick);
		}
	}

	private void setupAutoSearchText() {
		if (autoSearchButton != null) {
			ConstrainedTextView textView = autoSearchButton.findViewById(R.id.button_text);

			if (textView != null) {
				// The no-argument toLowerCase uses the default locale, and the same holds for the
				// other two labels.
				textView.setLimitedText(getResources().getString(R.string.select_crew_view_auto_search_button).toLowerCase());
			}
		}
	}

	private void enlargePadding(final ImageView imageView) {
		// The cancel icon is the only caller, once during construction. For example, a padding of
		// 8 px becomes (int)(8 × 1.25) = 10, and 10 becomes 12, because 12.5 is truncated.
		final double sizeScale = 1.25;

		imageView.setPadding(
			(int) (imageView.getPaddingLeft() * sizeScale),
			(int) (imageView.getPaddingTop() * sizeScale),
			(int) (imageView.getPaddingRight() * sizeScale),
			(int) (imageView.getPaddingBottom() * sizeScale)
		);
		imageView.requestLayout();
	}

	private void setupCancelText() {
		if (cancelButton != null) {
			ConstrainedTextView textView = cancelButton.findViewById(R.id.button_text);

			if (textView != null) {
				textView.setLimitedText(getResources().getString(R.string.tariff_increased_dialog_cancel_btn).toLowerCase());
			}
		}
	}

	private void setupConfirmText() {
		if (confirmButton != null) {
			ConstrainedTextView textView = confirmButton.findViewById(R.id.button_text);

			if (textView != null) {
				textView.setLimitedText(getResources().getString(R.string.bottom_view_confirm_bnt_txt).toLowerCase());
			}
		}
	}

	@Override
	public void updateView() {
		setupConfirmText();
		setupAutoSearchText();
		setupCancelText();
		// The cancel click is attached here rather than at construction, so canInteract is checked
		// again on each updateView. Setting the click listener again replaces the earlier one.
		setupCancelClick();
		updateGuidelines();
	}

	private void updateGuidelines() {
		// The guideline moves that follow are animated with ChangeBounds over 500 ms. Layout
		// params are reassigned only when a percent actually changes.
		TransitionManager.beginDelayedTransition(root, new ChangeBounds().setDuration(500L));

		ConstraintLayout.LayoutParams startLayoutParams = (ConstraintLayout.LayoutParams) startGuideline.getLayoutParams();

		float startPercent = getStartGuidelinePercent();

		// Exact float comparison works here because both sides only ever hold the same constant
		// values.
		if (startLayoutParams.guidePercent != startPercent) {
			startLayoutParams.guidePercent = startPercent;

			startGuideline.setLayoutParams(startLayoutParams);
		}

		ConstraintLayout.LayoutParams endLayoutParams = (ConstraintLayout.LayoutParams) endGuideline.getLayoutParams();

		float endPercent = getEndGuidelinePercent();

		if (endLayoutParams.guidePercent != endPercent) {
			endLayoutParams.guidePercent = endPercent;

			endGuideline.setLayoutParams(endLayoutParams);
		}

		TransitionManager.endTransitions(root);
	}

	public void setListener(final SelectCrewButtonsListener listener) {
		this.listener = listener;
	}

	public void dismissCrewSelection() {
		// The analytics calls and the clearing of the selected crew happen even without a
		// listener. finishCrewSelection and onCancelCrew run only when a listener is set.
		Analytics.getInstance().onAutoSearchStarted();

		trackAutoSearch();

		OrderManager.getInstance().setSelectedCrew(null);

		if (listener != null) {
			OrderManager.getInstance().finishCrewSelection();

			listener.onCancelCrew();
		}
	}

	public void setConfirmVisible(boolean visible) {
		// The alpha is reset to 1 because findViews starts the button at 0. After the guidelines
		// update, cancel and auto search are enabled or dimmed according to canInteract, and
		// setButtonEnabled skips any that are hidden.
		confirmButton.setAlpha(1.0f);
		confirmButton.setVisibility(visible ? VISIBLE : GONE);

		updateGuidelines();

		boolean canInteract = canInteract();

		setButtonEnabled(cancelButton, canInteract);
		setButtonEnabled(autoSearchButton, canInteract);
	}
}
