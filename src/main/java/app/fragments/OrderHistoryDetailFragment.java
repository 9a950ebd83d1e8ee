/*
 * Shows the details of one order-history entry: addresses, trip statistics, cancel info, tips,
 * assigned crew, feedback, requirements, tariff, action buttons and a map. The host must call
 * setOrder, setImageLoader, setListener and setActionsHidden before the view is created, because
 * onViewCreated reads these fields straight away when it binds the sections. bindOrderDetails
 * fills every section from the current order, and it is public so the host can redraw after
 * replacing the order. The map is built in onViewCreated, positioned in onResume and released in
 * onDestroyView. Taps are not handled here; they go to the OrderOptionsListener, either directly
 * or through OrderOptionsDialog.
 */
package app.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import recycler.BaseRecyclerAdapter;
import address.Address;
import analytics.Analytics;
import app.base.BaseFragment;
import crews.Crew;
import data.DataManager;
import app.dialogs.OrderOptionsDialog;
import geo.MapPoint;
import mapdata.MapMode;
import app.map.MapViewFactory;
import app.models.OrderRequirement;
import app.order.OrderManager;
import app.payments.PaymentManager;
import requirements.RequirementsManager;
import dates.DateFormatter;
import utils.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ManagedCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.MapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.adapters.OrderPhotosAdapter;
import ru.zenrenix.taxophone.view.view.EllipsizedTextView;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;
import ru.zenrenix.taxophone.view.view.finish_order.OrderStatisticsView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

public class OrderHistoryDetailFragment extends BaseFragment {

	/**
	 * Callbacks that receive the shown order for each user action. This fragment calls
	 * onAddFeedback, onInfoRequested, onRepeatOrder, onRefresh and onPhotoSelected itself. The
	 * other callbacks are only reachable through OrderOptionsDialog, which is handed the same
	 * listener.
	 */
	public interface OrderActionListener {
		void onDetailsRequested(OrdersHistoryItem order);

		void onInfoRequested(OrdersHistoryItem order);

		void onHelpRequested(OrdersHistoryItem order);

		void onShareRequested(OrdersHistoryItem order);

		void onRateRequested(OrdersHistoryItem order);

		void onCallRequested(OrdersHistoryItem order);

		void onCopyRequested(OrdersHistoryItem order);

		void onRepeatOrder(OrdersHistoryItem order);

		void onAddFeedback(OrdersHistoryItem order);

		void onRefresh(OrdersHistoryItem order);

		/**
		 * photoNumber comes from Feedback.Photos.getNumber, not from the adapter position that was
		 * tapped.
		 */
		void onPhotoSelected(OrdersHistoryItem order, int photoNumber);
	}

	/**
	 * onOrderShown runs on every onResume. It can receive null if no order was set.
	 */
	public interface OrderOptionsListener extends OrderActionListener {
		void onOrderShown(OrdersHistoryItem order);
	}

	private ConstraintLayout rootView;
	private View detailScrollView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private TextView errorMessageView;
	private View blockerView;
	/**
	 * Null-checked before every use. Without a listener, taps, refreshes and the options menu do
	 * nothing, and no analytics events are sent.
	 */
	private OrderOptionsListener listener;
	/**
	 * Only handed on to crewInfoView when a crew is assigned. It is never used directly here.
	 */
	private CompositeDisposable imageLoader;
	private OrdersHistoryAddressView addressView;
	private View statisticsDivider;

	private OrderStatisticsView statisticsView;
	private CrewInfoView crewInfoView;

	private TextView tariffView;
	private LinearLayout requirementsLayout;
	private TextView commentView;

	private RatingBar ratingBar;
	private View ratingDivider;

	private FooterButtonView repeatOrderButton;
	private FooterButtonView moreOptionsButton;

	private View optionsSeparator;

	private FrameLayout mapContainer;
	private MapViewBase mapView;
	private View mapTouchLayer;
	private TextView tipsHeaderView;
	private TextView tipsValueView;

	private View cancelDivider;
	private TextView cancelTitleView;
	private TextView cancelReasonView;
	private View bottomDivider;

	/**
	 * A null order, or one whose details are not loaded, makes bindOrderDetails show the error
	 * message and leave every section unbound.
	 */
	private OrdersHistoryItem order;
	private TextView answersView;
	private ImageView commentIcon;
	private ImageView commentIconMore;
	private View answersDivider;
	private ImageView addCommentIcon;
	private TextView addCommentView;
	private View addFeedbackClickable;
	private RecyclerView photosRecycler;
	private ImageView photosIcon;
	/**
	 * Rebuilt on each setupPhotos call. onPhotoClicked reads its current photo list to turn a
	 * position into a photo.
	 */
	private OrderPhotosAdapter photosAdapter;
	/**
	 * Read in two places: canAddFeedback during binding and onResume for the footer buttons. It
	 * must therefore be set before the view is created to affect both.
	 */
	private boolean actionsHidden;

	/**
	 * Bottom padding for the map, in pixels: the map height minus the address margin, with the
	 * fraction cut off. For example, 600.0 px minus 48.0 px gives 552.
	 */
	private int getMapHeight() {
		float mapHeight = getResources().getDimension(R.dimen.orders_history_map_height);
		float marginBottom = getResources().getDimension(R.dimen.orders_history_addresses_margin);

		return (int) (mapHeight - marginBottom);
	}

	/**
	 * Linear search of the crew group's requirements by id. The first match wins when ids repeat.
	 * It returns null for a null crew type, an empty or null list, or no match.
	 */
	private Requirement findRequirement(CrewType crewType, int requirementId) {
		if (crewType != null) {
			List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(crewType);
			if (requirements != null && !requirements.isEmpty()) {
				for (Requirement requirement : requirements) {
					if (requirement != null && requirement.getRequirementId() == requirementId) {
						return requirement;
					}
				}
			}
		}

		return null;
	}

	private BaseRecyclerAdapter.CrewClickListener createPhotoClickListener() {
		// Passes the adapter position on, so onPhotoClicked can check its range against the
		// adapter's list.
		return position -> onPhotoClicked(position);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_order_history_detail, container, false);
	}

	@Override
	public void onDestroyView() {
		// Tears the map down and then clears its listener, so late map callbacks cannot reach a
		// fragment whose views are gone. Nulling the field turns updateMap and invalidateMap into
		// no-ops afterwards.
		if (mapView != null) {
			mapView.refreshMarkers();
			mapView.prepareMap();
			mapView.releaseResources();
			mapView.setListener(null);
		}

		mapView = null;

		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Stops the refresh spinner so it is not left running when the user returns.
		stopRefreshing();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-applies the map padding, marker mode and camera on each resume. The map view already
		// exists here because onViewCreated created it.
		if (mapView != null && order != null) {
			updateMap();
		}

		if (listener != null) {
			listener.onOrderShown(order);
		}

		// This only ever hides the footer actions. Nothing in this class sets them visible, so
		// their shown state comes from the layout.
		if (actionsHidden) {
			repeatOrderButton.setVisibility(View.GONE);
			moreOptionsButton.setVisibility(View.GONE);
			optionsSeparator.setVisibility(View.GONE);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// bindViews must run first, because every later step dereferences the fields it assigns.
		// The map is created after binding, and it is only positioned later, in onResume.
		bindViews(view);
		bindOrderDetails();
		setupSwipeRefresh();
		addMapView();
		// The layer over the map takes the tap, so touching the map opens order info instead of
		// moving the map.
		setupMapTouchListener();
		setupOverScroll();
	}

	private void setupMapTouchListener() {
		mapTouchLayer.setOnClickListener(view -> onInfoClicked(view));
	}

	private void hideErrorMessage() {
		errorMessageView.setVisibility(View.GONE);
	}

	/**
	 * The factory is given a null second argument. If either the container or the map is null, the
	 * map is not attached.
	 */
	private void addMapView() {
		mapView = new MapViewFactory().create(getContext(), null);

		if (mapContainer != null && mapView != null) {
			moveViewToFront(mapContainer, mapView);
		}
	}

	private void updateButtons() {
		Address departureAddress = order.getDepartureAddress();
		Address arrivalAddress = order.getArrivalAddress();

		boolean repeat = OrderManager.getInstance().isOrderRepeatEnabled();
		// Repeat needs the feature switch plus at least one usable address. For example, with the
		// switch on, a null departure and an arrival that has a title, the button is enabled. If
		// both addresses are empty, it is disabled while "more options" stays enabled.
		boolean repeatEnabled = repeat && (!isAddressEmpty(departureAddress) || !isAddressEmpty(arrivalAddress));

		repeatOrderButton.setText(R.string.order_history_repeat_order);
		repeatOrderButton.setEnabled(repeatEnabled);
		// A click listener is attached only when the button is enabled.
		if (repeatEnabled) {
			repeatOrderButton.setOnClickListener(view -> onRepeatClicked(view));
		}

		moreOptionsButton.setText(R.string.order_history_menu_more_options);
		moreOptionsButton.setEnabled(repeat);
		if (repeat) {
			moreOptionsButton.setOnClickListener(view -> onMoreOptionsClicked(view));
		}
	}

	private boolean isAddressEmpty(Address address) {
		// An address counts as empty only when it is null, or has neither a title nor coordinates.
		// A title alone, or coordinates alone, is enough to count as filled.
		return address == null || (TextUtils.isEmpty(address.getTitle()) && !address.hasCoordinates());
	}

	private void setupSwipeRefresh() {
		Context context = getContext();
		// Without a context (fragment detached), the refresh layout keeps its default colours and
		// gets no refresh listener.
		if (context == null) {
			return;
		}

		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.accent));
			swipeRefreshLayout.setOnRefreshListener(() -> onRefreshRequested());
		}
	}

	private void setupOverScroll() {
		// Over-scroll effects are enabled only above API level 30, that is, on Android 12 and
		// later. Older versions get none.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
			detailScrollView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		} else {
			detailScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
	}

	/**
	 * Public so the host can hide the blocking overlay once its work is done.
	 */
	public void hideBlocker() {
		blockerView.setVisibility(View.GONE);
	}

	/**
	 * Public counterpart of hideBlocker: the host makes the blocking overlay visible.
	 */
	public void showBlocker() {
		blockerView.setVisibility(View.VISIBLE);
	}

	/**
	 * Public and null-checked, so the host can end the refresh animation after its reload, even
	 * before the views exist.
	 */
	public void stopRefreshing() {
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Each lookup is in fragment_order_history_detail. An id missing from that layout leaves its
	 * field null, and the update methods would then fail on it.
	 */
	private void bindViews(View view) {
		rootView = view.findViewById(R.id.root_view);
		detailScrollView = view.findViewById(R.id.order_history_detail_scroll);

		swipeRefreshLayout = view.findViewById(R.id.swipe_to_refresh);
		errorMessageView = view.findViewById(R.id.error_msg);
		addressView = view.findViewById(R.id.order_history_address_view);
		statisticsDivider = view.findViewById(R.id.order_history_statistics_divider);

		statisticsView = view.findViewById(R.id.order_history_statistics_view);
		crewInfoView = view.findViewById(R.id.order_history_crews_info_view);

		tariffView = view.findViewById(R.id.order_history_tariff);
		requirementsLayout = view.findViewById(R.id.order_history_requirements);
		commentView = view.findViewById(R.id.order_history_comment);

		ratingBar = view.findViewById(R.id.finish_order_rating);
		ratingDivider = view.findViewById(R.id.order_history_rating_divider);

		repeatOrderButton = view.findViewById(R.id.repeat_order);
		moreOptionsButton = view.findViewById(R.id.menu_more_options);

		mapContainer = view.findViewById(R.id.map_view_container);
		mapTouchLayer = view.findViewById(R.id.map_touchable_layer);

		tipsHeaderView = view.findViewById(R.id.tips_header);
		tipsValueView = view.findViewById(R.id.tips_value);

		cancelDivider = view.findViewById(R.id.order_history_cancel_divider);
		cancelTitleView = view.findViewById(R.id.order_history_cancel_title);
		cancelReasonView = view.findViewById(R.id.order_history_cancel_reason);
		bottomDivider = view.findViewById(R.id.bottom_divider);

		answersView = view.findViewById(R.id.order_history_answers);
		commentIcon = view.findViewById(R.id.order_history_comment_icon);
		commentIconMore = view.findViewById(R.id.order_history_comment_icon_more);
		addCommentView = view.findViewById(R.id.order_history_add_comment);
		answersDivider = view.findViewById(R.id.order_history_answers_divider);
		addCommentIcon = view.findViewById(R.id.order_history_add_comment_icon);
		addFeedbackClickable = view.findViewById(R.id.add_feedback_clickable);
		photosRecycler = view.findViewById(R.id.order_history_photos);
		photosIcon = view.findViewById(R.id.order_history_photos_icon);

		optionsSeparator = view.findViewById(R.id.options_separator);
		blockerView = view.findViewById(R.id.order_history_blocker);
	}

	/**
	 * Only stores the order. To show a new order on an existing view, the host must call
	 * bindOrderDetails (and updateMap for the map).
	 */
	public void setOrder(OrdersHistoryItem order) {
		this.order = order;
	}

	public void setImageLoader(CompositeDisposable imageLoader) {
		this.imageLoader = imageLoader;
	}

	public void setListener(OrderOptionsListener orderOptionsListener) {
		this.listener = orderOptionsListener;
	}

	public void setActionsHidden(boolean actionsHidden) {
		this.actionsHidden = actionsHidden;
	}

	private void showRating(Feedback feedback) {
		ratingBar.setRating(feedback.getRating());
		ratingBar.setVisibility(View.VISIBLE);
	}

	private void hideRating() {
		ratingBar.setRating(0);
		ratingBar.setVisibility(View.GONE);
	}

	private void onAddFeedbackClicked(View view) {
		if (listener != null) {
			listener.onAddFeedback(order);
		}
	}

	/**
	 * Ignores taps beyond the list (for example, position 3 with three photos) and taps on photos
	 * marked unavailable.
	 */
	private void onPhotoClicked(int position) {
		List<Feedback.Photos> photos = photosAdapter.getPhotos();
		if (photos == null || position >= photos.size()) {
			return;
		}

		Feedback.Photos photo = photos.get(position);
		if (photo == null || !photo.isAvailable()) {
			return;
		}

		if (listener != null) {
			listener.onPhotoSelected(order, photo.getNumber());
		}
	}

	private void onInfoClicked(View view) {
		if (listener != null) {
			listener.onInfoRequested(order);
		}
	}

	/**
	 * The repeat analytics event is logged only when a listener exists, after the callback runs.
	 */
	private void onRepeatClicked(View view) {
		if (listener != null) {
			listener.onRepeatOrder(order);

			sendRepeatEvent();
		}
	}

	/**
	 * With no listener, neither the dialog nor the menu analytics event happens.
	 */
	private void onMoreOptionsClicked(View view) {
		if (listener != null) {
			showOptionsDialog();

			sendMenuEvent();
		}
	}

	private void onRefreshRequested() {
		if (listener != null) {
			listener.onRefresh(order);
		}
	}

	private void invalidateMap() {
		if (mapView != null) {
			mapView.updateContent();
		}
	}

	/**
	 * A null feedback clears and hides the answers and icon. An empty attribute list returns
	 * without touching them. Otherwise each attribute id that resolves in the crew group becomes
	 * one line. For example, ids 5 and 9, where only 5 resolves to a name, give that name plus a
	 * trailing newline. If nothing resolves, the views are left unchanged.
	 */
	private void showRequirementsText(Feedback feedback) {
		if (feedback == null) {
			commentIcon.setVisibility(View.GONE);
			answersView.setVisibility(View.GONE);
			answersView.setText(null);
			return;
		}

		List<Feedback.Attributes> attributesList = feedback.getAttributes();
		if (attributesList == null || attributesList.isEmpty()) {
			return;
		}

		CrewType crewType = order.getCrewGroup();

		StringBuilder sb = new StringBuilder();
		for (Feedback.Attributes attributes : attributesList) {
			if (attributes == null) {
				continue;
			}

			Requirement requirement = findRequirement(crewType, attributes.getId());
			if (requirement != null) {
				sb.append(requirement.getName());
				sb.append("\n");
			}
		}

		String resultText = sb.toString();
		if (!resultText.isEmpty()) {
			answersView.setText(sb);
			answersView.setVisibility(View.VISIBLE);

			commentIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_history_comment));
			commentIcon.setVisibility(View.VISIBLE);
		}
	}

	private void sendMenuEvent() {
		Analytics.getInstance().logEvent("on_orders_history_menu", new Bundle());
	}

	private void sendRepeatEvent() {
		Analytics.getInstance().logEvent("on_orders_history_repeat", new Bundle());
	}

	/**
	 * Horizontal list stacked from the end, then scrolled to the last photo. The caller passes
	 * only non-empty lists, so size minus one is at least zero.
	 */
	private void setupPhotos(List<Feedback.Photos> photos) {
		photosAdapter = new OrderPhotosAdapter();
		photosAdapter.setPhotos(photos);
		photosAdapter.setOnItemClickListener(createPhotoClickListener());
		photosRecycler.setAdapter(photosAdapter);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		// stackFromEnd lines the photos up against the end of the recycler, which the photos icon
		// margin below relies on.
		layoutManager.setStackFromEnd(true);
		photosRecycler.setLayoutManager(layoutManager);
		photosAdapter.notifyDataSetChanged();
		photosRecycler.scrollToPosition(photos.size() - 1);
	}

	/**
	 * A one-shot layout listener places the photos icon after the recycler has been measured. It
	 * removes itself first, so it runs exactly once, even when it returns early because there is
	 * no context.
	 */
	private void scrollPhotosAfterLayout() {
		photosRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				photosRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int rvWidth = photosRecycler.getWidth();
				int startXPosition = AnimationUtils.getStartX(photosRecycler);
				if (getContext() == null) {
					return;
				}

				int smallestMargin = (int) getContext().getResources().getDimension(R.dimen.smallest_margin);

				// The icon's end margin follows the value from AnimationUtils.getStartX, capped at
				// the recycler width, plus the smallest margin. For example, with a width of 600,
				// a start of 420 and a margin of 8, the result is 428. A start of 700 would give
				// 608.
				if (startXPosition < rvWidth)
					setPhotosMargin(startXPosition + smallestMargin);
				else
					setPhotosMargin(rvWidth + smallestMargin);
			}
		});
	}

	/**
	 * Negative margins are clamped to zero before they are applied.
	 */
	private void setPhotosMargin(int margin) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) photosIcon.getLayoutParams();
		params.setMarginEnd(Math.max(0, margin));
		photosIcon.setLayoutParams(params);
		photosIcon.requestLayout();
	}

	/**
	 * The error view is used with this one string resource whenever the order is null or its
	 * details are missing.
	 */
	private void showCancelError() {
		errorMessageView.setText(R.string.dialog_about_unable_to_cancel_order_title);
		errorMessageView.setVisibility(View.VISIBLE);
	}

	private void updatePhotos(Feedback feedback) {
		if (feedback != null) {
			List<Feedback.Photos> photos = feedback.getPhotos();
			if (photos != null && !photos.isEmpty()) {
				setupPhotos(photos);
				photosRecycler.setVisibility(View.VISIBLE);
				photosIcon.setVisibility(View.VISIBLE);

				// After a 250 ms delay, the layout listener is registered. The no-argument Handler
				// posts to the calling thread's looper, which here is the main thread.
				new Handler().postDelayed(() -> scrollPhotosAfterLayout(), 250);
				return;
			}
		}

		photosRecycler.setVisibility(View.GONE);
		photosIcon.setVisibility(View.GONE);
	}

	/**
	 * The dialog receives the same listener, so its choices reach the host directly. Without an
	 * activity, the dialog is built but never shown.
	 */
	private void showOptionsDialog() {
		OrderOptionsDialog dialog = new OrderOptionsDialog();
		dialog.setOrder(order);
		dialog.setListener(listener);

		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		dialog.show(activity.getSupportFragmentManager(), "ORDER_HISTORY_OPTIONS_DIALOG_TAG");
	}

	/**
	 * All sections depend on views from bindViews, so this may only run after onViewCreated.
	 * Buttons are updated last, after the feedback rules have been applied.
	 */
	public void bindOrderDetails() {
		// On this early return, sections keep whatever they showed before. Only the error message
		// changes.
		if (order == null || !order.isDetailsLoaded()) {
			showCancelError();
			return;
		}

		hideErrorMessage();

		updateAddress();

		updateStatistics();

		updateCancelInfo();

		updateTips();

		updateAssignedCrew();

		updateFeedback();

		updateRequirements();

		updateCrewGroup();

		updateButtons();
	}

	/**
	 * Removing and re-adding makes the view the last child, so it draws above the container's
	 * other children. Removing a view that is not present does nothing.
	 */
	private void moveViewToFront(ViewGroup viewGroup, View view) {
		viewGroup.removeView(view);
		viewGroup.addView(view);
		viewGroup.requestLayout();
	}

	/**
	 * Feedback may be added only for finished normal or family-member orders, and only while
	 * actions are shown. A count of zero from getOrderRetryCount means no time limit.
	 */
	private boolean canAddFeedback() {
		if (order == null || TextUtils.isEmpty(order.getFinishTimeIso())) {
			return false;
		}

		if (!order.isNormalOrder() && !order.isFamilyMemberOrder()) {
			return false;
		}

		if (actionsHidden) {
			return false;
		}

		int secondsToRate = OrderManager.getInstance().getOrderRetryCount();
		if (secondsToRate == 0) {
			return true;
		}

		Calendar finishCalendar = DateUtils.parseIsoToCalendar(order.getFinishTimeIso());
		// The secondsToRate value is added to the finish time as minutes. For example, a finish at
		// 12:00 with a value of 30 allows feedback until 12:30.
		finishCalendar.add(Calendar.MINUTE, secondsToRate);

		long finishTimeMillis = finishCalendar.getTimeInMillis();

		Calendar currentCalendar = Calendar.getInstance();
		// The current time is converted with DateFormatter.toLocalTime before comparing. The
		// comparison is strict, so at exactly 12:30 in the example the answer is false.
		currentCalendar.setTime(DateFormatter.getInstance().toLocalTime(new Date()));
		long currentTimeMillis = currentCalendar.getTimeInMillis();

		return finishTimeMillis > currentTimeMillis;
	}

	/**
	 * Aborted orders show a cancel title, plus the reason inserted into a template when one
	 * exists. Other orders hide the whole cancel block.
	 */
	private void updateCancelInfo() {
		if (order == null) {
			showCancelError();
		} else if (order.isAborted()) {
			cancelTitleView.setText(R.string.finish_order_cancelled_warning_title);

			String cancelReason = order.getHistoryItemDetails() != null ? order.getHistoryItemDetails().getCancelReason() : null;
			if (!TextUtils.isEmpty(cancelReason)) {
				String cancelReasonTemplate = getString(R.string.order_history_item_canceled_reason);
				String reasonText = String.format(cancelReasonTemplate, cancelReason);
				cancelReasonView.setText(reasonText);
				cancelReasonView.setVisibility(View.VISIBLE);
			} else {
				cancelReasonView.setText(null);
				cancelReasonView.setVisibility(View.GONE);
			}

			cancelDivider.setVisibility(View.VISIBLE);
			cancelTitleView.setVisibility(View.VISIBLE);
			// Without a crew block below, the bottom divider is hidden and bottom padding goes on
			// the last visible cancel view. That view is the reason when it exists, otherwise the
			// title.
			if (order.getAssignedCrew() == null) {
				bottomDivider.setVisibility(View.GONE);
				int bottomPadding = (int) getResources().getDimension(R.dimen.normal_margin);

				if (!TextUtils.isEmpty(cancelReason)) {
					cancelReasonView.setPadding(
							cancelReasonView.getPaddingLeft(),
							cancelReasonView.getPaddingTop(),
							cancelReasonView.getPaddingRight(),
							bottomPadding
					);
				} else {
					cancelTitleView.setPadding(
							cancelTitleView.getPaddingLeft(),
							cancelTitleView.getPaddingTop(),
							cancelTitleView.getPaddingRight(),
							bottomPadding
					);
				}
			} else {
				ConstraintLayout.LayoutParams dividerLp = (ConstraintLayout.LayoutParams) bottomDivider.getLayoutParams();
				// With a crew below, the divider's top margin is small when there is no reason and
				// larger when a reason line is shown.
				dividerLp.topMargin = (int) (TextUtils.isEmpty(cancelReason) ?
						getResources().getDimension(R.dimen.order_history_cancel_bottom_small_margin) :
						getResources().getDimension(R.dimen.order_history_cancel_bottom_margin));
				bottomDivider.setLayoutParams(dividerLp);
			}

			// Margins and padding were changed directly, so the root is asked to lay out again.
			rootView.requestLayout();
		} else {
			cancelDivider.setVisibility(View.GONE);
			cancelTitleView.setVisibility(View.GONE);
			cancelReasonView.setVisibility(View.GONE);
		}
	}

	/**
	 * The tariff shows only for finished orders. A plain CrewType shows its own name. A
	 * ManagedCrewType looks up the name by the crew type id in the history details, and hides the
	 * view when that name is empty.
	 */
	private void updateCrewGroup() {
		if (order == null || !order.isFinished()) {
			tariffView.setText(null);
			tariffView.setVisibility(View.GONE);
			return;
		}

		CrewType crewType = order.getCrewGroup();

		String tariffName;
		if (crewType != null) {
			if (!(crewType instanceof ManagedCrewType)) {
				tariffView.setVisibility(View.VISIBLE);
				tariffName = crewType.getName();
			} else {
				int crewTypeId = order.getHistoryItemDetails().getCrewTypeId();
				tariffName = DataManager.getInstance().getCrewTypeName(crewTypeId);
				tariffView.setVisibility(TextUtils.isEmpty(tariffName) ? View.GONE : View.VISIBLE);
			}
			tariffView.setText(tariffName);
		} else {
			tariffView.setText(null);
		}
	}

	/**
	 * The crew card is filled and animated in only when a crew is assigned. Otherwise its
	 * visibility is left as the layout set it.
	 */
	private void updateAssignedCrew() {
		Crew crew = order.getAssignedCrew();
		if (crew != null) {
			crewInfoView.attachLoader(imageLoader);
			crewInfoView.setAvailableCrew(crew);
			crewInfoView.updateContent();
			AnimationUtils.animateIn(crewInfoView);
		}
	}

	private void updateAddress() {
		if (order == null) {
			showCancelError();
		} else {
			addressView.setDisplayType(OrdersHistoryAddressView.DisplayType.DETAIL);
			addressView.setOrdersHistoryItem(order);
			addressView.updateContent();
		}
	}

	/**
	 * Aborted orders hide every feedback element. Existing feedback shows the rating, comment,
	 * answers and photos. Without feedback, the add-feedback entry appears only when
	 * canAddFeedback allows it.
	 */
	private void updateFeedback() {
		if (order != null && order.isAborted()) {
			ratingBar.setVisibility(View.GONE);
			commentView.setVisibility(View.GONE);
			answersView.setVisibility(View.GONE);
			ratingDivider.setVisibility(View.GONE);

			commentIcon.setVisibility(View.GONE);
			addFeedbackClickable.setVisibility(View.GONE);
			addFeedbackClickable.setOnClickListener(null);
			answersDivider.setVisibility(View.GONE);
			addCommentView.setVisibility(View.GONE);
			commentIconMore.setVisibility(View.GONE);
			addCommentIcon.setVisibility(View.GONE);

			photosRecycler.setVisibility(View.GONE);
			photosIcon.setVisibility(View.GONE);
			return;
		}

		if (order != null) {
			Feedback feedback = order.getFeedback();
			if (feedback != null) {
				int rating = feedback.getRating();

				// The rating is applied in a later message on the rating bar's queue. A zero or
				// negative rating resets the bar to 0 and hides it.
				ratingBar.post(rating > 0 ? () -> showRating(feedback) : () -> hideRating());

				if (!TextUtils.isEmpty(feedback.getComment())) {
					int openBrace = feedback.getComment().indexOf("(");
					// The text from the first "(" onward, with every parenthesis removed, becomes
					// the comment. For example, "Clean;Polite(Great ride)" gives "Great ride". A
					// nested "(a (b))" gives "a b".
					if (openBrace != -1) {
						String requirementsList = feedback.getComment().substring(openBrace);
						String resultText = requirementsList
								.replaceAll("[()]", "")
								.trim();

						if (!TextUtils.isEmpty(resultText)) {
							commentView.setText(resultText);
							commentView.setVisibility(View.VISIBLE);
						} else {
							commentView.setVisibility(View.GONE);
						}

						// The text before the brace becomes the answers list, split on ";" into
						// lines. The example above gives "Clean\nPolite". It is empty when the
						// comment starts with "(", and then the answers view is left unchanged.
						String commentBeforeFilter = feedback.getComment().substring(0, openBrace);
						if (!TextUtils.isEmpty(commentBeforeFilter)) {
							// String.split drops trailing empty pieces, so "a;b;" gives two lines,
							// not three.
							String joinedComment = TextUtils.join("\n", commentBeforeFilter.split(";"));
							answersView.setText(joinedComment);
							answersView.setVisibility(View.VISIBLE);
						}

						commentIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_history_comment));
						commentIcon.setVisibility(View.VISIBLE);
					} else {
						// With no brace, the whole comment is shown. Here the icon's visibility is
						// set only by showRequirementsText, and only when some attribute names
						// resolve.
						commentView.setText(feedback.getComment());
						commentView.setVisibility(View.VISIBLE);
						commentIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_history_comment));

						showRequirementsText(feedback);
					}
				} else {
					commentView.setVisibility(View.GONE);

					showRequirementsText(feedback);
				}

				// The rating divider is hidden only when there is neither a rating nor a comment.
				// Otherwise it keeps its layout visibility.
				if (rating <= 0 && TextUtils.isEmpty(feedback.getComment())) {
					ratingDivider.setVisibility(View.GONE);
				}

				// Once feedback exists, the add-feedback entry is hidden and its click listener
				// cleared, so it cannot fire again.
				answersDivider.setVisibility(View.GONE);
				addCommentView.setVisibility(View.GONE);
				commentIconMore.setVisibility(View.GONE);
				addCommentIcon.setVisibility(View.GONE);
				addFeedbackClickable.setVisibility(View.GONE);
				addFeedbackClickable.setOnClickListener(null);
				updatePhotos(feedback);
			} else {
				ratingBar.setVisibility(View.GONE);
				ratingDivider.setVisibility(View.GONE);
				answersView.setVisibility(View.GONE);
				commentIcon.setVisibility(View.GONE);

				// The add-feedback entry and the photos are toggled together: photos only exist on
				// submitted feedback.
				if (canAddFeedback()) {
					addCommentView.setText(R.string.orders_history_add_feedback);
					addCommentIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_history_comment));
					commentIconMore.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_attrs_more));
					answersDivider.setVisibility(View.VISIBLE);
					addCommentView.setVisibility(View.VISIBLE);
					commentIconMore.setVisibility(View.VISIBLE);
					addCommentIcon.setVisibility(View.VISIBLE);
					addFeedbackClickable.setVisibility(View.VISIBLE);
					photosRecycler.setVisibility(View.GONE);
					photosIcon.setVisibility(View.GONE);

					addFeedbackClickable.setOnClickListener(view -> onAddFeedbackClicked(view));
				} else {
					answersDivider.setVisibility(View.GONE);
					addCommentView.setVisibility(View.GONE);
					commentIconMore.setVisibility(View.GONE);
					addCommentIcon.setVisibility(View.GONE);
					addFeedbackClickable.setVisibility(View.GONE);
					addFeedbackClickable.setOnClickListener(null);
					photosRecycler.setVisibility(View.GONE);
					photosIcon.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * removeAllViews runs on every path, so rebinding never duplicates rows. Each requirement name
	 * becomes one text row of up to two lines, ellipsized at the end.
	 */
	private void updateRequirements() {
		if (order == null || !order.isFinished()) {
			requirementsLayout.removeAllViews();
			requirementsLayout.setVisibility(View.GONE);
			return;
		}

		List<String> requirementsList = order.getRequirementsList();
		requirementsLayout.removeAllViews();
		Context context = getContext();
		if (requirementsList != null && !requirementsList.isEmpty()) {
			for (String requirementName : requirementsList) {
				TextView textView;
				textView = new EllipsizedTextView(getContext());
				// Styling is skipped when there is no context. The row is then added with the
				// default text appearance.
				if (context != null) {
					textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					textView.setTextColor(ContextCompat.getColor(context, R.color.order_history_text_color));
					// getDimension already returns pixels, so the size is set in pixel units to
					// avoid scaling it twice.
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.small_text_size));
					textView.setMaxLines(2);
					textView.setAlpha(0.65f);
					textView.setEllipsize(TextUtils.TruncateAt.END);
				}
				textView.setText(requirementName);
				requirementsLayout.addView(textView);
			}
			requirementsLayout.setVisibility(View.VISIBLE);
		} else {
			requirementsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Statistics and their divider share one visibility value: shown only for finished orders.
	 */
	private void updateStatistics() {
		if (order == null) {
			showCancelError();
		} else {
			int visibility = View.GONE;
			if (order.isFinished()) {
				statisticsView.setCurrentDisplayType("history");
				statisticsView.setCurrentHistoryItem(order);
				statisticsView.updateContent();
				visibility = View.VISIBLE;
			}

			statisticsView.setVisibility(visibility);
			statisticsDivider.setVisibility(visibility);
		}
	}

	/**
	 * Tips show the first order requirement that matches the tips requirement id and has a value
	 * above zero. A null value counts as 0, and matches with zero value are skipped.
	 */
	private void updateTips() {
		Requirement tipsRequirement = null;
		if (order != null) {
			tipsRequirement = order.getTipsRequirement();
		}

		if (tipsRequirement == null || order == null) {
			tipsHeaderView.setVisibility(View.GONE);
			tipsValueView.setVisibility(View.GONE);
			return;
		}

		List<OrderRequirement> requirements = order.getRequirements();
		if (requirements == null || requirements.isEmpty()) {
			tipsHeaderView.setVisibility(View.GONE);
			tipsValueView.setVisibility(View.GONE);
			return;
		}

		for (OrderRequirement requirement : requirements) {
			if (requirement != null && requirement.getRequirementId() == tipsRequirement.getRequirementId()) {
				double value = requirement.getValue() != null ? requirement.getValue() : 0;
				if (value > 0) {
					// The payments key is used as the format pattern, with the tip value as its
					// only argument.
					String tipsTemplate = PaymentManager.getInstance().getPaymentsKey();

					tipsHeaderView.setText(R.string.order_history_detail_tips_lable);
					tipsValueView.setText(String.format(tipsTemplate, value));

					tipsHeaderView.setVisibility(View.VISIBLE);
					tipsValueView.setVisibility(View.VISIBLE);
					return;
				}
			}
		}

		tipsHeaderView.setVisibility(View.GONE);
		tipsValueView.setVisibility(View.GONE);
	}

	/**
	 * Does nothing until there is a map view and a current user. It sets the padding, marker mode
	 * and initial camera first, then posts invalidateMap so the map content is updated after those
	 * changes are queued.
	 */
	public void updateMap() {
		if (mapView == null || DataManager.getInstance().getCurrentUser() == null) {
			return;
		}

		mapView.setBottomPadding(getMapHeight());

		MapPoint startPosition = MapUtils.getDefaultGeoPoint();
		mapView.setMarkersDisplayingType(MapMode.ORDERS_HISTORY_DETAIL);
		mapView.setMapInitialPosition(startPosition);
		mapView.moveCameraToPosition(startPosition, false);

		mapView.post(() -> invalidateMap());
	}
}
