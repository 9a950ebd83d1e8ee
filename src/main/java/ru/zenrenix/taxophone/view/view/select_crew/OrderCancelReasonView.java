/*
 * Shows a list of order cancel reasons, a free-text reason field and a close button that records
 * the choice on the current order and asks for the order to be cancelled. updateView asks the
 * CancelReasonListener to fetch reasons. On success, the list is read from CancelReasonRepository,
 * and a new adapter is built and attached. The selection lives as a selected flag on each
 * CancelReason in the reasons list, and touching the text field clears every flag. On close, the
 * selected reason's title, or else the trimmed custom text, is written to the order before the
 * cancel request. Success then calls the ViewCloseListener with true, and failure logs the error
 * and shows a dialog.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dialogs.DialogBuilder;

import java.util.List;

import logging.ErrorLogger;

import models.CancelState;

import app.order.OrderManager;

import cancel.CancelReason;

import cancel.CancelReasonRepository;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.view.activities.base.DialogHostActivity;
import ru.zenrenix.taxophone.view.adapters.CancelReasonsAdapter;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.OrderDisplayStates;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class OrderCancelReasonView extends BaseView {

	public interface CancelReasonListener {
		void requestReasonsWithCallbacks(
			final OrderControlView.Dismissible onSuccess,
			final OrderControlView.ErrorCallback errorCallback
		);

		void requestCancelWithCallbacks(
			final OrderControlView.Dismissible onSuccess,
			final OrderControlView.ErrorCallback errorCallback
		);

		void onScrollChanged(boolean isEnableToScrollDown, boolean isEnableToScrollUp);
	}

	public interface ViewCloseListener {
		void onClose(boolean isNeedExitToCrewSelection);
	}

	private List<CancelReason> reasons;

	private CancelReasonsAdapter adapter;

	private CancelReasonListener listener;

	private ViewCloseListener closeListener;

	private RecyclerView recyclerView;

	private TextView titleView;

	private EditText customReasonInput;

	private FooterButtonView closeButton;

	/**
	 * Starts as HIDDEN. It is only stored and returned for the owner, and nothing in this view
	 * reads it.
	 */
	private OrderDisplayStates.OrderDisplayState displayState = OrderDisplayStates.OrderDisplayState.HIDDEN;

	/**
	 * Only held for the owner through its getter and setter.
	 */
	private CancelState cancelState;

	public OrderCancelReasonView(final Context context) {
		super(context);

		initViews();
	}

	private void setupScrollListener() {
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull final RecyclerView recyclerView, final int dx, final int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// canScrollVertically(1) checks downward scrolling and -1 checks upward. For a
				// list that fits on screen, both are false, so the listener receives (true,
				// false).
				final boolean canScrollDown = recyclerView.canScrollVertically(1);
				final boolean canScrollUp = recyclerView.canScrollVertically(-1);

				if (listener != null) {
					// When the list can't scroll at all, "down" is reported as available
					final boolean isEnableToScrollDown = canScrollDown || canScrollUp ? canScrollDown : true;
					listener.onScrollChanged(isEnableToScrollDown, canScrollUp);
				}
			}
		});
	}

	private void requestCancel() {
		if (listener != null) {
			// The two lambdas become the listener's success and error callbacks. With no listener
			// set, no cancel request is made.
			listener.requestCancelWithCallbacks(
				() -> onCancelSuccess(),
				e -> onCancelError(e)
			);
		}
	}

	private void setupAdapter() {
		// A new adapter is built on every successful load, and each item click passes its position
		// to setSelectedOrderCancelReason.
		adapter = new CancelReasonsAdapter();

		adapter.setOnItemClickListener(position -> setSelectedOrderCancelReason(position));

		adapter.setRequirements(reasons);
	}

	private void setupCustomReasonInput() {
		customReasonInput.setHint(R.string.order_cancel_reasons_activity_custom_reason_hint);
		// The handler returns false, so the touch is not consumed and the EditText still takes
		// focus and places the cursor.
		customReasonInput.setOnTouchListener((v, event) -> onCustomReasonTouch(v, event));
	}

	private void setupCloseButton() {
		closeButton.setText(R.string.fragment_referral_code_checked_button);
		closeButton.setOnClickListener(v -> onCloseClick(v));
	}

	@Nullable
	private CancelReason getSelectedReason() {
		// Stays null until the first load. The method returns the first reason whose flag is set,
		// or null when none is selected.
		if (reasons == null) {
			return null;
		}

		for (CancelReason reason : reasons) {
			if (reason.isSelected()) {
				return reason;
			}
		}

		return null;
	}

	private void setupRecyclerView() {
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

		// Before any load the adapter is null, so nothing is attached at construction. loadReasons
		// calls setupAdapter right before this method so that the adapter exists here.
		if (adapter != null) {
			recyclerView.setAdapter(adapter);

			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The dialog appears only when the context is a DialogHostActivity. Otherwise the error is only
	 * logged.
	 */
	private void onCancelError(@NonNull final Throwable e) {
		// Clears the progress state that onCloseClick set, so the button can be pressed again.
		closeButton.setInProgress(false);

		ErrorLogger.getInstance().logError(e);

		showUnableToCancelDialog();
	}

	private void initViews() {
		// Inflation must come before bindViews, because the children only exist once the layout is
		// attached to this view.
		LayoutInflater.from(getContext())
			.inflate(R.layout.layout_order_cancel_reason_list, this, true);

		bindViews();
		setupCustomReasonInput();
		setupCloseButton();
		setupScrollListener();
		setupTitle();
	}

	private void bindViews() {
		titleView = findViewById(R.id.view_title);
		recyclerView = findViewById(R.id.cancel_reasons_recycler);
		customReasonInput = findViewById(R.id.custom_cancel_reason);
		closeButton = findViewById(R.id.cancel_reasons_close_button);
	}

	private boolean onCustomReasonTouch(@NonNull final View v, @NonNull final MotionEvent event) {
		// On ACTION_DOWN, position -1 matches no index, so every list item is deselected and the
		// typed text becomes the active reason for submitSelectedReason.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			setSelectedOrderCancelReason(-1);
			customReasonInput.setTextColor(getResources().getColor(R.color.secondary_text_color));
			v.performClick();
		}

		return false;
	}

	private void onCloseClick(@NonNull final View v) {
		// The reason is written to the order before requestCancel runs, so it is already on the
		// order when the cancel is requested.
		closeButton.setInProgress(true);

		submitSelectedReason();
		requestCancel();

		hideKeyboard(customReasonInput);
	}

	private void loadReasons() {
		// Runs only as the success callback of requestReasons. The list is read from the
		// repository, not from the callback.
		reasons = CancelReasonRepository.getInstance().getCancelReasons();

		setupAdapter();
		setupRecyclerView();
	}

	private void requestReasons() {
		if (listener != null) {
			// A failed fetch is only logged, and the reasons and adapter stay as they were.
			listener.requestReasonsWithCallbacks(
				() -> loadReasons(),
				e -> logError(e)
			);
		}
	}

	private void setupTitle() {
		titleView.setText(R.string.order_cancel_reasons_title);
		titleView.setVisibility(VISIBLE);
	}

	private void showUnableToCancelDialog() {
		DialogBuilder dialog = new DialogBuilder();

		Context context = getContext();

		dialog.setTitle(context.getString(R.string.dialog_about_unable_to_cancel_order_title));
		dialog.setMessage(context.getString(R.string.dialog_about_unable_to_cancel_order_msg));
		dialog.setButtonText(context.getString(R.string.app_ok));

		if (context instanceof DialogHostActivity) {
			DialogHostActivity dialogHost = (DialogHostActivity) context;
			dialog.show(dialogHost.getSupportFragmentManager(), null, dialogHost);
		}
	}

	private static void logError(@NonNull final Throwable e) {
		ErrorLogger.getInstance().logError(e);
	}

	private void onCancelSuccess() {
		closeButton.setInProgress(false);

		if (closeListener != null) {
			// Passes true as isNeedExitToCrewSelection, and only after a successful cancel.
			closeListener.onClose(true);
		}
	}

	/**
	 * Only the item at position gets its flag set; -1 or any out-of-range value deselects all. For
	 * example, with four reasons and position 2, only index 2 ends up selected. Picking a real
	 * item also takes focus from the custom field and greys its text. With no reasons loaded, the
	 * method returns before reaching the adapter; whenever reasons is set, loadReasons has also
	 * built the adapter.
	 */
	private void setSelectedOrderCancelReason(int position) {
		if (reasons == null) {
			return;
		}

		int size = reasons.size();

		for (int index = 0; index < size; index++) {
			reasons.get(index).setSelected(index == position);
		}

		if (position != -1) {
			customReasonInput.clearFocus();
			customReasonInput.setTextColor(getResources().getColor(R.color.footer_button_view_disabled_color));
		}

		adapter.setRequirements(reasons);
		adapter.notifyDataSetChanged();

		hideKeyboard(customReasonInput);
	}

	private void submitSelectedReason() {
		Order order = OrderManager.getInstance().getCurrentOrder();

		// With no current order, nothing is recorded, but onCloseClick still goes on to request
		// the cancel.
		if (order == null) {
			return;
		}

		CancelReason selectedReason = getSelectedReason();

		// A selected list reason wins over typed text. Custom text is used only when nothing is
		// selected and the trimmed text is non-empty, so whitespace alone leaves the order's
		// reason unchanged.
		if (selectedReason != null && selectedReason.isSelected()) {
			order.setCancelReason(selectedReason.getTitle());
		} else {
			String customCancelReason = customReasonInput.getText().toString().trim();

			if (!TextUtils.isEmpty(customCancelReason)) {
				// Typed text is wrapped in a CancelReason so that the order receives it through
				// getTitle, like a listed reason.
				CancelReason customReason = new CancelReason();

				customReason.setName(customCancelReason);

				order.setCancelReason(customReason.getTitle());
			}
		}
	}

	@Override
	protected void updateView() {
		// Every updateView call starts a new fetch through the listener.
		requestReasons();
	}

	/** Tells the user what the cancel costs; an empty text shows nothing. */
	public void showPenalty(final String penalty) {
		TextView penaltyView = findViewById(R.id.cancel_penalty);
		// TextUtils.isEmpty treats null like an empty string, so a null penalty also clears and
		// hides the view.
		penaltyView.setText(TextUtils.isEmpty(penalty) ? null : getContext().getString(R.string.order_cancel_penalty, penalty));
		penaltyView.setVisibility(TextUtils.isEmpty(penalty) ? GONE : VISIBLE);
	}

	public CancelState getCancelState() {
		return cancelState;
	}

	public OrderDisplayStates.OrderDisplayState getDisplayState() {
		return displayState;
	}

	@Override
	protected void onDetachedFromWindow() {
		// The keyboard is hidden while the input is still attached, before the superclass detaches
		// the view.
		hideKeyboard(customReasonInput);
		super.onDetachedFromWindow();
	}

	public void setCancelState(CancelState cancelState) {
		this.cancelState = cancelState;
	}

	public void setDisplayState(OrderDisplayStates.OrderDisplayState displayState) {
		this.displayState = displayState;
	}

	public void setListener(final CancelReasonListener listener) {
		this.listener = listener;
	}

	public void setViewCloseListener(final ViewCloseListener listener) {
		this.closeListener = listener;
	}

}
