/*
 * Fills a detail page for one crew type from app-wide singletons: order state, payment formatting,
 * authorization and the SybeRa and GarlaVex managers. onViewCreated restores the crew type by id
 * if needed, binds the views, then refreshContent runs the update methods in order, each one
 * reading the current order state. The price and minimum-price views are shown, cleared or hidden
 * by a chain of early-return checks built on isOrderEstimateAvailable. The crew image loads
 * through Glide, and the constraints around it are rebuilt so the cars text moves up when no image
 * is shown. Scroll position of the description is reported to an external listener, but only while
 * the fragment is resumed.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.transition.TransitionManager;

import address.Address2;
import auth.AuthProvider;
import app.base.BaseFragment;
import companies.TaxiCompany;
import app.formatting.CompanyFormatter;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import app.order.OrderManager;
import app.sybera.SybeRaManager;
import app.payments.PaymentManager;
import helpers.NumberFormatter;
import screen.ScreenUtils;
import app.utils.WebClientFactory;
import app.garlavex.GarlaVexManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;

import crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ManagedCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.CrewSelectionView;

/**
 * Detail page for one crew type: price, picture, cars and tariff description. crewType is set by
 * newInstance, which keeps its id in the arguments for a page the system recreates, and may be
 * null. Most updates skip work in that case.
 */
public class CrewGroupDetailFragment extends BaseFragment
{
    /**
     * Argument key holding the crew type id; it is written only when newInstance receives a type
     * with a non-null id.
     */
    private static final String ARG_CREW_TYPE_ID = "crew_type_id";

    private TextView crewGroupName;
    private TextView currentPrice;
    private TextView minPrice;
    private TextView priceWithDiscount;
    private ImageView crewTypeImage;
    private TextView tariffCars;
    private TextView tariffDesc;
    private WebView tariffHtmlDesc;
    private TextView tariffIncMsg;
    private TextView tariffIncComment;
    private ImageView incImageView;
    private Group tariffIncGroup;
    private ImageButton infoImageView;
    private ProgressBar imageLoadWaitBar;
    private NestedScrollView tariffDescScroll;
    private ProgressBar pageLoadBar;
    private ConstraintLayout root;

    private CrewType crewType;
    private CrewSelectionView.CrewSelectionListener scrollListener;
    /**
     * Set in onResume and cleared in onPause; scroll callbacks reach the listener only while this
     * is true.
     */
    private boolean resumed;

    public static CrewGroupDetailFragment newInstance(CrewType crewType)
    {
        CrewGroupDetailFragment fragment = new CrewGroupDetailFragment();
        fragment.crewType = crewType;
        Bundle arguments = new Bundle();
        if (crewType != null && crewType.getId() != null)
            arguments.putInt(ARG_CREW_TYPE_ID, crewType.getId());
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_crew_group_detail_info, container, false);
    }

    @Override
    public void onPause()
    {
        // Cleared before the pause report, so no later scroll event can override it. The listener
        // is then told the page can scroll both ways.
        resumed = false;
        if (scrollListener != null)
            scrollListener.onScrolled(true, true);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        resumed = true;
        // Reports the current position at once, because the listener was given a placeholder state
        // on the last pause.
        notifyScrollState();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // A page the system recreates has no crewType field. It is looked up by the saved id;
        // without an id it stays null and refreshContent does nothing.
        if (crewType == null && requireArguments().containsKey(ARG_CREW_TYPE_ID))
            crewType = CrewTypeManager.getInstance().getCrewTypeById(requireArguments().getInt(ARG_CREW_TYPE_ID));
        bindViews(view);
        refreshContent();
    }

    private void bindViews(View view)
    {
        root = view.findViewById(R.id.root);
        crewGroupName = view.findViewById(R.id.crew_group_name);
        currentPrice = view.findViewById(R.id.current_price);
        minPrice = view.findViewById(R.id.min_price);
        priceWithDiscount = view.findViewById(R.id.price_with_discount);
        crewTypeImage = view.findViewById(R.id.crew_type_image);
        tariffCars = view.findViewById(R.id.tariff_cars);
        tariffDesc = view.findViewById(R.id.tariff_desc);
        tariffHtmlDesc = view.findViewById(R.id.tariff_html_desc);
        tariffIncMsg = view.findViewById(R.id.tariff_inc_msg);
        tariffIncComment = view.findViewById(R.id.tariff_inc_comment);
        incImageView = view.findViewById(R.id.inc_image_view);
        tariffIncGroup = view.findViewById(R.id.tariff_inc_group);
        infoImageView = view.findViewById(R.id.info_image_view);
        imageLoadWaitBar = view.findViewById(R.id.image_load_wait_bar);
        tariffDescScroll = view.findViewById(R.id.tariff_desc_scroll);
        pageLoadBar = view.findViewById(R.id.page_load_bar);
        // These three calls need the scroll view and price view found just above, so they must
        // stay after the lookups.
        strikeThroughPrice();
        setupScrollListener();
        setupOverScroll();
    }

    private void setupOverScroll()
    {
        // Over-scroll is turned on only above API level R, that is from Android 12 onward; older
        // versions never over-scroll.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
            tariffDescScroll.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        else
            tariffDescScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView()
    {
        tariffHtmlDesc.getSettings().setJavaScriptEnabled(true);
        tariffHtmlDesc.getSettings().setDomStorageEnabled(true);
        tariffHtmlDesc.getSettings().setBuiltInZoomControls(true);
        tariffHtmlDesc.getSettings().setDisplayZoomControls(false);
        tariffHtmlDesc.getSettings().setUseWideViewPort(true);
        tariffHtmlDesc.getSettings().setAppCacheEnabled(false);
        tariffHtmlDesc.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A scale of 0 leaves the WebView's default scaling in place, which works together with
        // the wide viewport set above.
        tariffHtmlDesc.setInitialScale(0);

        tariffHtmlDesc.setWebChromeClient(new WebChromeClient());
        tariffHtmlDesc.setWebViewClient(WebClientFactory.createClient(pageLoadBar, getContext()));
        // A null crew type loads a wrapped empty string rather than skipping the load.
        String html = NumberFormatter.wrapHtml(crewType != null ? crewType.getHtmlDescription() : "");
        tariffHtmlDesc.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        // The long-press handler consumes the event and long clicks are disabled, so no selection
        // or context menu appears.
        tariffHtmlDesc.setOnLongClickListener(CrewGroupDetailFragment::onWebViewLongClick);
        tariffHtmlDesc.setLongClickable(false);
        tariffHtmlDesc.setHapticFeedbackEnabled(false);
    }

    private void strikeThroughPrice()
    {
        // Adds the strike-through flag to the existing flags instead of replacing them; this view
        // holds the price before the tips limit.
        priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    private void setupScrollListener()
    {
        tariffDescScroll.setOnScrollChangeListener(this::onScrollChanged);
    }

    private void onScrollChanged(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
    {
        if (resumed)
            notifyScrollState();
    }

    // Reports whether the description can still be scrolled down and up; a non-scrollable one counts as scrollable down
    private void notifyScrollState()
    {
        // Direction 1 checks downward and -1 checks upward.
        boolean canScrollDown = tariffDescScroll.canScrollVertically(1);
        boolean canScrollUp = tariffDescScroll.canScrollVertically(-1);
        if (scrollListener != null)
            scrollListener.onScrolled(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
    }

    public void setScrollListener(CrewSelectionView.CrewSelectionListener scrollListener)
    {
        this.scrollListener = scrollListener;
    }

    private void refreshContent()
    {
        // Every update below assumes a non-null crewType, even where it also checks for null
        // itself.
        if (crewType != null)
        {
            updateCrewGroupName();
            loadCrewImage();
            updateMinPrice();
            updatePriceViews();
            updateTariffCars();
            updateTariffDescription();
            updateInfoButton();
            updateTariffIncrease();
        }
    }

    private void updatePriceViews()
    {
        // With SybeRa active or the price hidden, and an estimate available, only the minimum
        // price is hidden; currentPrice keeps whatever text it had.
        if ((SybeRaManager.getInstance().isActive() || crewType.isPriceHidden()) && isOrderEstimateAvailable())
        {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
            return;
        }
        if (SybeRaManager.getInstance().isActive() && isOrderEstimateAvailable())
        {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
            return;
        }
        OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
        if (preliminaryInfo == null || !isOrderEstimateAvailable() || !OrderManager.getInstance().isOrderEnabled())
        {
            currentPrice.setText(null);
            return;
        }
        if (!AuthProvider.getInstance().isAuthorized())
        {
            currentPrice.setText(null);
            return;
        }
        if (crewType instanceof ManagedCrewType)
            crewType.setOrderCreatedNow(OrderManager.getInstance().isOrderCreatedNow());
        OrderPreliminaryInfo.Cost crewTypeCost = preliminaryInfo.getCostFor(crewType);
        String tildaPrefix = "";
        // A "~" marks an approximate price: it is used only for non-fixed tariffs with a positive
        // cost. For example, a non-fixed cost of 350 shows as "~" plus the formatted 350, and a
        // cost of 0 shows no tilde.
        if (!crewType.isFixedCost() && crewTypeCost.getCost() > 0)
            tildaPrefix = "~";
        // Custom payment uses formatAmount and skips the tips comparison, so priceWithDiscount is
        // not touched on this path.
        if (OrderManager.getInstance().isCustomPaymentEnabled())
        {
            String formatValue = PaymentManager.getInstance().formatAmount(crewTypeCost.getCost());
            currentPrice.setText(String.format("%1$s%2$s", tildaPrefix, formatValue));
        }
        else
        {
            double applyTipsPrice = PaymentManager.getInstance().applyTipsLimit(crewTypeCost.getCost());
            // Shows the original cost when the tips limit leaves it unchanged or there are no
            // tips. Otherwise the original goes in the struck-through view and the limited amount
            // becomes the current price.
            if (applyTipsPrice == crewTypeCost.getCost() || !PaymentManager.getInstance().hasTips())
            {
                String formattedPrice = PaymentManager.getInstance().formatCurrency(crewTypeCost.getCost());
                currentPrice.setText(String.format("%1$s%2$s", tildaPrefix, formattedPrice));
                priceWithDiscount.setText(null);
                priceWithDiscount.setVisibility(View.GONE);
            }
            else
            {
                String beforeDiscount = PaymentManager.getInstance().formatCurrency(crewTypeCost.getCost());
                priceWithDiscount.setText(String.format("%1$s%2$s", tildaPrefix, beforeDiscount));
                String afterDiscount = PaymentManager.getInstance().formatCurrency(applyTipsPrice);
                currentPrice.setText(String.format("%1$s%2$s", tildaPrefix, afterDiscount));
            }

        }
        boolean isIncreased = crewTypeCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
        boolean isDecreased = crewTypeCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
        Context ctx = TaxophoneApplication.instance();
        // Any increased or reduced tariff colours the price with the accent colour; a normal
        // tariff uses the info text colour.
        currentPrice.setTextColor(ContextCompat.getColor(ctx, isIncreased || isDecreased ?
                R.color.accent :
                R.color.vtm_info_text_color));
    }

    private void updateCrewGroupName()
    {
        if (crewType != null)
            crewGroupName.setText(crewType.getName());
    }

    private void loadCrewImage()
    {
        // The image bottom is first tied back to the cars text, undoing an earlier no-image
        // layout, before the new load decides the layout.
        resetCrewImageConstraints();
        imageLoadWaitBar.setVisibility(View.VISIBLE);
        // Calls isEmpty on the URL directly, so the crew type must return a non-null URL.
        if (crewType.getImageUrl().isEmpty())
        {
            crewTypeImage.setVisibility(View.GONE);
            imageLoadWaitBar.setVisibility(View.GONE);
            applyCrewImageLayout();
        }
        else
        {
            Context ctx = TaxophoneApplication.instance();
            // Requested size is half the screen width with a 4:3 ratio. For a 1080 px wide screen
            // that gives 540 by 405.
            int imageWidth = ScreenUtils.getScreenWidth() / 2;
            int imageHeight = (int) (imageWidth * 0.75);
            Glide.with(ctx)
                    .load(crewType.getImageUrl())
                    .override(imageWidth, imageHeight)
                    .listener(new RequestListener<Drawable>()
                    {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                        {
                            imageLoadWaitBar.setVisibility(View.GONE);
                            // A failed load gets the same compact layout as an empty URL.
                            // Returning false lets Glide carry on with its own failure handling.
                            applyCrewImageLayout();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                        {
                            imageLoadWaitBar.setVisibility(View.GONE);
                            // Only the spinner is hidden here; returning false lets Glide put the
                            // drawable into crewTypeImage.
                            return false;
                        }
                    })
                    .into(crewTypeImage);
        }
    }

    private void updateTariffCars()
    {
        // Works out to: the text is cleared when crewType is null, or when the price is hidden
        // while SybeRa is inactive. With SybeRa active, the cars show even for hidden prices.
        if ((crewType == null || crewType.isPriceHidden()) && (crewType == null || !SybeRaManager.getInstance().isActive()))
            tariffCars.setText(null);
        else
            tariffCars.setText(crewType.getCars());
    }

    private void updateMinPrice()
    {
        // Hidden prices blank the text but leave the view's visibility as it was.
        if (crewType != null && crewType.isPriceHidden())
        {
            minPrice.setText(null);
            return;
        }
        if (OrderManager.getInstance().getCreatedOrder() != null)
        {
            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            // For a created order whose trip is finished and whose cost is positive, the exact
            // price makes the minimum price redundant, so it is hidden.
            if (preliminaryInfo != null &&
                    preliminaryInfo.getCostFor(crewType).getCost() > 0 &&
                    OrderManager.getInstance().isTripFinished())
            {
                minPrice.setText(null);
                minPrice.setVisibility(View.GONE);
                return;
            }
        }
        Address2 orderDestinationAddress = OrderManager.getInstance().getOrderDraft().getArrivalAddress();
        // A set arrival address or active SybeRa, together with an available estimate, means a
        // concrete price can be given, so the "from" price is hidden.
        if ((SybeRaManager.getInstance().isActive() || orderDestinationAddress != null) &&
                isOrderEstimateAvailable())
        {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
            return;
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (OrderManager.getInstance().isCustomPaymentEnabled())
        {
            // The custom payment path shows the "from" text even for a zero cost, and does not
            // change visibility.
            String convertedPrice = PaymentManager.getInstance().formatAmount(getCrewCost());
            String priceText = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from), convertedPrice);
            minPrice.setText(priceText);
        }
        else if (getCrewCost() > 0)
        {
            String formatValue = paymentManager.formatCurrency(getCrewCost());
            String priceText = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from),
                    formatValue);
            minPrice.setText(priceText);
            minPrice.setVisibility(View.VISIBLE);
        }
        else
        {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
        }
    }

    private boolean isOrderEstimateAvailable()
    {
        OrderManager orderManager = OrderManager.getInstance();
        ActiveOrder draftOrder = orderManager.getOrderDraft();
        // For a created order that is being tracked and has a route, the answer depends only on
        // whether the trip is finished.
        if (orderManager.getCreatedOrder() != null && orderManager.isOrderTracking() && orderManager.hasRoute())
            return orderManager.isTripFinished();
        else
        {
            Address2 departureAddress = orderManager.getDestinationAddress();
            Address2 arrivalAddress = draftOrder.getArrivalAddress();
            boolean orderCreationEnabled = OrderManager.getInstance().isOrderEnabled();
            boolean departureAddressUnset = departureAddress == null || departureAddress.isEmpty();
            // The arrival address is required only while order creation is enabled; when it is
            // disabled, an empty arrival does not block the estimate.
            boolean arrivalAddressUnset = orderCreationEnabled && (arrivalAddress == null || arrivalAddress.isEmpty());
            boolean sybeRaActive = SybeRaManager.getInstance().isActive();
            // Outside a tracked order, every condition must hold: trip finished, SybeRa inactive,
            // both required addresses set, and the order not blocked.
            return orderManager.isTripFinished() &&
                    !sybeRaActive &&
                    !departureAddressUnset &&
                    !arrivalAddressUnset &&
                    !orderManager.isOrderBlocked();
        }
    }

    private void updateTariffIncrease()
    {
        OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
        if (preliminaryInfo == null)
        {
            tariffIncGroup.setVisibility(View.GONE);
            return;
        }
        OrderPreliminaryInfo.Cost crewPreliminaryInfo = preliminaryInfo.getCostFor(crewType);
        boolean isIncreased = crewPreliminaryInfo.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
        boolean isDecreased = crewPreliminaryInfo.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
        // The banner group appears only for an increased or reduced tariff. The message and icon
        // are set for those two kinds only, so other kinds keep stale values inside the hidden
        // group.
        tariffIncGroup.setVisibility((isIncreased | isDecreased) ? View.VISIBLE : View.GONE);
        if (isIncreased)
            tariffIncMsg.setText(R.string.tariff_increased_dialog_title);
        else if (isDecreased)
            tariffIncMsg.setText(R.string.tariff_decreased_dialog_title);
        // The comment is set for any tariff kind, even when the group is hidden.
        tariffIncComment.setText(crewPreliminaryInfo.getTariffComment());
        Drawable drawable;
        if (isIncreased)
        {
            drawable = BitmapUtils.getDrawable(R.drawable.icon_tariff_increased);
            incImageView.setImageDrawable(drawable);
        }
        else if (isDecreased)
        {
            drawable = BitmapUtils.getDrawable(R.drawable.icon_tariff_decreased);
            incImageView.setImageDrawable(drawable);
        }
    }

    private double getCrewCost()
    {
        if (crewType == null)
            return 0;
        double cost;
        // With calls enabled, the cost comes from the preliminary info for this crew type, or 0
        // when there is none; otherwise the type's minimal cost is used.
        if (OrderManager.getInstance().isCallEnabled())
        {
            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            cost = preliminaryInfo == null ? 0.0 : preliminaryInfo.getCostFor(crewType).getCost();
        }
        else
            cost = crewType.getMinimalCost();
        // Negative costs are clamped to 0. For example, -1 becomes 0, which keeps the "from" text
        // hidden in updateMinPrice.
        return Math.max(cost, 0.0);
    }

    private void updateTariffDescription()
    {
        // An HTML description takes precedence; the plain text is used only when the HTML is
        // empty. The info button is centred on whichever view stays visible.
        if (hasTariffDescription())
        {
            centerInfoButton(tariffDescScroll);
            setupWebView();
            tariffHtmlDesc.setVisibility(View.VISIBLE);
            tariffDesc.setVisibility(View.GONE);
        }
        else
        {
            centerInfoButton(tariffDesc);
            tariffDesc.setVisibility(View.VISIBLE);
            tariffHtmlDesc.setVisibility(View.GONE);
            if (crewType != null)
                tariffDesc.setText(crewType.getDescription());
        }
    }

    // Places the info button at the vertical middle of the anchor, limited to the scroll area's height
    private void centerInfoButton(View anchor)
    {
        anchor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removed first so the margin is computed once, on the first layout pass, when
                // heights are known; leaving it registered would rerun on every later layout.
                anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int scrollHeight = tariffDescScroll.getHeight();
                int contentHeight = anchor.getHeight();
                int buttonHeight = infoImageView.getHeight();
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) infoImageView.getLayoutParams();
                // Examples: a scroll height of 600, content of 900 and a button of 48 give 300 -
                // 24 = 276. Content of 300 gives 150 - 24 = 126.
                if (contentHeight > scrollHeight)
                    params.topMargin = scrollHeight / 2 - buttonHeight / 2;
                else
                    params.topMargin = contentHeight / 2 - buttonHeight / 2;
                infoImageView.setLayoutParams(params);
                infoImageView.requestLayout();
            }
        });
    }

    private void updateInfoButton()
    {
        View.OnClickListener clickListener = null;
        // The button is shown only when the type has a plain description, the selected company
        // formats to non-empty text, and SybeRa is inactive.
        if (crewType == null ||
                TextUtils.isEmpty(crewType.getDescription()) ||
                !hasTariffHtml() ||
                SybeRaManager.getInstance().isActive())
            infoImageView.setVisibility(View.GONE);
        else
        {
            infoImageView.setVisibility(View.VISIBLE);
            clickListener = this::onInfoClick;
        }
        // Passing null on the hidden path drops any click handler set by an earlier refresh.
        infoImageView.setOnClickListener(clickListener);
    }

    private void onInfoClick(View view)
    {
        TariffsActivity.launch(getContext());
    }

    private boolean hasTariffHtml()
    {
        TaxiCompany selectedGroup = GarlaVexManager.getInstance().findSelectedGroup();
        // True when the formatter returns non-empty text for the currently selected group.
        return !TextUtils.isEmpty(CompanyFormatter.getInstance().format(selectedGroup));
    }

    private boolean hasTariffDescription()
    {
        return crewType != null && !TextUtils.isEmpty(crewType.getHtmlDescription());
    }

    private void resetCrewImageConstraints()
    {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(root);
        // Ties the image bottom to the top of the cars text, the layout used while an image is
        // present or loading.
        constraintSet.connect(R.id.crew_type_image, ConstraintSet.BOTTOM, R.id.tariff_cars, ConstraintSet.TOP, 0);
        constraintSet.applyTo(root);
        root.requestLayout();
    }

    private void applyCrewImageLayout()
    {
        // The change is animated only while the fragment is visible; otherwise the constraints
        // change without a transition.
        if (isVisible())
            TransitionManager.beginDelayedTransition(root);
        Context ctx = TaxophoneApplication.instance();
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(root);
        constraintSet.clear(R.id.crew_type_image, 4);
        // The cars text is pinned below the top guideline with a medium margin, taking the space
        // the image would have used.
        constraintSet.connect(R.id.tariff_cars, ConstraintSet.TOP,
                R.id.top_guideline, ConstraintSet.BOTTOM,
                (int) ctx.getResources().getDimension(R.dimen.medium_margin));
        constraintSet.applyTo(root);
        root.requestLayout();
    }

    private static boolean onWebViewLongClick(View view)
    {
        // Returns true so the long press is consumed and the WebView gives no default long-press
        // response.
        return true;
    }

    public CrewType getCrewType()
    {
        // Can be null when newInstance was given null or the saved id was not found.
        return crewType;
    }
}
