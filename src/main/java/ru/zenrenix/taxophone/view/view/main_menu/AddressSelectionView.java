/*
 * Shows the departure address view above a block of arrival views and sizes the section for the
 * current order. With no arrival addresses in OrderManager the section is 60dp and the arrival
 * views are hidden; with arrival addresses it is 120dp and they are shown. Clicks on the departure
 * view and callbacks from ArrivalAddressViews are forwarded to one AddressSelectionListener, which
 * also runs the show and hide animations and decides whether the parent may grow. This view
 * registers itself as the arrival listener only while the section is expanded, so arrival
 * callbacks stop while it is collapsed. setDisplayingType chooses which address kind
 * SavedAddressesProvider works with and which child gets the loading indicator.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import analytics.Analytics;

import crewtypes.CrewTypeManager;

import screen.ScreenUtils;

import addresses.AddressDisplayType;
import enums.AddressDisplayingType;
import addresslist.AddressKind;

import app.order.OrderManager;

import app.sybera.SybeRaManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Компонент для выбора адресов отправления и назначения на главном экране.
 * Управляет Departure и Arrival address views, а также их состоянием.
 */
public class AddressSelectionView extends BaseView implements ArrivalAddressViews.ArrivalListener 
{
	
	/**
	 * Set only in initViews; the click listeners and updateView act on it from then on.
	 */
	private AddressView departureAddressView;
	private ArrivalAddressViews arrivalAddressViews;
	/**
	 * Stays null until setDisplayingType runs; setLoadingIndicator2 reads it.
	 */
	private AddressDisplayingType displayingType;
	private LinearLayout addressesContainer;
	/**
	 * Null until setListener is called; every forward to the owner and both animations in
	 * adjustSectionHeight are skipped while it is null.
	 */
	private AddressSelectionListener listener;

	public AddressSelectionView(Context context) 
	{
		super(context);
		initViews();
	}
	
	private void initViews()
	{
		// Inflated with attachToRoot true, so the layout's children become children of this view
		// and the lookups below find them through the returned view.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_select_addresses_view, this, true);

		addressesContainer = view.findViewById(R.id.addresses);

		departureAddressView = view.findViewById(R.id.departure_address_view);
		departureAddressView.setDisplayingType(AddressDisplayType.DEPARTURE);

		arrivalAddressViews = view.findViewById(R.id.arrival_address_views);

		refreshAddressViews(true);

		setupClickListeners();

		// Runs while listener is still null, so the parent is never grown here; on a new instance
		// getLayoutParams and getParent may also return null, which the null checks in the expand
		// and collapse helpers allow for.
		updateLayoutHeight();
	}
	
	private void setupClickListeners()
	{
		departureAddressView.setOnAddressClickListener(v -> onDepartureEdit(v));
		departureAddressView.setOnEntranceClickListener(v -> onEntranceClick(v));
	}

	// Параметр не влияет на результат: обновляется только view отправления
	private void refreshAddressViews(boolean onlyDeparture)
	{
		departureAddressView.updateContent();
	}

	private void onDepartureEdit(View v)
	{
		refreshAddressViews(true);
		// Editing departure clears the arrival selection, so no arrival entry stays selected while
		// departure is being edited.
		arrivalAddressViews.clearSelection();

		if (listener != null)
		{
			listener.onDepartureSelected();
		}

		// Logged after the listener call, with an empty bundle.
		Analytics.getInstance().logEvent("on_departure_edit", new Bundle());
	}

	private void onEntranceClick(View v)
	{
		if (listener != null)
		{
			listener.onEntranceSelected();
		}
	}
	
	/**
	 * Called by ArrivalAddressViews only while this view is attached as its listener, that is,
	 * while the section is expanded.
	 */
	@Override
	public void onAddressSelected()
	{
		refreshAddressViews(false);
		
		if (listener != null)
		{
			listener.onAddressSelected();
		}
	}

	/**
	 * A removed arrival is reported to the owner through onArrivalClick.
	 */
	@Override
	public void onArrivalRemoved()
	{
		refreshAddressViews(false);

		if (listener != null)
		{
			listener.onArrivalClick();
		}
	}
	
	/**
	 * Forwarded to the owner as onArrivalEdit.
	 */
	@Override
	public void onViewsChanged()
	{
		if (listener != null)
		{
			listener.onArrivalEdit();
		}
	}

	/**
	 * Forwarded to the owner as onOrderSwapped.
	 */
	@Override
	public void onEditRequested()
	{
		if (listener != null)
		{
			listener.onOrderSwapped();
		}
	}

	@Override
	public void updateView()
	{
		// Sets the 60dp or 120dp size first; once the view is ready, the container height is then
		// replaced with one derived from the measured departure row.
		if (OrderManager.getInstance().hasArrivalAddresses())
		{
			expandAddressSection();
		}
		else
		{
			collapseAddressSection();
		}

		if (isViewReady())
		{
			if (arrivalAddressViews != null)
			{
				arrivalAddressViews.refresh();
			}

			if (departureAddressView != null)
			{
				departureAddressView.updateContent();
			}

			if (departureAddressView != null && arrivalAddressViews != null)
			{
				int departureHeight = departureAddressView.getMeasuredHeight();

				// Before the first measure the height is 0, so the container keeps the dp height
				// set above. For example, a departure row measured at 150px gives a 300px
				// container with arrivals and 150px without.
				if (departureHeight != 0 && addressesContainer != null)
				{
					ViewGroup.LayoutParams params = addressesContainer.getLayoutParams();
					params.height = OrderManager.getInstance().hasArrivalAddresses() ? 2 * departureHeight : departureHeight;

					addressesContainer.setLayoutParams(params);
					addressesContainer.requestLayout();
				}
			}
		}
	}
	
	/**
	 * Обновляет высоту layout на основе текущего состояния заказа.
	 */
	public void updateLayoutHeight()
	{
		if (OrderManager.getInstance().hasArrivalAddresses())
		{
			expandAddressSection();
		}
		else
		{
			collapseAddressSection();
		}
	}

	/**
	 * Определяет, нужно ли отображать секцию arrival address.
	 */
	private boolean shouldShowArrivalSection()
	{
		// Any one of these is enough: an airport type, auto-shift allowed by both the type and the
		// order, or an active SybeRaManager with its mode available. It also needs OrderManager to
		// enable the section and the type not to disable it. With no selected crew type only the
		// SybeRaManager branch can make it true, since && binds tighter than ||.
		SybeRaManager bundleManager = SybeRaManager.getInstance();
		CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
		boolean isAirportOrder = crewType != null && crewType.isAirport();
		boolean allowAutoShift = crewType != null && crewType.isAutoShift() && OrderManager.getInstance().isAutoShiftAllowed();
		boolean disableArrivalSection = crewType != null && crewType.isArrivalDisabled();

		return OrderManager.getInstance().isArrivalSectionEnabled() && !disableArrivalSection
				&& (isAirportOrder || allowAutoShift
				|| bundleManager.isActive() && bundleManager.isModeAvailable());
	}

	/**
	 * Приводит высоту секции адресов в соответствие с состоянием заказа,
	 * передавая смену высоты слушателю.
	 */
	public void adjustSectionHeight()
	{
		// Does nothing when the height already matches the order: at least 120dp with arrivals, or
		// at most 60dp without. No resize happens while listener is null.
		if (OrderManager.getInstance().hasArrivalAddresses())
		{
			// Проверяем, показан ли уже полный размер
			if (getMeasuredHeight() < ScreenUtils.dpToPx(120))
			{
				if (listener != null)
				{
					// Animates from 60dp to 120dp. The arrival listener is attached only in the
					// end action, so arrival callbacks begin after the animation finishes.
					listener.animateShow(arrivalAddressViews, addressesContainer, this,
							departureAddressView.getDividers(), ScreenUtils.dpToPx(60),
							ScreenUtils.dpToPx(120), () -> attachArrivalListener());
				}
			}
		}
		else if (getMeasuredHeight() > ScreenUtils.dpToPx(60) && listener != null)
		{
			// The hide is animated only when the arrival section could be shown for the current
			// crew type; otherwise the section jumps straight to 60dp.
			if (shouldShowArrivalSection())
			{
				// После анимации - очистка listener
				listener.animateHide(arrivalAddressViews, addressesContainer, this,
						departureAddressView.getDividers(), ScreenUtils.dpToPx(60),
						() -> detachArrivalListener());
			}
			else
			{
				// Только размеры - без анимации
				collapseAddressSection();
			}
		}
	}

	/**
	 * Обновляет отображение departure address view.
	 */
	public void refreshDepartureAddressView()
	{
		if (departureAddressView != null)
		{
			departureAddressView.updateContent();
		}
	}

	/**
	 * Разворачивает секцию адресов до 120dp и показывает arrival views.
	 */
	private void expandAddressSection()
	{
		// Показываем arrival views
		if (arrivalAddressViews != null)
		{
			// The listener is attached before the views are made visible.
			attachArrivalListener();
			arrivalAddressViews.setVisibility(android.view.View.VISIBLE);
		}

		// Сразу устанавливаем конечные размеры
		if (addressesContainer != null)
		{
			ViewGroup.LayoutParams containerParams = addressesContainer.getLayoutParams();
			containerParams.height = ScreenUtils.dpToPx(120);
			addressesContainer.setLayoutParams(containerParams);
		}

		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null)
		{
			params.height = ScreenUtils.dpToPx(120);
			setLayoutParams(params);
			requestLayout();
		}

		// Устанавливаем parent в конечное состояние тоже
		if (listener != null && listener.canExpand())
		{
			// The parent is grown to 120dp only when a listener exists and its canExpand returns
			// true, whereas collapsing shrinks the parent without asking.
			ViewParent parent = getParent();
			if (parent instanceof ViewGroup)
			{
				ViewGroup parentGroup = (ViewGroup) parent;
				ViewGroup.LayoutParams parentParams = parentGroup.getLayoutParams();
				if (parentParams != null)
				{
					parentParams.height = ScreenUtils.dpToPx(120);
					parentGroup.setLayoutParams(parentParams);
					parentGroup.requestLayout();
				}
			}
		}
	}

	/**
	 * Сворачивает секцию адресов до 60dp и скрывает arrival views.
	 */
	private void collapseAddressSection()
	{
		if (arrivalAddressViews != null)
		{
			// Hidden and detached together, so a collapsed section sends no arrival callbacks.
			arrivalAddressViews.setVisibility(android.view.View.GONE);
			detachArrivalListener();
		}

		// Сразу устанавливаем финальные размеры
		int finalHeight = ScreenUtils.dpToPx(60);

		if (addressesContainer != null)
		{
			ViewGroup.LayoutParams containerParams = addressesContainer.getLayoutParams();
			containerParams.height = finalHeight;
			addressesContainer.setLayoutParams(containerParams);
		}

		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null)
		{
			params.height = finalHeight;
			setLayoutParams(params);
			requestLayout();
		}

		// Устанавливаем parent в финальное состояние тоже
		ViewParent parent = getParent();
		if (parent instanceof ViewGroup)
		{
			ViewGroup parentGroup = (ViewGroup) parent;
			ViewGroup.LayoutParams parentParams = parentGroup.getLayoutParams();
			if (parentParams != null)
			{
				parentParams.height = finalHeight;
				parentGroup.setLayoutParams(parentParams);
				parentGroup.requestLayout();
			}
		}
	}

	/**
	 * Управляет индикатором загрузки для соответствующего компонента адреса
	 * в зависимости от текущего режима выбора адреса.
	 */
	public void setLoadingIndicator2(boolean b)
	{
		// Departure mode puts the indicator on the departure view; every other mode, including
		// those that setDisplayingType ignores, puts it on the arrival views.
		if (displayingType.equals(AddressDisplayingType.SELECTING_DEPARTURE_ADDRESS))
		{
			departureAddressView.setLoadingIndicator(b);
		}
		else
		{
			arrivalAddressViews.setLoadingIndicator(b);
		}
	}

	/**
	 * Настраивает компонент выбора адресов для конкретного режима отображения.
	 */
	public void setDisplayingType(AddressDisplayingType displayingType)
	{
		this.displayingType = displayingType;

		// Only the two selecting modes act. Any other value is stored but returns before the
		// departure loading indicator is cleared.
		switch (displayingType)
		{
			case SELECTING_DEPARTURE_ADDRESS:
				SavedAddressesProvider.getInstance().setAddressKind(AddressKind.DEPARTURE);
				refreshAddressViews(true);
				arrivalAddressViews.clearSelection();
				break;

			case SELECTING_ARRIVAL_ADDRESS:
				SavedAddressesProvider.getInstance().setAddressKind(AddressKind.ARRIVAL);
				refreshAddressViews(false);
				// Arrival mode keeps an existing arrival selection and picks the first entry only
				// if none is chosen.
				arrivalAddressViews.selectFirstIfNone();
				break;

			default:
				return;
		}

		// Reached from both selecting modes, so a leftover departure spinner is turned off on
		// either mode change.
		departureAddressView.setLoadingIndicator(false);
	}

	public void setListener(AddressSelectionListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Registering this view routes ArrivalAddressViews events into the four ArrivalListener
	 * overrides above.
	 */
	private void attachArrivalListener()
	{
		arrivalAddressViews.setListener(this);
	}

	private void detachArrivalListener()
	{
		arrivalAddressViews.setListener(null);
	}
	
	/**
	 * Listener для взаимодействий с компонентом AddressSelectionView.
	 */
	public interface AddressSelectionListener
	{
		void onArrivalClick();

		void onArrivalEdit();

		void onOrderSwapped();

		void onDepartureSelected();

		void onAddressSelected();

		void onEntranceSelected();

		/**
		 * root is this view and allViews are the departure view's dividers. This view relies on
		 * endAction to attach or detach the arrival listener.
		 */
		void animateShow(final View arrivalAddressView, final View container, final View root, final View[] allViews, final int initialHeight, final int finalHeight, final AnimationCallbacks.AnimationCallback endAction);

		void animateHide(final View arrivalAddressView, final View container, final View root, final View[] allViews, final int finalHeight, final AnimationCallbacks.AnimationCallback endAction);

		/**
		 * Consulted only when expanding, to decide whether the parent may grow to 120dp.
		 */
		boolean canExpand();
	}
}
