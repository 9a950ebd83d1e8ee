package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import data.DataManager;

import fj.NonStrictAddressesDialog;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jj.StickyHeaderDecoration;

import logging.ErrorLogger;

import topbar.BarBackgroundType;
import mapdata.MapMode;

import settings.AppSettings;

import analytics.Analytics;

import crews.Crew;

import paymentmethods.PaymentMethod;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.adapters.ChatAnswersAdapter;
import ru.zenrenix.taxophone.view.adapters.PaddingItemDecoration;
import ru.zenrenix.taxophone.view.adapters.SpacingItemDecoration;
import ru.zenrenix.taxophone.view.view.OrderDisplayStates;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.MessageInputFilter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import utils.DateUtils;
import helpers.NumberFormatter;
import helpers.NumberUtils;
import screen.ScreenUtils;

import app.order.OrderManager;

public class ChatView extends BaseView implements PaddingItemDecoration.MessageListener, NonStrictAddressesDialog.Listener {
	
	/**
	 * STATE is the live chat with input and top bar. HISTORY is read-only, with both hidden.
	 */
	public enum WorkMode {
		STATE, HISTORY
	}
	
	/**
	 * Read once when the class loads and not updated on rotation.
	 */
	public static final int SCREEN_HEIGHT = ScreenUtils.getScreenHeight();
	public static final int KEYBOARD_HEIGHT_THRESHOLD = ScreenUtils.dpToPx(200);
	
	private static final int VISIBLE_ITEMS_THRESHOLD = 1;
	private static final int SEND_MESSAGE_DELAY = 500;
	private static final int UPDATE_DELAY = 1000;
	
	private final CompositeDisposable subscriptions = new CompositeDisposable();
	private final List<String> standardMessages = getStandardMessagesList();
	private TopBarView topBarView;
	private ProgressBar progressBar;
	private ProgressBar sendProgress;
	private EditText messageEdit;
	private TextView noMsgText;
	private ImageView msgBackground;
	private ImageButton currentLocationButton;
	private ImageButton sendButton;
	private RecyclerView messagesRecycler;
	private RecyclerView answersRecycler;
	private PaddingItemDecoration chatAdapter;
	private LinearLayoutManager layoutManager;
	private OrderDisplayStates.OrderDisplayState displayState;
	private Disposable unreadSubscription;
	private Disposable messagesSubscription;
	private Handler handler;
	private Runnable hideRunnable;
	private ChatMessage pendingMessage;
	private TextView messagesCount;
	private View messagesButton;
	private ChatListener listener;
	private Crew crewInfo;
	private Order createdOrder;
	private OrdersHistoryItem historyItem;
	private SheetState sheetState;
	private SheetState sheetStateLast;
	private SheetStateListener sheetStateListener;
	private final ViewTreeObserver.OnGlobalLayoutListener sheetLayoutListener = this::updateSheetState;
	private boolean readAllowed = true;
	private boolean internetAvailable = true;
	private boolean layoutListenerAttached;
	private long firstUnreadId;
	private long lastReadId;
	private WorkMode workMode;
	private boolean scrollToUnread;
	private boolean messagesRequested = false;
	private long oldestMessageId;
	private int historyPageCount;
	private boolean dividerAdded;
	
	public ChatView(Context context) {
		super(context);
		init();
	}
	
	public ChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * OVERRIDE METHODS
	 */
	@Override
	public void refresh() {
		OrderManager orderManager = OrderManager.getInstance();
		
		// Live chat needs a server connection. History does not. Either way an order or history
		// item must be set.
		if ((orderManager.isOrderActive() || (workMode == WorkMode.HISTORY)) && hasOrderOrHistory()) {
			scrollToUnread = true;
			orderManager.setChatListener(workMode);
			
			if (workMode == WorkMode.STATE) {
				loadMessages(isStateEmpty());
				loadOrderMessages();
			} else {
				loadHistoryPage();
			}
			
			updateTopBarTitle();
			updateDriverPhoto();
			updateInputText();
		} else {
			// With nothing to show, the chat closes itself after UPDATE_DELAY ms through
			// onHideTimeout. Only a top-bar click cancels this.
			showNoMessages();
			scheduleRefresh();
		}
	}
	
	@Override
	public void resetSendButton() {
		sendButton.setEnabled(true);
		sendProgress.setAlpha(0f);
		sendButton.setAlpha(1f);
	}
	
	@Override
	public void onConfirm() {
		sendMessage();
	}
	
	@Override
	public void onMessageVisible(long messageId) {
		// Marks the visible message as the first unread boundary, then moves the last-read marker
		// to the latest message.
		markIncomingRead(messageId);
		markLastRead();
	}
	
	@Override
	public void onCoordsClick(long messageId) {
		List<ChatMessage> messages = chatAdapter.getMessages(false);
		
		if ((messages != null) && !messages.isEmpty()) {
			ChatMessage message;
			
			// Only the first message with the matching id is handled.
			for (ChatMessage currentCM : messages) {
				if ((currentCM != null) && (currentCM.getId() == messageId)) {
					message = currentCM;
					
					if (listener != null) {
						String messageText = chatAdapter.getMessageText(message);
						
						if ((messageText != null) && !messageText.isEmpty()) {
							// Accepts "lat,lon" or "lat, lon" with at most one space after the
							// comma. Anything else, including more than two parts, is ignored.
							String[] coordsArray = messageText.split(",\\s?");
							
							if (coordsArray.length == 2) {
								double lat = NumberUtils.parseDouble(coordsArray[0]);
								double lon = NumberUtils.parseDouble(coordsArray[1]);
								
								// A zero latitude or zero longitude is treated as unparsed, so
								// points on the equator or prime meridian never navigate.
								if ((lat != 0d) && (lon != 0d)) {
									Location location = new Location("");
									location.setLatitude(lat);
									location.setLongitude(lon);
									OrderManager.getInstance().setOrderLocation(location);
									DataManager.getInstance().saveLocation(location);
									listener.onNavigate(MapMode.DRIVER_LOCATION);
								}
							}
						}
					}
					
					break;
				}
			}
		}
	}
	
	/**
	 * OVERRIDE LISTENERS
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		addSheetLayoutListener();
		
		if (listener != null) {
			listener.onAttached();
		}
		
		// Re-enables the unread button on scroll. It was suppressed after the user jumped to the
		// end via the button.
		messagesRequested = false;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// The unread poll is stopped first, then a final request is made with lastReadId (STATE
		// mode only), and finally the message poll is stopped.
		cancelUnreadSubscription();
		cancelMessagesSubscriptionRead();
		hideKeyboard(messageEdit);
		cancelMessagesSubscription();
		messagesRequested = false;
		getViewTreeObserver().removeOnGlobalLayoutListener(sheetLayoutListener);
		
		if (listener != null) {
			listener.onDetached();
		}
		
		super.onDetachedFromWindow();
	}
	
	/**
	 * PUBLIC METHODS
	 */
	public void sendLocationMessage(Location location) {
		// The assignment inside the condition sets pendingMessage, and sending happens only when
		// it is non-null. Zero latitude or longitude is rejected.
		if ((location != null) && (location.getLongitude() != 0d) && (location.getLatitude() != 0d)
				&& ((pendingMessage = createLocationMessage(location)) != null)) {
			sendMessage();
		}
	}
	
	public boolean hasScrollableContent() {
		return ((messagesRecycler.computeHorizontalScrollRange() > messagesRecycler.getWidth()) || (messagesRecycler.computeVerticalScrollRange() > messagesRecycler.getHeight()));
	}
	
	public OrderDisplayStates.OrderDisplayState getDisplayState() {
		return displayState;
	}
	
	public int getUnreadCount() {
		List<ChatMessage> messages = chatAdapter.getMessages(false);
		
		if ((lastReadId <= 0) || (messages == null)) {
			return 0;
		}
		
		int messagesLength = messages.size();
		int i;
		
		for (i = 0; i < messagesLength; i++) {
			ChatMessage currentCM = messages.get(i);
			
			if ((currentCM != null) && (currentCM.getId() == lastReadId)) {
				break;
			}
		}
		
		// If lastReadId is not found, the loop leaves i equal to the size and this test fails,
		// giving 0. Otherwise only messages after the last read one count, and the client's own
		// messages are excluded. For example, with 5 messages and the last read at index 1,
		// indices 2 to 4 are checked.
		if (++i < messages.size()) {
			List<ChatMessage> unreadMessages = messages.subList(i, messages.size());
			List<ChatMessage> filteredMessages = new ArrayList<>();
			
			if (!unreadMessages.isEmpty()) {
				for (ChatMessage message : unreadMessages) {
					if ((message != null) && (message.getSenderType() != ChatMessage.SenderType.CLIENT)) {
						filteredMessages.add(message);
					}
				}
			}
			
			return filteredMessages.size();
		}
		
		return 0;
	}
	
	public void reloadOnResume() {
		if (workMode == WorkMode.STATE) {
			cancelUnreadSubscription();
			loadOrderMessages();
			cancelMessagesSubscription();
			loadMessages(false);
		}
	}
	
	public void dispose() {
		if (!subscriptions.isDisposed()) {
			subscriptions.dispose();
		}
	}
	
	/**
	 * An order and a history item are mutually exclusive. Setting one clears the other.
	 */
	public void setCreatedOrder(Order createdOrder) {
		this.createdOrder = createdOrder;
		historyItem = null;
	}
	
	public void setCrewInfo(Crew crewInfo) {
		this.crewInfo = crewInfo;
	}
	
	public void setDisplayState(OrderDisplayStates.OrderDisplayState displayState) {
		this.displayState = displayState;
	}
	
	/**
	 * Clears createdOrder, for the same reason as setCreatedOrder.
	 */
	public void setHistoryItem(OrdersHistoryItem historyItem) {
		this.historyItem = historyItem;
		createdOrder = null;
	}
	
	public void setInternetAvailable(boolean internetAvailable) {
		this.internetAvailable = internetAvailable;
	}
	
	public void setListener(ChatListener listener) {
		this.listener = listener;
	}
	
	public void setWorkMode(WorkMode workMode) {
		this.workMode = workMode;
		updateViewsForMode();
	}
	
	/**
	 * PRIVATE METHODS
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_chat_view, this, true);
		findViews();
		setupMessagesRecycler();
		setupButtonIcons();
		setupTopBar();
		setupSheetListener();
		addTextWatcher();
		setupInputFilters();
		setupTemplatesRecycler();
		addScrollListener();
		addLayoutListener();
		setupSendClick();
		setupLocationClick();
		initState();
		setupMessagesButton();
	}
	
	private void loadOrderMessages() {
		OrderManager orderManager = OrderManager.getInstance();
		unreadSubscription = orderManager
				.pollChatUpdates(getIdForRequest())
				.onBackpressureLatest()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.retry(this::handleError)
				.subscribe(messageId -> onOrderReadMarked(orderManager, messageId), ErrorLogger.getInstance()::logError);
		subscriptions.add(unreadSubscription);
	}
	
	private void loadMessages(boolean loading) {
		if (hasOrderOrHistory()) {
			if (loading) {
				progressBar.setVisibility(VISIBLE);
			}
			
			messagesSubscription = OrderManager.getInstance()
					.pollChatMessages(getIdForRequest())
					.onBackpressureLatest()
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.retry(this::handleError)
					.subscribe(this::onMessagesLoaded, this::onSendError);
			subscriptions.add(messagesSubscription);
		}
	}
	
	/**
	 * Called from a field initializer, which runs after the BaseView constructor, so resources are
	 * available. The order here defines the positions used by onTemplateClick.
	 */
	private List<String> getStandardMessagesList() {
		return Collections.unmodifiableList(new ArrayList<String>() {{
			add(getResources().getString(R.string.chat_answer_hello));
			add(getResources().getString(R.string.chat_answer_where_you));
			add(getResources().getString(R.string.chat_answer_go));
		}});
	}
	
	private void setupInputFilters() {
		// Keeps any filters already set on the field and appends the message filter after them.
		ArrayList<InputFilter> inputFilters = new ArrayList<>(Arrays.asList(messageEdit.getFilters()));
		inputFilters.add(new MessageInputFilter());
		InputFilter[] filters = new InputFilter[inputFilters.size()];
		inputFilters.toArray(filters);
		messageEdit.setFilters(filters);
	}
	
	private void addScrollListener() {
		messagesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				
				if (recyclerView.getVisibility() == VISIBLE) {
					if (!messagesRequested) {
						updateMessagesButton();
					}
					
					// Обрабатываем пэйджинг только тогда, когда скроллим вверх.
					if (dy < 0) {
						ChatMessage message = chatAdapter.getOldestMessage();
						checkHistoryPaging(message);
					}
				}
			}
		});
	}
	
	private void updateMessagesButton() {
		if (workMode == WorkMode.STATE) {
			int unreadCount = getUnreadCount();
			
			if ((unreadCount > 0) && hasScrollableContent()) {
				// Only live chat shows the unread button, and only when the list can scroll. The
				// update is posted 100 ms later.
				messagesButton.postDelayed(() -> showUnreadCount(unreadCount), 100L);
				return;
			}
		}
		
		messagesButton.setVisibility(GONE);
		messagesCount.setText(null);
	}
	
	private void checkHistoryPaging(ChatMessage message) {
		if ((message != null) && (message.getId() > 0) && (workMode == WorkMode.HISTORY)) {
			// The first message seen sets the baseline and counts as 1. Each strictly older
			// message adds one. When the count reaches the page size, the next history page is
			// requested and the count restarts at 0. With a page size of 20, that happens after 19
			// more older messages past the baseline.
			if (oldestMessageId == 0) {
				oldestMessageId = message.getId();
				historyPageCount = 1;
			} else if (message.getId() < oldestMessageId) {
				oldestMessageId = message.getId();
				historyPageCount++;
				
				if (historyPageCount == OrderManager.getInstance().getChatPageSize()) {
					historyPageCount = 0;
					
					if (listener != null) {
						listener.onHistoryPageNeeded();
					}
					
					loadHistoryPage();
				}
			}
		}
	}
	
	/*
		Обработка отправки сообщения.
	 */
	private void sendMessage() {
		if (pendingMessage != null) {
			// Blocks markIncomingRead until a message list arrives again (onMessagesLoaded or
			// onSendSuccessList). Polling is stopped here and restarted through loadMessages on
			// both success and failure.
			readAllowed = false;
			sendButton.setAlpha(0f);
			sendButton.setEnabled(false);
			sendProgress.setAlpha(1f);
			cancelMessagesSubscription();
			
			// Offline, the button stays disabled with its progress shown until the dialog calls
			// onConfirm, which retries, or resetSendButton.
			if (!internetAvailable) {
				showNonStrictAddressesDialog();
				return;
			}
			
			final Disposable sendSubscription = Completable.timer(SEND_MESSAGE_DELAY, TimeUnit.MILLISECONDS)
					.andThen(OrderManager.getInstance().sendChatMessageAsync(pendingMessage))
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(this::onSendSuccess, this::onLoadOrderError);
			subscriptions.add(sendSubscription);
		}
	}
	
	private void onLoadOrderError(Throwable throwable) throws Exception {
		// Shows the offline dialog, restores the send button and restarts polling without the
		// progress bar.
		showNonStrictAddressesDialog();
		onSendError(throwable);
		loadMessages(false);
	}
	
	private void onSendSuccess(boolean getPrice) {
		// Must run before pendingMessage is cleared, because appendPendingMessage adds that object
		// to the list.
		appendPendingMessage();
		loadMessages(isStateEmpty());
		messageEdit.setText(null);
		sendButton.setEnabled(true);
		pendingMessage = null;
		sendProgress.setAlpha(0f);
		sendButton.setAlpha(1f);
		final List<ChatMessage> messages = chatAdapter.getMessages(true);
		
		if ((messages != null) && !messages.isEmpty()) {
			// Scrolls to the end only if the message before the appended one was the latest,
			// meaning the user was at the bottom before sending.
			if (isLastVisibleItem(true)) {
				scrollToPosition(messages.size() - 1);
			}
		}
		
		OrderManager.getInstance().setPendingChatMessage(null);
	}
	
	/*
		Стандартные ответы и сама кнопка отправки.
	 */
	private void setupSendClick() {
		sendButton.setOnClickListener(this::onSendClick);
	}
	
	private void setupLocationClick() {
		currentLocationButton.setOnClickListener(this::onLocationClick);
	}
	
	private void setupTemplatesRecycler() {
		final ChatAnswersAdapter adapter = new ChatAnswersAdapter();
		adapter.setAnswers(standardMessages);
		adapter.setOnItemClickListener(this::onTemplateClick);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		
		// Guards against adding the spacing decoration twice.
		if (!dividerAdded) {
			dividerAdded = true;
			SpacingItemDecoration dividerItemDecoration = new SpacingItemDecoration(getContext(), R.dimen.normal_margin);
			answersRecycler.addItemDecoration(dividerItemDecoration);
		}
		
		// Templates start transparent and are shown by showMessages or onSheetStateChanged only
		// for an empty chat.
		answersRecycler.setAlpha(0f);
		answersRecycler.setLayoutManager(layoutManager);
		answersRecycler.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	private void setupSheetListener() {
		sheetStateListener = this::onSheetStateChanged;
	}
	
	private void addLayoutListener() {
		// The flag keeps a single listener registered. The listener removes itself only once a
		// latest message exists, and showMessages registers it again after each STATE update.
		if (!layoutListenerAttached) {
			layoutListenerAttached = true;
			
			messagesRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					ChatMessage latestMessage = chatAdapter.getLatestMessage();
					
					if (latestMessage != null) {
						messagesRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						layoutListenerAttached = false;
						
						// lastReadId only moves forward, so an older latest message never sends a
						// read update.
						if (lastReadId < latestMessage.getId()) {
							lastReadId = latestMessage.getId();
							OrderManager.getInstance().setLastReadMessage(latestMessage.getId());
							OrderManager.getInstance().sendOrderStatus(false);
						}
					}
				}
			});
		}
	}
	
	private void markIncomingRead(long messageId) {
		List<ChatMessage> messages = chatAdapter.getMessages(true);
		
		if ((messages != null) && !messages.isEmpty()) {
			for (ChatMessage currentCM : messages) {
				// firstUnreadId only grows, and nothing is sent while a send is in progress
				// (readAllowed false).
				if ((currentCM != null) && (currentCM.getId() == messageId) && (currentCM.getId() > firstUnreadId) && readAllowed) {
					firstUnreadId = currentCM.getId();
					OrderManager.getInstance().setLastDeliveredMessage(firstUnreadId);
					break;
				}
			}
		}
	}
	
	private void markLastRead() {
		List<ChatMessage> messages = chatAdapter.getMessages(true);
		
		if ((messages != null) && !messages.isEmpty()) {
			ChatMessage latestMessage = chatAdapter.getLatestMessage();
			
			if ((latestMessage != null) && (latestMessage.getId() > lastReadId)) {
				lastReadId = latestMessage.getId();
				OrderManager.getInstance().setLastReadMessage(latestMessage.getId());
				OrderManager.getInstance().sendOrderStatus(false);
			}
		}
	}
	
	private void addTextWatcher() {
		messageEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Input is tracked only while the chat is VISIBLE, so text typed while hidden
				// leaves pendingMessage unchanged.
				if (displayState == OrderDisplayStates.OrderDisplayState.VISIBLE) {
					// This call is overridden by the next one. Whitespace-only text yields a null
					// message, so the button ends up disabled.
					sendButton.setEnabled(!s.toString().isEmpty());
					pendingMessage = createTextMessage();
					sendButton.setEnabled(pendingMessage != null);
				}
			}
		});
	}
	
	private void updateSheetState() {
		// Treats the window as having the keyboard open when the screen is more than 200dp taller
		// than this view. For example, with a 2000px screen, a 1200px view and 200dp at 550px, the
		// 800px difference means opened.
		sheetState = ((SCREEN_HEIGHT - getHeight()) > KEYBOARD_HEIGHT_THRESHOLD) ? SheetState.STATE_OPENED : SheetState.STATE_CLOSED;
		
		// The listener fires only on a real change while the chat is VISIBLE. sheetStateLast is
		// updated regardless, so a change made while hidden is never reported later.
		if ((sheetStateLast != sheetState) && (displayState == OrderDisplayStates.OrderDisplayState.VISIBLE)) {
			sheetStateListener.onStateChanged(sheetState);
		}
		
		sheetStateLast = sheetState;
	}
	
	private void onSheetStateChanged(SheetState sheetState) {
		List<ChatMessage> messages = chatAdapter.getMessages(true);
		
		if (sheetState == SheetState.STATE_OPENED) {
			answersRecycler.setAlpha(0f);
			
			if (((messages != null) && !messages.isEmpty()) && isLastVisibleItem(false)) {
				scrollToPosition(messages.size() - 1);
			}
		} else if ((sheetState == SheetState.STATE_CLOSED) && ((messages == null) || messages.isEmpty())) {
			// Templates reappear only when the keyboard is closed and there are no messages.
			answersRecycler.setAlpha(1f);
		}
	}
	
	private void addSheetLayoutListener() {
		getViewTreeObserver().addOnGlobalLayoutListener(sheetLayoutListener);
	}
	
	private void setupMessagesButton() {
		messagesButton.setVisibility(GONE);
		messagesCount.setText(null);
		ImageView msgImage = findViewById(R.id.messages_img);
		msgImage.setImageDrawable(BitmapUtils.A(R.drawable.ic_chat_bottom, R.color.white));
		findViewById(R.id.messages_clickable).setOnClickListener(this::onMessagesButtonClick);
	}
	
	private void showUnreadCount(int count) {
		messagesButton.setVisibility(VISIBLE);
		messagesCount.setText(String.valueOf(count));
	}
	
	/*
		Настройка отображения списка сообщений.
	 */
	private void setupMessagesRecycler() {
		chatAdapter = new PaddingItemDecoration();
		chatAdapter.setListener(this);
		layoutManager = new LinearLayoutManager(getContext());
		messagesRecycler.setLayoutManager(layoutManager);
		StickyHeaderDecoration stickyHeaderDecoration = new StickyHeaderDecoration(chatAdapter);
		messagesRecycler.addItemDecoration(stickyHeaderDecoration);
		messagesRecycler.setAdapter(chatAdapter);
		float margin = getResources().getDimension(R.dimen.small_margin);
		PaddingItemDecoration.ItemSpacingDecoration itemDecoration = new PaddingItemDecoration.ItemSpacingDecoration((int) margin, 0);
		messagesRecycler.addItemDecoration(itemDecoration);
	}
	
	/*
		Верхняя панель. Информация о водителе, кнопка закрытия, название окна.
	 */
	private void setupTopBar() {
		topBarView.setShouldShowTitle(true);
		topBarView.setBackButtonVisibility(true, false);
		topBarView.setBackgroundType(BarBackgroundType.WHITE);
		topBarView.setBackBackgroundType(BarBackgroundType.WHITE);
		topBarView.setCloseByTouching(false);
		topBarView.setClickListener(this::onTopBarClick);
		topBarView.setTitleLargeStyle();
		topBarView.refresh();
	}
	
	private void updateTopBarTitle() {
		if (crewInfo != null) {
			topBarView.setTitles(crewInfo.getName(), crewInfo.getCarDescription());
		} else {
			topBarView.setTitle(null);
		}
		topBarView.refresh();
	}
	
	private void loadDriverPhoto() {
		final Disposable loadSubscription = AppSettings.getInstance().fetchDriverPhoto(crewInfo)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::setDriverImage, ErrorLogger.getInstance()::logError);
		subscriptions.add(loadSubscription);
	}
	
	private void updateDriverPhoto() {
		if (crewInfo != null) {
			// A missing or empty photo is fetched. A present one is decoded directly.
			if ((crewInfo.getPhoto() == null) || crewInfo.getPhoto().isEmpty()) {
				loadDriverPhoto();
			} else {
				setDriverImage(crewInfo);
			}
		} else {
			Drawable drawable;
			
			// Without crew info, the placeholder is shown only if driver photos are enabled.
			if (AppSettings.getInstance().isDriverPhotoShown()) {
				drawable = BitmapUtils.A(R.drawable.ic_driver, R.color.secondary_text_color);
			} else {
				drawable = null;
			}
			
			topBarView.setDriverPhoto(drawable);
			topBarView.refresh();
		}
	}
	
	/*
		Закрывает чат с задержкой, если показывать нечего.
	 */
	private void scheduleRefresh() {
		handler = new Handler();
		hideRunnable = this::onHideTimeout;
		handler.postDelayed(hideRunnable, UPDATE_DELAY);
	}
	
	private void initState() {
		displayState = OrderDisplayStates.OrderDisplayState.HIDDEN;
		sheetState = sheetStateLast = SheetState.STATE_CLOSED;
		// Read markers are seeded from these OrderManager values, not from the messages
		// themselves.
		lastReadId = OrderManager.getInstance().getRouteTime();
		firstUnreadId = OrderManager.getInstance().getOrderServerTime();
	}
	
	private void setupButtonIcons() {
		currentLocationButton.setImageDrawable(BitmapUtils.p(R.drawable.ic_get_current_location, R.color.no_msg_text_color, R.color.attrs_divider_color));
		sendButton.setImageDrawable(BitmapUtils.p(R.drawable.ic_send_message, R.color.accent, R.color.accent_darken));
	}
	
	private void updateViewsForMode() {
		View msgGroup = findViewById(R.id.new_msg_group);
		msgGroup.setVisibility((workMode == WorkMode.STATE) ? VISIBLE : GONE);
		topBarView.setVisibility((workMode == WorkMode.STATE) ? VISIBLE : GONE);
		
		if (chatAdapter != null) {
			chatAdapter.setWorkMode(workMode);
		}
	}
	
	private void findViews() {
		topBarView = findViewById(R.id.top_bar_view);
		noMsgText = findViewById(R.id.no_msg_text);
		msgBackground = findViewById(R.id.msg_background);
		currentLocationButton = findViewById(R.id.get_current_location);
		sendButton = findViewById(R.id.send_message);
		sendButton.setEnabled(false);
		messageEdit = findViewById(R.id.message_txt);
		answersRecycler = findViewById(R.id.answers_templates_recycler);
		messagesRecycler = findViewById(R.id.messages_recycler);
		// Stays invisible until the first non-empty list is shown.
		messagesRecycler.setVisibility(INVISIBLE);
		messagesButton = findViewById(R.id.messages_button);
		messagesCount = findViewById(R.id.messages_count);
		progressBar = findViewById(R.id.progress);
		progressBar.setVisibility(GONE);
		sendProgress = findViewById(R.id.send_message_progress);
		sendProgress.setAlpha(0f);
	}
	
	private boolean isLastVisibleItem(boolean itemBeforeLast) {
		PaddingItemDecoration messagesAdapter = chatAdapter;
		List<ChatMessage> messages = messagesAdapter.getMessages(true);
		
		if ((messages == null) || messages.isEmpty()) {
			return false;
		}
		
		// VISIBLE_ITEMS_THRESHOLD is 1, so true compares the second-to-last entry and false the
		// last entry with the adapter's latest message. With true and only one message, there is
		// no earlier entry, so true is returned.
		if (itemBeforeLast && (messages.size() <= VISIBLE_ITEMS_THRESHOLD)) {
			return true;
		}
		
		ChatMessage biggestMessage = itemBeforeLast
				? messages.get(messages.size() - VISIBLE_ITEMS_THRESHOLD - 1)
				: messages.get(messages.size() - VISIBLE_ITEMS_THRESHOLD);
		ChatMessage latestMessage = messagesAdapter.getLatestMessage();
		return ((biggestMessage != null) && (latestMessage != null) && (biggestMessage.getId() == latestMessage.getId()));
	}
	
	private void scrollToPosition(int position) {
		messagesRecycler.smoothScrollToPosition(position);
	}
	
	private void appendPendingMessage() {
		List<ChatMessage> messages = chatAdapter.getMessages(false);
		
		if (messages == null) {
			messages = new ArrayList<>();
			messages.add(pendingMessage);
			chatAdapter.setMessages(messages);
			chatAdapter.notifyItemInserted(0);
			
			if (!messages.isEmpty()) {
				showMessages(messages);
			}
		} else {
			messages.add(pendingMessage);
			chatAdapter.setMessages(messages);
			chatAdapter.notifyItemInserted(chatAdapter.getItemCount() - 1);
		}
	}
	
	private void onSendSuccessList(List<ChatMessage> messages) throws Exception {
		if (workMode == WorkMode.STATE) {
			readAllowed = true;
		}
		
		showMessages(messages);
		
		if (listener != null) {
			listener.onMessagesLoaded();
		}
	}
	
	private void onSendError(Throwable throwable) {
		ErrorLogger.getInstance().logError(throwable);
		progressBar.setVisibility(GONE);
		
		// The send button exists only in live chat, so history errors just hide the progress bar.
		if (workMode == WorkMode.STATE) {
			sendButton.setEnabled(true);
			sendProgress.setAlpha(0f);
			sendButton.setAlpha(1f);
		}
	}
	
	private void onReadMarked(OrderManager orderManager, Long messageId) throws Exception {
		// Reports true only when the confirmed id still equals the current lastReadId, which may
		// have advanced meanwhile.
		orderManager.sendOrderStatus(messageId == lastReadId);
	}
	
	private void onOrderReadMarked(OrderManager orderManager, Long messageId) throws Exception {
		orderManager.sendOrderStatus(messageId == lastReadId);
	}
	
	private void onMessagesLoaded(List<ChatMessage> messages) throws Exception {
		readAllowed = true;
		showMessages(messages);
	}
	
	private void showMessages(List<ChatMessage> messages) {
		progressBar.setVisibility(GONE);
		
		if ((messages != null) && !messages.isEmpty()) {
			// History batches are merged into what is shown, while live chat replaces the whole
			// list.
			if (workMode == WorkMode.HISTORY) {
				mergeHistoryMessages(messages);
			} else {
				chatAdapter.setMessages(messages);
				chatAdapter.notifyDataSetChanged();
				addLayoutListener();
			}
			
			hideNoMessages();
			messagesRecycler.setVisibility(VISIBLE);
			answersRecycler.setAlpha(0f);
			
			// This is a one-shot flag set by refresh. STATE scrolls to the first unread message,
			// or to 0 if firstUnreadId is not in the list. HISTORY scrolls to the last index of
			// the batch just received.
			if (scrollToUnread) {
				scrollToUnread = false;
				
				if (workMode == WorkMode.STATE) {
					layoutManager.scrollToPositionWithOffset(getFirstUnreadMessagePos(), 0);
				} else {
					layoutManager.scrollToPositionWithOffset(messages.size() - 1, 0);
				}
			}
			
			updateMessagesButton();
		} else {
			showNoMessages();
			
			if (sheetState == SheetState.STATE_CLOSED) {
				answersRecycler.setAlpha(1f);
			}
		}
	}
	
	private void mergeHistoryMessages(List<ChatMessage> messages) {
		List<ChatMessage> oldMessages = chatAdapter.getMessages(true);
		
		if ((oldMessages == null) || oldMessages.isEmpty()) {
			chatAdapter.setMessages(messages);
			chatAdapter.notifyDataSetChanged();
		} else {
			chatAdapter.setMessages(messages);
			List<ChatMessage> newMessages = chatAdapter.getMessages(true);
			
			if ((newMessages == null) || newMessages.isEmpty()) {
				return;
			}
			
			int newMessagesLength = newMessages.size();
			
			// Each entry that is absent from the old list, and each whose status differs from the
			// old entry with the same id, is passed by its index to the adapter.
			for (int i = 0; i < newMessagesLength; i++) {
				ChatMessage newMessage = newMessages.get(i);
				
				if (newMessage != null) {
					if (!oldMessages.contains(newMessage)) {
						chatAdapter.notifyItemInserted(i);
					} else {
						ChatMessage oldMessage = findMessageById(newMessage.getId());
						
						if ((oldMessage != null) && (oldMessage.getStatus() != newMessage.getStatus())) {
							chatAdapter.notifyItemChanged(i);
						}
					}
				}
			}
		}
	}
	
	private ChatMessage findMessageById(long messageId) {
		List<ChatMessage> messages = chatAdapter.getMessages(false);
		
		if ((messages == null) || messages.isEmpty()) {
			return null;
		}
		
		for (ChatMessage message : messages) {
			if ((message != null) && (message.getId() == messageId)) {
				return message;
			}
		}
		
		return null;
	}
	
	private void showNoMessages() {
		noMsgText.setText(R.string.chat_no_msg);
		noMsgText.setVisibility(VISIBLE);
		msgBackground.setVisibility(VISIBLE);
	}
	
	private void hideNoMessages() {
		noMsgText.setText(null);
		noMsgText.setVisibility(GONE);
		msgBackground.setVisibility(GONE);
	}
	
	private void onHideTimeout() {
		if (listener != null) {
			listener.onClose();
		}
	}
	
	/**
	 * False when no listener is set.
	 */
	private boolean handleError(Throwable throwable) {
		return ((listener != null) && listener.handleError(throwable));
	}
	
	private void updateInputText() {
		if (pendingMessage != null) {
			messageEdit.setText(pendingMessage.getText());
		} else {
			messageEdit.setText(null);
		}
	}
	
	private int getFirstUnreadMessagePos() {
		List<ChatMessage> messages = chatAdapter.getMessages(true);
		
		if ((messages != null) && !messages.isEmpty()) {
			int messagesLength = messages.size();
			
			for (int i = 0; i < messagesLength; i++) {
				ChatMessage currentCM = messages.get(i);
				
				if ((currentCM != null) && (currentCM.getId() == firstUnreadId)) {
					return i;
				}
			}
		}
		
		return 0;
	}
	
	private void setDriverImage(Crew crewInfo) {
		if (AppSettings.getInstance().isDriverPhotoShown()) {
			// A null photo or the literal "No photo" shows the placeholder icon. Bytes that do not
			// decode to a bitmap leave the current photo unchanged.
			if ((crewInfo.getPhoto() != null) && !crewInfo.getPhoto().equals("No photo")) {
				// Flag 0 is Base64.DEFAULT.
				byte[] photoBytes = Base64.decode(crewInfo.getPhoto(), 0);
				Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
				
				if (bitmap != null) {
					final Bitmap roundedImage = BitmapUtils.f(bitmap);
					topBarView.setDriverPhoto(new BitmapDrawable(getResources(), roundedImage));
				}
			} else {
				topBarView.setDriverPhoto(BitmapUtils.A(R.drawable.ic_driver, R.color.secondary_text_color));
			}
		} else {
			topBarView.setDriverPhoto(null);
		}
		topBarView.refresh();
	}
	
	private boolean isStateEmpty() {
		List<ChatMessage> stateData = chatAdapter.getMessages(true);
		// Only live chat counts as empty here. It decides whether loadMessages shows the progress
		// bar.
		return ((workMode == WorkMode.STATE) && ((stateData == null) || stateData.isEmpty()));
	}
	
	private void loadHistoryPage() {
		if (hasOrderOrHistory()) {
			progressBar.setVisibility(VISIBLE);
			final Disposable disposable = OrderManager.getInstance().getChatMessagesAsync(getIdForRequest()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
					.subscribe(this::onSendSuccessList, this::onSendError);
			subscriptions.add(disposable);
		}
	}
	
	private boolean hasOrderOrHistory() {
		return ((createdOrder != null) || (historyItem != null));
	}
	
	/**
	 * Returns -1 when neither source is set. Callers guarded by hasOrderOrHistory never see it.
	 */
	private long getIdForRequest() {
		if (createdOrder != null) {
			return createdOrder.getId();
		}
		
		if (historyItem != null) {
			return historyItem.getOrderId();
		}
		
		return -1L;
	}
	
	private void sendCoordsAnalytics() {
		Bundle bundle = new Bundle();
		Analytics.getInstance().logEvent("on_chat_coord", bundle);
	}
	
	private void cancelUnreadSubscription() {
		if ((unreadSubscription != null) && !unreadSubscription.isDisposed()) {
			unreadSubscription.dispose();
		}
	}
	
	private void cancelMessagesSubscription() {
		if ((messagesSubscription != null) && !messagesSubscription.isDisposed()) {
			messagesSubscription.dispose();
		}
	}
	
	private void cancelMessagesSubscriptionRead() {
		// Runs only in live chat once a positive lastReadId exists.
		if ((lastReadId > 0) && (workMode == WorkMode.STATE)) {
			final OrderManager orderManager = OrderManager.getInstance();
			final Disposable readSubscription = orderManager
					.fetchOrderCostAsync(lastReadId)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(messageId -> onReadMarked(orderManager, messageId), ErrorLogger.getInstance()::logError);
			subscriptions.add(readSubscription);
		}
	}
	
	private void cancelHideTask() {
		if ((handler != null) && (hideRunnable != null)) {
			handler.removeCallbacks(hideRunnable);
			handler = null;
			hideRunnable = null;
		}
	}
	
	private ChatMessage createTextMessage() {
		if ((messageEdit.getText() != null) && !messageEdit.getText().toString().trim().isEmpty()) {
			ChatMessage message = new ChatMessage(messageEdit.getText().toString().trim());
			message.setStatus(ChatMessage.Status.SENDING);
			// This is a temporary local id for a text message still being sent. Location messages
			// use -1 instead.
			message.setId(NumberUtils.randomInt(0, Integer.MAX_VALUE - 1));
			message.setSenderType(ChatMessage.SenderType.CLIENT);
			message.setReceiverType(ChatMessage.SenderType.DRIVER);
			
			PaymentMethod tariff = OrderManager.getInstance().getCurrentPaymentMethod();
			// Without a current tariff, the message gets no time.
			if (tariff != null) {
				message.setTime(DateUtils.getTimestamp(new Date(), tariff));
			}
			
			return message;
		}
		
		return null;
	}
	
	private ChatMessage createLocationMessage(Location location) {
		if (location != null) {
			String formattedCords = formatCoords(location);
			
			if (formattedCords != null) {
				String[] splitArray = formattedCords.split(",");
				
				if (splitArray.length == 2) {
					// formatCoords output splits on "," into two parts, the second keeping its
					// leading space. For example, "55.750000, 37.600000" becomes
					// ###{"coords":[55.750000, 37.600000]}###. If the split does not give two
					// parts, the raw text is sent unwrapped.
					formattedCords = String.format("###{\"coords\":[%1$s,%2$s]}###", splitArray[0], splitArray[1]);
				}
				
				ChatMessage message = new ChatMessage(formattedCords);
				message.setStatus(ChatMessage.Status.SENDING);
				message.setId(-1);
				message.setSenderType(ChatMessage.SenderType.CLIENT);
				message.setReceiverType(ChatMessage.SenderType.DRIVER);
				
				PaymentMethod tariff = OrderManager.getInstance().getCurrentPaymentMethod();
				if (tariff != null) {
					message.setTime(DateUtils.getTimestamp(new Date(), tariff));
				}
				
				return message;
			}
		}
		
		return null;
	}
	
	/**
	 * Builds "lat, lon" with exactly six decimals each, padding the fraction with zeros when
	 * rounding leaves fewer digits. For example, 55.75 and 37.6 become "55.750000, 37.600000". A
	 * string without a dot is left as is.
	 */
	private String formatCoords(Location lastLocation) {
		if (lastLocation != null) {
			String lat = String.valueOf(NumberUtils.round(lastLocation.getLatitude(), 6));
			String lon = String.valueOf(NumberUtils.round(lastLocation.getLongitude(), 6));
			
			if (lat.contains(".")) {
				String leftPart = lat.substring(0, lat.indexOf("."));
				String rightPart = lat.substring(lat.indexOf(".") + 1);
				lat = leftPart + (char) 46 + ((rightPart.length() < 6) ? (rightPart + NumberFormatter.repeat("0", 6 - rightPart.length())) : rightPart);
			}
			
			if (lon.contains(".")) {
				String leftPart = lon.substring(0, lon.indexOf("."));
				String rightPart = lon.substring(lon.indexOf(".") + 1);
				lon = leftPart + (char) 46 + ((rightPart.length() < 6) ? (rightPart + NumberFormatter.repeat("0", 6 - rightPart.length())) : rightPart);
			}
			
			return (lat + ", " + lon);
		}
		
		return null;
	}
	
	private void showNonStrictAddressesDialog() {
		NonStrictAddressesDialog fragment = new NonStrictAddressesDialog();
		fragment.setListener(this);
		fragment.setCancelable(false);
		
		if (getContext() instanceof AppCompatActivity) {
			fragment.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG");
		}
	}
	
	private void onSendClick(View view) {
		if (pendingMessage != null) {
			sendMessage();
		}
	}
	
	private void onTopBarClick(View view) {
		if (listener != null) {
			cancelHideTask();
			listener.onClose();
		}
	}
	
	private void onMessagesButtonClick(View view) {
		if (workMode == WorkMode.STATE) {
			List<ChatMessage> messages = chatAdapter.getMessages(true);
			
			if ((messages != null) && !messages.isEmpty()) {
				scrollToPosition(messages.size() - 1);
				// Until the next attach or detach, scrolling no longer updates the unread button.
				messagesRequested = true;
				messagesButton.setVisibility(GONE);
				messagesCount.setText(null);
			}
		}
	}
	
	private void onLocationClick(View view) {
		if (listener != null) {
			listener.onNavigate(MapMode.CHAT);
			sendCoordsAnalytics();
		}
	}
	
	private void onTemplateClick(int position) {
		List<ChatMessage> messages = chatAdapter.getMessages(true);
		
		// Templates only fill the input while the chat is empty.
		if ((messages == null) || messages.isEmpty()) {
			messageEdit.setText(standardMessages.get(position));
		}
	}
	
	/*
		LISTENERS
	 */
	public interface SheetStateListener {
		
		void onStateChanged(SheetState sheetState);
	}
	
	public interface ChatListener {
		
		void onMessagesLoaded();
		
		void onNavigate(MapMode type);
		
		void onHistoryPageNeeded();
		
		boolean handleError(Throwable throwable);
		
		void onClose();
		
		void onAttached();
		
		void onDetached();
	}
	
	/*
		ASSIST CLASSES
	 */
	enum SheetState {
		STATE_OPENED, STATE_CLOSED
	}
}
