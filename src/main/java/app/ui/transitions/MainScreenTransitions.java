/*
 * Builds queues of animation steps that move the main-screen panels between ScreenState values:
 * the top, main, crew-type, bottom and draggable containers, plus the menu, payment and crew-type
 * views. getTransitionQueue picks one of three dispatchers by order mode: the SybeRa manager being
 * active, the timer being enabled, or an extended order. Each dispatcher switches on the target
 * state, and often on the previous state held in the shared state field, to choose a builder in
 * one of three inner classes. Builders read state while it still names the previous screen; the
 * dispatcher overwrites it only after the builder returns. Each builder first fades content out,
 * then resizes containers, and many add a third fade-in step.
 */
package app.ui.transitions;

import static ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.createAnimation;
import static ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.getViewHeight;
import static menustate.ScreenState.*;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import app.sybera.SybeRaManager;
import app.order.OrderManager;
import app.payments.PaymentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import menustate.ScreenState;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypeSelectView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuPaymentView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;

import crewtypes.CrewTypeManager;
import screen.ScreenUtils;
import ui.AnimationScene;
import ui.AnimationStep;
import requirements.RequirementsManager;

/**
 * The scene base class supplies resources, screenHeight, topOffset and createStep, which every
 * builder below uses. The height targets are built from those values together with the measured
 * sizes of the containers.
 */
public class MainScreenTransitions extends AnimationScene {

  /**
   * The container fields are not final because setRootContainer replaces all of them each time it
   * runs. Each builder reads them at build time, so a queue reflects the measured sizes at the
   * moment it was built.
   */
  private ViewGroup topViewContainer;
  private ViewGroup mainViewContainer;
  private ViewGroup crewTypesViewContainer;
  private ViewGroup bottomViewContainer;
  /**
   * The builders use the menu view both as a whole and through its bottom separator and additional
   * group. Many resize steps trade height between those two children and the main container.
   */
  private final MainMenuView2 mainMenuView;
  private final MainMenuPaymentView footerView;
  private final CrewTypeSelectView headerView;
  /**
   * Only the timer-mode height builder and the SybeRa-mode builders animate this view, and only
   * between 0 and the main-screen corner radius.
   */
  private View draggableContainer;

  /**
   * The three builder groups are inner classes, so they read and change the outer containers and
   * state directly instead of taking them as parameters.
   */
  private final ButtonsTransitions buttonsTransitions;
  private final GroupTransitions groupTransitions;
  private final AdditionalGroupTransitions additionalGroupTransitions;
  /**
   * Holds the screen the panels were last moved to. The dispatchers read it as the previous state
   * and then set it to the target, and setState can change it without building anything.
   */
  private ScreenState state = NOTHING_SELECTED;

  /**
   * The constructor looks up the containers right away through setRootContainer. That way every
   * field a builder needs is set before the first queue can be requested.
   */
  public MainScreenTransitions(
      ViewGroup list,
      MainMenuView2 mainMenuView,
      MainMenuPaymentView mainMenuPaymentView,
      CrewTypeSelectView mainPartnerView) {
    // This must run before any builder touches a container. A builder run on a missing container
    // would call getChildAt or getMeasuredHeight on null.
    setRootContainer(list);

    this.mainMenuView = mainMenuView;
    footerView = mainMenuPaymentView;
    headerView = mainPartnerView;

    buttonsTransitions = new ButtonsTransitions();
    groupTransitions = new GroupTransitions();
    additionalGroupTransitions = new AdditionalGroupTransitions();
  }

  /**
   * Looks the five containers up in list again, e.g. once the menu has been laid out.
   */
  public void setRootContainer(ViewGroup list) {
    // findViewById returns null when list has no view with that id. Any container missing from
    // list stays null until this method is called again with a list that holds it.
    draggableContainer = list.findViewById(R.id.draggable_container);
    topViewContainer = list.findViewById(R.id.top_view_container);
    mainViewContainer = list.findViewById(R.id.main_view_container);
    crewTypesViewContainer = list.findViewById(R.id.crew_types_view_container);
    bottomViewContainer = list.findViewById(R.id.bottom_view_container);
  }

  /**
   * A queue with no steps, for a scene where the panels stay as they are.
   */
  public Queue<AnimationStep> buildEmptyQueue() {
    // A new LinkedList is built on every call, so a caller may offer steps to the result without
    // affecting later calls.
    return new LinkedList<>();
  }

  /**
   * This is the dispatcher for timer mode; getTransitionQueue reaches it only when the SybeRa
   * manager is inactive and isTimerEnabled() is true. It returns null for PRE_SCREEN, and also
   * when the previous state matches none of the inner if branches for a target.
   */
  private Queue<AnimationStep> buildPrimaryQueue(
          final ScreenState mainState,
          final AnimationCallbacks.AnimationCallback... steps) {

    // Arrays.asList wraps the varargs array, and the unmodifiable view stops builders from adding
    // or removing callbacks. Each builder then picks its callback for a step through createStep
    // with the step index 0, 1 or 2.
    final List<AnimationCallbacks.AnimationCallback> callbackList = Collections.unmodifiableList(Arrays.asList(steps));
    Queue<AnimationStep> odd = null;

    switch (mainState) {
      case NOTHING_SELECTED:
        odd = buttonsTransitions.buildCrewStateStep(callbackList);
        break;
      case SELECTING_PAYMENT_OPTIONS:
      case SELECTING_PRE_ORDER_TIME:
      case SELECTING_REQUIREMENTS:
        // These branches compare against the previous screen. For example, going from ADDING_PHONE
        // to SELECTING_REQUIREMENTS picks buildButtonsStep, while going from NOTHING_SELECTED
        // picks buildCrewHeaderStep.
        if (state == ADDING_COMMENT
            || state == ADDING_PHONE
            || state == CODE_INPUT
            || state == BONUS_SELECT) {
          odd = buttonsTransitions.buildButtonsStep(callbackList);
        } else if (state == NOTHING_SELECTED) {
          odd = buttonsTransitions.buildCrewHeaderStep(callbackList);
        }
        break;
      case SELECTING_CREW_TYPE:
        odd = buttonsTransitions.buildPaymentStep(callbackList);
        break;
      case ADDING_COMMENT:
      case ADDING_PHONE:
      case CODE_INPUT:
      case BONUS_SELECT:
        odd = buttonsTransitions.buildRequirementsFooterStep(callbackList);
        break;
      case EDITING_ALL_ADDRESS:
      case ADDING_ENTRANCE:
        // The address-editing targets have three possible sources. NOTHING_SELECTED expands the
        // address panel, a suggestion screen slides the buttons back in, and a payment, pre-order
        // or requirements screen uses buildSpecialStep.
        if (state == NOTHING_SELECTED) {
          odd = buttonsTransitions.buildAddressStep(callbackList);
        } else if (state == SELECTING_ARRIVAL_FROM_SUGGESTED || state == SELECTING_DEPARTURE_FROM_SUGGESTED) {
          odd = buttonsTransitions.buildSimpleButtonsStep(callbackList);
        } else if (state == SELECTING_REQUIREMENTS || state == SELECTING_PAYMENT_OPTIONS || state == SELECTING_PRE_ORDER_TIME) {
          odd = buttonsTransitions.buildSpecialStep(callbackList);
        }
        break;
      case SELECTING_ARRIVAL_FROM_SUGGESTED:
      case SELECTING_DEPARTURE_FROM_SUGGESTED:
        odd = buttonsTransitions.buildPreOrderStep(callbackList);
        break;
      case SELECTING_CREW:
        odd = buttonsTransitions.buildSelectingCrewStep(callbackList);
        break;
      // PRE_SCREEN leaves odd as null instead of using an empty queue like the default branch, so
      // callers receive null for this target.
      case PRE_SCREEN:
        break;
      default:
        odd = new LinkedList<>();
        break;
    }
    // The assignment comes after the switch because each builder above compares state against its
    // own branches. Moving it up would make every builder see the target screen instead of the one
    // being left.
    state = mainState;
    return odd;
  }

  /**
   * This is the dispatcher for extended orders; it is reached only when the SybeRa manager is
   * inactive and the timer is off. It follows the same pattern as buildPrimaryQueue but uses
   * GroupTransitions, and its unmatched inner branches also return null.
   */
  private Queue<AnimationStep> buildSecondaryQueue(
          final ScreenState nextState, final AnimationCallbacks.AnimationCallback... callbacks) {
    final List<AnimationCallbacks.AnimationCallback> callbacksList = Collections.unmodifiableList(Arrays.asList(callbacks));
    Queue<AnimationStep> response = null;

    switch (nextState) {
      case NOTHING_SELECTED:
        response = groupTransitions.buildRequirementsStep(callbacksList);
        break;
      case SELECTING_DEPARTURE_FROM_SUGGESTED:
      case SELECTING_ARRIVAL_FROM_SUGGESTED:
        response = groupTransitions.buildDefaultStep(callbacksList);
        break;
      case SELECTING_CREW_TYPE:
        // Only two previous screens lead to an animation here. From NOTHING_SELECTED the work is
        // delegated to the timer-mode payment builder, and from FRAME_PARTNER the frame panel is
        // collapsed; any other previous state yields null.
        if (state == NOTHING_SELECTED) {
          response = groupTransitions.delegateButtons(callbacksList);
        } else if (state == FRAME_PARTNER) {
          response = groupTransitions.buildFramePartnerStep(callbacksList);
        }
        break;
      case SELECTING_PAYMENT_OPTIONS:
      case SELECTING_PRE_ORDER_TIME:
      case SELECTING_REQUIREMENTS:
        // When no order is active, the bottom separator is treated as hidden and no resize is
        // animated. The state below is still updated, so the next transition treats this target as
        // the previous screen.
        if (!isBottomSeparatorVisible()) {
          response = new LinkedList<>();
          break;
        }
        if (state == ADDING_COMMENT
            || state == ADDING_PHONE
            || state == CODE_INPUT
            || state == BONUS_SELECT) {
          response = groupTransitions.buildCrewTypeStep(callbacksList);
        } else if (state == SELECTING_CREW_TYPE) {
          response = groupTransitions.buildHeightStep(callbacksList);
        } else if (state == NOTHING_SELECTED) {
          response = groupTransitions.buildStepWithAdditional(callbacksList);
        }
        break;
      case ADDING_COMMENT:
      case ADDING_PHONE:
      case CODE_INPUT:
      case BONUS_SELECT:
        response = groupTransitions.buildSeparatorStep(callbacksList);
        break;
      case EDITING_ALL_ADDRESS:
      case ADDING_ENTRANCE:
        if (state == NOTHING_SELECTED) {
          response = groupTransitions.buildEntranceStep(callbacksList);
        } else if (state == SELECTING_DEPARTURE_FROM_SUGGESTED || state == SELECTING_ARRIVAL_FROM_SUGGESTED) {
          response = groupTransitions.delegateAddressStep(callbacksList);
        }
        break;
      case PARTNER:
        response = groupTransitions.buildPartnerStep(callbacksList);
        break;
      case FRAME_PARTNER:
        response = groupTransitions.buildFrameStep(callbacksList);
        break;
      default:
        response = new LinkedList<>();
        break;
    }
    // The update follows the switch for the same reason as in buildPrimaryQueue: builders such as
    // buildRequirementsStep branch on the screen being left.
    state = nextState;
    return response;
  }

  /**
   * This is the dispatcher for SybeRa mode. It matches on the enum position of the target, so
   * adding or reordering ScreenState constants changes which builder each case reaches, and any
   * ordinal not listed falls to the empty default queue.
   */
  private Queue<AnimationStep> buildOrdinalQueue(final ScreenState ordinalState, final AnimationCallbacks.AnimationCallback... calls) {
    final List<AnimationCallbacks.AnimationCallback> callbacks = Collections.unmodifiableList(Arrays.asList(calls));
    Queue<AnimationStep> response = null;

    // Cases are ordinals of ScreenState
    switch (ordinalState.ordinal()) {
      // Both positions share the extended-mode default builder, which hides the crew and bottom
      // containers.
      case 2:
      case 4:
        response = additionalGroupTransitions.delegateSimpleStep(callbacks);
        break;
      case 24:
        response = additionalGroupTransitions.delegateGroupStep(callbacks);
        break;
      case 10:
      case 25:
        response = additionalGroupTransitions.buildAdditionalSpecialStep(callbacks);
        break;
      case 11:
        response = additionalGroupTransitions.buildAdditionalTransportStep(callbacks);
        break;
      // This position leaves response null rather than empty, so the caller receives null for it.
      case 12:
        break;
      case 13:
        response = additionalGroupTransitions.buildAdditionalHeightStep(callbacks);
        break;
      case 14:
        response = additionalGroupTransitions.buildAdditionalStep(callbacks);
        break;
      default:
        response = new LinkedList<>();
        break;
    }
    // The state is updated for every ordinal, including unlisted ones, so the next call compares
    // against this target.
    state = ordinalState;
    return response;
  }

  /**
   * Returns how tall the bottom area is assumed to be on the screen being left; the two builders
   * that call it read state before the dispatcher changes it. For example, leaving
   * SELECTING_CREW_TYPE gives getFooterHeight(), leaving SELECTING_REQUIREMENTS gives the menu
   * view height, and any other state gives 0.
   */
  private int getFooterOffset() {
    // Switching on a null enum throws NullPointerException in Java, so a null state has to return
    // before the switch is reached.
    if (mainMenuView == null || state == null) {
      return 0;
    }

    switch (state) {
      case SELECTING_PAYMENT_OPTIONS:
      case SELECTING_PRE_ORDER_TIME:
      case SELECTING_REQUIREMENTS:
        return getViewHeight(mainMenuView);
      case SELECTING_CREW_TYPE:
        return getFooterHeight();
    }
    return 0;
  }

  /**
   * Each dimension is truncated to int separately before the values are added. For example, 16.5 +
   * 8.5 + 48.0 gives 16 + 8 + 48 = 72, while truncating the float sum would give 73.
   */
  private int getFooterHeight() {
    return (int) resources.getDimension(R.dimen.normal_margin)
        + (int) resources.getDimension(R.dimen.screen_default_corner_radius)
        + (int) resources.getDimension(R.dimen.footer_button_main_screen_height);
  }

  /**
   * The collapsed main-panel height doubles from 60 dp to 120 dp when delivery is available, and
   * ScreenUtils.dpToPx converts it to pixels. Several builders shrink the main container to this
   * value or start from it.
   */
  private int getCollapsedHeight() {
    return ScreenUtils.dpToPx(OrderManager.getInstance().isDeliveryAvailable() ? 120 : 60);
  }

  /**
   * The modes are checked in a fixed order: SybeRa active wins over the timer, and the timer wins
   * over an extended order. With none of the three active, an empty queue is returned and state is
   * left unchanged, so the next transition still compares against the older screen.
   */
  public Queue<AnimationStep> getTransitionQueue(
      final ScreenState newState, final AnimationCallbacks.AnimationCallback... callbacks) {
    final boolean ORDER_BUNDLE = SybeRaManager.getInstance().isActive();
    Queue<AnimationStep> queue;
    if (ORDER_BUNDLE) {
       queue = buildOrdinalQueue(newState, callbacks);
    } else if (OrderManager.getInstance().isTimerEnabled()) {
       queue = buildPrimaryQueue(newState, callbacks);
    } else if (OrderManager.getInstance().isExtendedOrder()) {
       queue = buildSecondaryQueue(newState, callbacks);
    } else {
       queue = new LinkedList<>();
    }
    return queue;
  }

  public Queue<AnimationStep> buildAlphaQueue(
      final boolean visible, final AnimationCallbacks.AnimationCallback callback) {

    // The method fades only the top container, and its duration of 400 is longer than the 150 and
    // 300 the other builders use.
    final Queue<AnimationStep> steps = new LinkedList<>();
    final List<AnimationCallbacks> changesList = new ArrayList<>();
    final int timeout = 400;
    AnimationCallbacks changes;

    // Fading is skipped when alpha is already at the target. For example, with visible true and
    // alpha already at 1, changes stays null.
    if (visible) {
      changes =
          topViewContainer.getAlpha() < 1
              ? createAnimation(
                  topViewContainer, AnimatedProperty.ALPHA, 0, 1, timeout)
              : null;
    } else {
      changes =
          topViewContainer.getAlpha() > 0
              ? createAnimation(
                  topViewContainer, AnimatedProperty.ALPHA, 1, 0, timeout)
              : null;
    }

    // When no fade is needed, null is still added, so the single step and its callback are queued
    // either way.
    changesList.add(changes);
    steps.offer(new AnimationStep(changesList, callback));
    return steps;
  }

  /**
   * Crew-type availability depends on whether the order is extended. Many builders use this check
   * to decide whether to fade or collapse the crew-type container at all.
   */
  public boolean isCrewTypeVisible() {
    return CrewTypeManager.getInstance().isAvailable(OrderManager.getInstance().isExtendedOrder());
  }

  /**
   * The method is true only in timer mode, with an active order, and when the panels are not on
   * either suggestion screen, the payment screen or the requirements screen. For example, with the
   * timer on, an order active and state NOTHING_SELECTED, it returns true.
   */
  public boolean isAdditionalTransitionNeeded() {
    return OrderManager.getInstance().isTimerEnabled()
        && state != SELECTING_ARRIVAL_FROM_SUGGESTED
        && state != SELECTING_DEPARTURE_FROM_SUGGESTED
        && state != SELECTING_PAYMENT_OPTIONS
        && state != SELECTING_REQUIREMENTS
        && isBottomSeparatorVisible();
  }

  public boolean isHeaderVisible() {
    // Crew-type availability is required, and then any one condition among the following is
    // enough: the timer is on; an extended order on one of five states; any of seven states
    // whatever the mode; an extended order with pre-order off and isNotSandbox false; or an active
    // SybeRa manager. For example, state PARTNER with crew types available gives true even when no
    // order mode is set.
    return CrewTypeManager.getInstance().isAvailable(OrderManager.getInstance().isExtendedOrder()) && (OrderManager.getInstance().isTimerEnabled()
            || (OrderManager.getInstance().isExtendedOrder() && (state == SELECTING_CREW_TYPE || state == SELECTING_DEPARTURE_ADDRESS || state == SELECTING_DEPARTURE_FROM_SUGGESTED || state == SELECTING_ARRIVAL_FROM_SUGGESTED ||state == SELECTING_PAYMENT_OPTIONS))
            ||state == SELECTING_REQUIREMENTS
            || state == SELECTING_PRE_ORDER_TIME
            || state == EDITING_ALL_ADDRESS
            || state == PARTNER
            || state == FRAME_PARTNER
            || state == SELECTING_CREW
            || (OrderManager.getInstance().isExtendedOrder() && !OrderManager.getInstance().isPreOrderEnabled() && !PaymentManager.getInstance().isNotSandbox())
            || SybeRaManager.getInstance().isActive());
  }

  /**
   * Counts five enabled features and requires at least two of them, and only for extended orders.
   * For example, pre-order plus tips gives a count of 2, so the result is true if the order is
   * extended; any single feature gives false.
   */
  public boolean hasMultipleOptions() {
    int count = 0;
    count += OrderManager.getInstance().isPreOrderEnabled() ? 1 : 0;
    count += PaymentManager.getInstance().isNotSandbox() ? 1 : 0;
    count += OrderManager.getInstance().isDefaultOrder() ? 1 : 0;
    count += OrderManager.getInstance().isTipsEnabled() ? 1 : 0;
    count += RequirementsManager.getInstance().isEnabled() ? 1 : 0;
    return OrderManager.getInstance().isExtendedOrder() && count >= 2;
  }

  /**
   * The check depends only on whether an order is active, not on the separator view's actual
   * visibility or alpha.
   */
  public boolean isBottomSeparatorVisible() {
    return OrderManager.getInstance().isOrderActive();
  }

  /**
   * This changes the previous state the next dispatcher will compare against, without building or
   * running any animation.
   */
  public void setState(final ScreenState screenState) {
    state = screenState;
  }

  public boolean hasCrewType() {
    final CrewType s = CrewTypeManager.getInstance().getSelectedCrewType();
    // A crew type counts as chosen only when one is selected, its data is non-null, and its text
    // is non-empty. TextUtils.isEmpty treats null text as empty, so null text also returns false.
    return s != null && s.getData() != null && !TextUtils.isEmpty(s.getText());
  }

  /**
   * These builders serve the extended-order dispatcher, and the SybeRa-mode builders delegate two
   * cases to them. Two methods here pass straight through to ButtonsTransitions.
   */
  private class GroupTransitions {
    /**
     * Used when leaving a comment, phone, code or bonus screen for payment, pre-order or
     * requirements in extended mode. It fades out the main content, the separator and the crew
     * view, then grows the crew container while the main container and separator give up the same
     * height, and finally fades the crew view back in.
     */
    private Queue<AnimationStep> buildCrewTypeStep(final List<AnimationCallbacks.AnimationCallback> calls) {
      final Queue<AnimationStep> queue = new LinkedList<>();
      View view = mainMenuView.getBottomSeparator();

      final int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
      final int duration = 150;

      List<AnimationCallbacks> list = new ArrayList<>();

      View mainView = mainViewContainer.getChildAt(0);
      list.add(createAnimation(mainView, AnimatedProperty.ALPHA, 1, 0, duration));
      list.add(createAnimation(view, AnimatedProperty.ALPHA, 1, 0, duration));

      View crewTypeView = crewTypesViewContainer.getChildAt(0);
      // The crew view is faded only when the container has a child. The resize and fade-in steps
      // below call getChildAt(0) without this check.
      if (crewTypeView != null) {
        list.add(createAnimation(crewTypeView, AnimatedProperty.ALPHA, 1, 0, duration));
      }
      queue.offer(new AnimationStep(list, createStep(calls, 0)));

      list = new ArrayList<>();
      // The heights stay balanced across the resize. For example, with delta 200, radius 16 and
      // main 900, the main container goes to 900 − 200 + 16 = 716, the crew container goes from 0
      // to 200 and the separator from 16 to 0, so 900 + 16 = 716 + 200.
      int landCrewDelta = getViewHeight(crewTypesViewContainer.getChildAt(0));
      list.add(createAnimation(crewTypesViewContainer, AnimatedProperty.HEIGHT, 0, landCrewDelta, duration));
      list.add(createAnimation(crewTypesViewContainer.getChildAt(0),AnimatedProperty.HEIGHT,0,landCrewDelta,duration));
      list.add(createAnimation(view,AnimatedProperty.HEIGHT,radius,0,duration));
      list.add(createAnimation(mainViewContainer,AnimatedProperty.HEIGHT,mainViewContainer.getMeasuredHeight(),mainViewContainer.getMeasuredHeight() - landCrewDelta + radius,duration));
      queue.offer(new AnimationStep(list, createStep(calls, 1)));

      list = new ArrayList<>();
      list.add(createAnimation(crewTypesViewContainer.getChildAt(0),AnimatedProperty.ALPHA,0,1,duration));
      queue.offer(new AnimationStep(list, createStep(calls, 2)));

      return queue;
    }

    /**
     * Used when moving from NOTHING_SELECTED to payment, pre-order or requirements in extended
     * mode. The crew view fades and collapses only when it is visible and fewer than two options
     * are enabled, and the separator changes only when an order is active.
     */
    private Queue<AnimationStep> buildStepWithAdditional(final List<AnimationCallbacks.AnimationCallback> calls) {
      final Queue<AnimationStep> queue = new LinkedList<>();
      View view = mainMenuView.getBottomSeparator();

      final int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

      final int duration = 150;

      List<AnimationCallbacks> list = new ArrayList<>();
      list.add(createAnimation(mainViewContainer.getChildAt(0),AnimatedProperty.ALPHA,1,0,duration));

      if(!hasMultipleOptions() && isCrewTypeVisible()){
        list.add(createAnimation(crewTypesViewContainer.getChildAt(0),AnimatedProperty.ALPHA,1,0,duration));
      }

      if(isBottomSeparatorVisible()){
        list.add(createAnimation(view,AnimatedProperty.ALPHA,1,0,duration));
      }

      queue.offer(new AnimationStep(list, createStep(calls, 0)));


      list = new ArrayList<>();
      // The main target is the screen height minus the top offset, plus a small margin and the
      // corner radius, minus the bottom container and either the crew container or the footer.
      // When the crew is visible and fewer than two options are enabled, the two crew terms
      // cancel. Example: 2000 − 100 + 8 − 300 + 300 − 200 + 16 = 1724.
      int height =
              screenHeight
                      - topOffset
                      + (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.small_margin)
                      - ( isCrewTypeVisible() ? crewTypesViewContainer.getMeasuredHeight() : isBottomSeparatorVisible() ? getViewHeight(footerView) : 0 )
                      + (hasMultipleOptions() || !isCrewTypeVisible() ? 0 : crewTypesViewContainer.getMeasuredHeight())
                      - bottomViewContainer.getMeasuredHeight()
                      + radius;

      list.add(createAnimation(mainViewContainer,AnimatedProperty.HEIGHT,mainViewContainer.getMeasuredHeight(),height,duration));

      if(!hasMultipleOptions() && isCrewTypeVisible()){
        list.add(createAnimation(crewTypesViewContainer,AnimatedProperty.HEIGHT,crewTypesViewContainer.getMeasuredHeight(),0,duration));
      }
      if(isBottomSeparatorVisible()){
        list.add(createAnimation(view,AnimatedProperty.HEIGHT,radius,0,duration));
      }
      // The bottom container shrinks by exactly one corner radius, taking away the radius that was
      // added to the main target above.
      list.add(createAnimation(bottomViewContainer,AnimatedProperty.HEIGHT, getViewHeight(bottomViewContainer),getViewHeight(bottomViewContainer) - radius,duration));

      queue.offer(new AnimationStep(list, createStep(calls, 1)));

      list = new ArrayList<>();
      // The crew view is faded back in only when two or more options are enabled, so otherwise the
      // queue ends after two steps.
      if(hasMultipleOptions()){
        list.add(createAnimation(crewTypesViewContainer.getChildAt(0),AnimatedProperty.ALPHA,0,1,duration));
        queue.offer(new AnimationStep(list, createStep(calls, 2)));
      }

      return queue;
    }

    /**
     * Used when leaving SELECTING_CREW_TYPE for payment, pre-order or requirements in extended
     * mode. The crew container grows to the footer height only when two or more options are
     * enabled, and the draggable container opens to the main corner radius.
     */
    private Queue<AnimationStep> buildHeightStep(final List<AnimationCallbacks.AnimationCallback> calls) {
      final Queue<AnimationStep> queue = new LinkedList<>();

      final int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
      final int duration = 150;

      View view = mainMenuView.getBottomSeparator();

      List<AnimationCallbacks> list = new ArrayList<>();
      list.add(createAnimation(mainViewContainer.getChildAt(0),AnimatedProperty.ALPHA,1,0,duration));
      queue.offer(new AnimationStep(list, createStep(calls, 0)));


      int cornerRadius = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.main_screen_default_corner_radius);
      list = new ArrayList<>();
      int footerViewHeight = getViewHeight(footerView);

      if(hasMultipleOptions()) {
        list.add(createAnimation(crewTypesViewContainer,AnimatedProperty.HEIGHT,0,footerViewHeight,duration));
      }
      list.add(createAnimation(view,AnimatedProperty.HEIGHT, radius,0,duration));
      list.add(createAnimation(draggableContainer,AnimatedProperty.HEIGHT,0,cornerRadius,duration));
      // The main container pays for everything the other views gain. Example: main 1000, footer
      // 150, corner 24, radius 16, with two or more options, gives 1000 − 150 − 24 + 16 = 842.
      // Then 842 + 150 + 0 + 24 = 1016, which equals 1000 + 16 before the resize.
      list.add(createAnimation(mainViewContainer,AnimatedProperty.HEIGHT,mainViewContainer.getMeasuredHeight(),mainViewContainer.getMeasuredHeight() -(!hasMultipleOptions() ? 0 : footerViewHeight) - cornerRadius + radius,duration));

      queue.offer(new AnimationStep(list, createStep(calls, 1)));

      list = new ArrayList<>();
      // The fade-in here targets the payment footer view, not the crew view, even though the crew
      // container is the one that was resized.
      list.add(createAnimation(footerView,AnimatedProperty.ALPHA,0,1,duration));
      queue.offer(new AnimationStep(list, createStep(calls, 2)));

      return queue;
    }

    /**
     * Builds the return to NOTHING_SELECTED in extended mode, and SybeRa mode also reaches it
     * through delegation. Every branch reads state, which at this point is still the screen being
     * left, so the same call can produce two or three steps with different views.
     */
    public Queue<AnimationStep> buildRequirementsStep(final List<AnimationCallbacks.AnimationCallback> callbacks) {
      final Queue<AnimationStep> queue = new LinkedList<>();

      View view = mainMenuView.getBottomSeparator();

      final int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
      final int duration = 150;

      List<AnimationCallbacks> list = new ArrayList<>();
      list.add(createAnimation(mainViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, duration));

      // The crew view fades whenever an order is active. The separator also fades, but only when
      // leaving payment, pre-order or requirements.
      if (isBottomSeparatorVisible()) {
        list.add(createAnimation(crewTypesViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, duration));

        if (state == SELECTING_REQUIREMENTS
                || state == SELECTING_PAYMENT_OPTIONS
                || state == SELECTING_PRE_ORDER_TIME) {
          list.add(createAnimation(view, AnimatedProperty.ALPHA, 1, 0, duration));
        }
      }

      // Leaving the frame screen with no crew type chosen fades the whole menu view, which the
      // fade-in step then brings back.
      if (state == FRAME_PARTNER && !hasCrewType()) {
        list.add(createAnimation(mainMenuView, AnimatedProperty.ALPHA, 1, 0, duration));
      }
      queue.offer(new AnimationStep(list, createStep(callbacks, 0)));

      list = new ArrayList<>();
      // Whatever screen is being left, the main container always collapses to
      // getCollapsedHeight().
      list.add(createAnimation(mainViewContainer, AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
              getCollapsedHeight(), duration));
      if (state == SELECTING_DEPARTURE_FROM_SUGGESTED
              || state == SELECTING_ARRIVAL_FROM_SUGGESTED
              || state == FRAME_PARTNER
              || (state == PARTNER && !hasCrewType())) {
        // Leaving a suggestion screen, getFooterOffset() returns 0 because its switch lists
        // neither suggestion state. The bottom container then grows from 0 to the full menu
        // height. The animation is added only while the offset is below that height.
        int offsetHeight = getFooterOffset();
        int buttonsHeight = getViewHeight(mainMenuView);

        if (offsetHeight < buttonsHeight) {
          list.add(createAnimation(bottomViewContainer, AnimatedProperty.HEIGHT, offsetHeight, buttonsHeight, duration));
        }
      } else {
        // Leaving payment, pre-order or requirements with the crew type unavailable collapses the
        // empty crew container to 0.
        if (!isCrewTypeVisible() && (state == SELECTING_REQUIREMENTS
                || state == SELECTING_PAYMENT_OPTIONS
                || state == SELECTING_PRE_ORDER_TIME)) {
          list.add(createAnimation(crewTypesViewContainer, AnimatedProperty.HEIGHT, crewTypesViewContainer.getMeasuredHeight(),
                  0, duration));
        }
      }
      // The separator reopens to the corner radius only when leaving the screens that had closed
      // it, and the final step then fades it back in.
      if (state == SELECTING_REQUIREMENTS || state == SELECTING_PAYMENT_OPTIONS|| state == SELECTING_PRE_ORDER_TIME) {
        list.add(createAnimation(view,AnimatedProperty.HEIGHT,0,radius,duration));
      }
      // In SybeRa mode with crew types available, the crew container reopens from 0 to its child's
      // height.
      if (SybeRaManager.getInstance().isActive() && isCrewTypeVisible()) {
        list.add(createAnimation(crewTypesViewContainer, AnimatedProperty.HEIGHT,0,
                getViewHeight(crewTypesViewContainer.getChildAt(0)),duration));
      }

      queue.offer(new AnimationStep(list, createStep(callbacks, 1)));

      list = new ArrayList<>();
      // The fade-in step lasts 300 and is queued only for the previous states listed in these two
      // branches; any other previous screen leaves a two-step queue.
      if (state == SELECTING_CREW_TYPE
          || state == EDITING_ALL_ADDRESS
          || state == ADDING_ENTRANCE
          || state == FRAME_PARTNER
          || (state == PARTNER && !hasCrewType())) {
        if (isHeaderVisible()) {
          list.add(createAnimation(crewTypesViewContainer.getChildAt(0),AnimatedProperty.ALPHA,0,1,300));
        }

        list.add(createAnimation(mainMenuView,AnimatedProperty.ALPHA,0,1,300));
        if(state == FRAME_PARTNER || (state == PARTNER && !hasCrewType())){
          list.add(createAnimation(mainMenuView.getChildAt(0),AnimatedProperty.ALPHA,0,1,300));
        }
        queue.offer(new AnimationStep(list, createStep(callbacks, 2)));
      } else if (state == SELECTING_REQUIREMENTS
          || state == SELECTING_PAYMENT_OPTIONS
          || state == SELECTING_PRE_ORDER_TIME) {
        list.add(createAnimation(view, AnimatedProperty.ALPHA, 0, 1, 300));
        queue.offer(new AnimationStep(list, createStep(callbacks, 2)));
      }
      return queue;
    }

    /**
     * Expands the main container to the partner panel in extended mode. Its start is the collapsed
     * height rather than the measured one. Its end is the full screen height, less the footer when
     * a crew type is chosen. Example: screen 2000, footer 72, crew chosen, gives 1928; without a
     * crew type the target is 2000 and the bottom container closes from 72 to 0.
     */
    public Queue<AnimationStep> buildPartnerStep(final List<AnimationCallbacks.AnimationCallback> callbacks) {
      Queue<AnimationStep> steps = new LinkedList<>();
      List<AnimationCallbacks> changes = new ArrayList<>();
      int duration = 150;
      View mainViewChild = mainViewContainer.getChildAt(0);
      changes.add(createAnimation(mainViewChild, AnimatedProperty.ALPHA, 1, 0, duration));
      if (isCrewTypeVisible()) {
        changes.add(createAnimation(crewTypesViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, duration));
      }
      // Without a chosen crew type, the bottom content fades out and its container closes, so the
      // partner panel can take the whole screen.
      if (!hasCrewType()) {
        changes.add(createAnimation(bottomViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, duration));
      }
      steps.offer(new AnimationStep(changes, createStep(callbacks, 0)));

      changes = new ArrayList<>();
      changes.add(createAnimation(mainViewContainer, AnimatedProperty.HEIGHT, getCollapsedHeight(),
              screenHeight - (hasCrewType() ? getFooterHeight() : 0), duration));
      if (isCrewTypeVisible()) {
        changes.add(createAnimation(crewTypesViewContainer, AnimatedProperty.HEIGHT,
                crewTypesViewContainer.getMeasuredHeight(), 0, duration));
      }
      if (!hasCrewType()) {
        changes.add(createAnimation(bottomViewContainer, AnimatedProperty.HEIGHT, getFooterHeight(), 0, duration));
      }
      steps.offer(new AnimationStep(changes, createStep(callbacks, 1)));

      return steps;
    }

    /**
     * Expands the main container to the full screen height for the frame screen. The resize starts
     * from the collapsed height or the measured height, whichever is larger, so the panel never
     * starts from below the collapsed height. The queue has no fade-in step.
     */
    public Queue<AnimationStep> buildFrameStep(final List<AnimationCallbacks.AnimationCallback> callbacks) {
      Queue<AnimationStep> steps = new LinkedList<>();
      List<AnimationCallbacks> changes = new ArrayList<>();
      int duration = 150;
      View mainViewChild = mainViewContainer.getChildAt(0);
      changes.add(createAnimation(mainViewChild, AnimatedProperty.ALPHA, 1, 0, duration));
      if (isCrewTypeVisible()) {
        changes.add(createAnimation(crewTypesViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, duration));
      }
      changes.add(createAnimation(mainMenuView, AnimatedProperty.ALPHA, 1, 0, duration));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 0)));

      changes = new ArrayList<>();
      changes.add(createAnimation(mainViewContainer, AnimatedProperty.HEIGHT,
              Math.max(getCollapsedHeight(), mainViewContainer.getMeasuredHeight()), screenHeight, duration));
      if (isCrewTypeVisible()) {
        changes.add(createAnimation(crewTypesViewContainer, AnimatedProperty.HEIGHT,
                crewTypesViewContainer.getMeasuredHeight(), 0, duration));
      }
      steps.offer(new AnimationStep(changes, createStep(callbacks, 1)));

      return steps;
    }

    /**
     * Used when entering a comment, phone, code or bonus screen in extended mode. The crew
     * container's height moves into the main container minus one radius, and the separator takes
     * that radius. For example, main 800 and crew 200 with radius 16 give main 984, crew 0 and
     * separator 16, for a total of 1000 both before and after.
     */
    public Queue<AnimationStep> buildSeparatorStep(final List<AnimationCallbacks.AnimationCallback> callbacks) {
      Queue<AnimationStep> steps = new LinkedList<>();
      View buttonsView = mainMenuView.getBottomSeparator();
      int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
      List<AnimationCallbacks> changes = new ArrayList<>();
      changes.add(createAnimation(mainViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));
      changes.add(createAnimation(crewTypesViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));
      changes.add(createAnimation(buttonsView, AnimatedProperty.ALPHA, 1, 0, 150));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 0)));

      changes = new ArrayList<>();
      changes.add(createAnimation(mainViewContainer, AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
              mainViewContainer.getMeasuredHeight() + crewTypesViewContainer.getMeasuredHeight() - radius, 150));
      changes.add(createAnimation(crewTypesViewContainer, AnimatedProperty.HEIGHT,
              crewTypesViewContainer.getMeasuredHeight(), 0, 150));
      changes.add(createAnimation(buttonsView, AnimatedProperty.HEIGHT, 0, radius, 150));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 1)));

      changes = new ArrayList<>();
      changes.add(createAnimation(buttonsView, AnimatedProperty.ALPHA, 0, 1, 150));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 2)));

      return steps;
    }

    /**
     * Used when going from FRAME_PARTNER to SELECTING_CREW_TYPE in extended mode. The main
     * container is sized to leave room for the menu below it, and the bottom container grows from
     * 0 to the menu height. Example: screen 2000, top 100, menu 180, small margin 8, gives 2000 −
     * 100 − 180 + 8 = 1728.
     */
    public Queue<AnimationStep> buildFramePartnerStep(final List<AnimationCallbacks.AnimationCallback> callbacks) {
      Queue<AnimationStep> steps = new LinkedList<>();
      List<AnimationCallbacks> changes = new ArrayList<>();
      int duration = 150;
      View mainViewChild = mainViewContainer.getChildAt(0);
      changes.add(createAnimation(mainViewChild, AnimatedProperty.ALPHA, 1, 0, duration));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 0)));


      changes = new ArrayList<>();
      View buttonsView = mainMenuView.getBottomSeparator();
      int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
      int footerHeight = getViewHeight(mainMenuView);
      changes.add(createAnimation(mainViewContainer, AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
              screenHeight - topOffset - footerHeight + (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.small_margin), duration));
      changes.add(createAnimation(bottomViewContainer, AnimatedProperty.HEIGHT, 0, footerHeight, duration));
      changes.add(createAnimation(buttonsView, AnimatedProperty.HEIGHT, 0, radius, duration));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 1)));

      changes = new ArrayList<>();
      changes.add(createAnimation(buttonsView, AnimatedProperty.ALPHA, 0, 1, duration));
      changes.add(createAnimation(mainMenuView, AnimatedProperty.ALPHA, 0, 1, duration));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 2)));

      return steps;
    }

    /**
     * Extended mode reuses the timer-mode payment builder here. This path runs only after
     * getTransitionQueue saw isTimerEnabled() as false, so unless the flag changes in between,
     * that builder's timer-only parts are skipped and it returns two steps.
     */
    public Queue<AnimationStep> delegateButtons(final List<AnimationCallbacks.AnimationCallback> callbacks) {
      return buttonsTransitions.buildPaymentStep(callbacks);
    }

    public Queue<AnimationStep> delegateAddressStep(final List<AnimationCallbacks.AnimationCallback> callbacks) {
      return buttonsTransitions.buildSimpleButtonsStep(callbacks);
    }

    /**
     * Used when entering address editing from NOTHING_SELECTED in extended mode. The main
     * container fills the space between the top offset and the bottom container. The radius is
     * subtracted only in timer mode, which this extended-mode path does not normally reach, so the
     * radius term is normally 0 here.
     */
    public Queue<AnimationStep> buildEntranceStep(List<AnimationCallbacks.AnimationCallback> calls){
      Queue<AnimationStep> queue = new LinkedList<>();
      List<AnimationCallbacks> list = new ArrayList<>();
      list.add(createAnimation(mainViewContainer.getChildAt(0),AnimatedProperty.ALPHA,1,0,150));
      list.add(createAnimation(crewTypesViewContainer.getChildAt(0),AnimatedProperty.ALPHA,1,0,150));

      queue.offer(new AnimationStep(list, createStep(calls, 0)));

      list = new ArrayList<>();
      int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
      list.add(createAnimation(mainViewContainer,AnimatedProperty.HEIGHT,mainViewContainer.getMeasuredHeight(),screenHeight - topOffset - bottomViewContainer.getMeasuredHeight() - (!OrderManager.getInstance().isTimerEnabled() ? 0 : radius),150));
      if(isCrewTypeVisible()) {
        list.add(createAnimation(crewTypesViewContainer,AnimatedProperty.HEIGHT,crewTypesViewContainer.getMeasuredHeight(),0,150));
      }

      queue.offer(new AnimationStep(list, createStep(calls, 1)));

      list = new ArrayList<>();
      list.add(createAnimation(mainViewContainer.getChildAt(0),AnimatedProperty.ALPHA,0,1,150));
      queue.offer(new AnimationStep(list, createStep(calls, 2)));

      return queue;
    }

    /**
     * The main container takes the whole height below the top offset, while the crew and bottom
     * containers close to 0 and the menu fades out. No fade-in step follows. SybeRa mode also
     * reaches this builder through delegation.
     */
    public Queue<AnimationStep> buildDefaultStep(List<AnimationCallbacks.AnimationCallback> calls){
      Queue<AnimationStep> queue = new LinkedList<>();
      List<AnimationCallbacks> list = new ArrayList<>();
      list.add(createAnimation(mainViewContainer.getChildAt(0),AnimatedProperty.ALPHA,1,0,150));

      if(isCrewTypeVisible()) {
        list.add(createAnimation(crewTypesViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));
      }

      list.add(createAnimation(mainMenuView,AnimatedProperty.ALPHA,1,0,150));
      queue.offer(new AnimationStep(list, createStep(calls, 0)));

      list = new ArrayList<>();
      list.add(createAnimation(mainViewContainer,AnimatedProperty.HEIGHT,mainViewContainer.getMeasuredHeight(),screenHeight - topOffset,150));
      list.add(createAnimation(crewTypesViewContainer,AnimatedProperty.HEIGHT,crewTypesViewContainer.getMeasuredHeight(),0,150));
      list.add(createAnimation(bottomViewContainer,AnimatedProperty.HEIGHT,bottomViewContainer.getMeasuredHeight(),0,150));
      queue.offer(new AnimationStep(list, createStep(calls, 1)));

      return queue;
    }
  }

  /**
   * These builders serve SybeRa mode through buildOrdinalQueue. Two of its cases delegate back to
   * GroupTransitions, and the rest animate the menu's additional group and the draggable
   * container.
   */
  private class AdditionalGroupTransitions {
    private Queue<AnimationStep> delegateSimpleStep(List<AnimationCallbacks.AnimationCallback> calls){
      return groupTransitions.buildDefaultStep(calls);
    }

    /**
     * The main target depends on whether the previous state was
     * SELECTING_AVAILABLE_SPECIAL_TRANSPORT. Only then does the additional group fade, and the
     * main container gains its height minus one radius. Example: screen 2000, top 100, bottom 200,
     * group 150, radius 16, gives 2000 − 100 − 200 − 16 + 150 = 1834, and 1700 otherwise.
     */
    private Queue<AnimationStep> buildAdditionalSpecialStep(List<AnimationCallbacks.AnimationCallback> calls){
      Queue<AnimationStep> queue = new LinkedList<>();
      List<AnimationCallbacks> list = new ArrayList<>();
      list.add(createAnimation(mainViewContainer.getChildAt(0),AnimatedProperty.ALPHA,1,0,150));
      list.add(createAnimation(crewTypesViewContainer.getChildAt(0),AnimatedProperty.ALPHA,1,0,150));
      list.add(createAnimation(mainMenuView,AnimatedProperty.ALPHA,1,0,150));

      if(state == SELECTING_AVAILABLE_SPECIAL_TRANSPORT){
        list.add(createAnimation(mainMenuView.getAdditionalGroup(),AnimatedProperty.ALPHA,1,0,150));
      }

      queue.offer(new AnimationStep(list, createStep(calls, 0)));

      list = new ArrayList<>();
      View view = mainMenuView.getBottomSeparator();
      int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
      list.add(createAnimation(mainViewContainer,AnimatedProperty.HEIGHT,mainViewContainer.getMeasuredHeight(),

              screenHeight - topOffset -
                      bottomViewContainer.getMeasuredHeight() -
                      ((state == SELECTING_AVAILABLE_SPECIAL_TRANSPORT) ? radius : 0) +
                      ((state == SELECTING_AVAILABLE_SPECIAL_TRANSPORT) ? mainMenuView.getAdditionalGroup().getMeasuredHeight() : 0),

              150));

      // When leaving that special-transport state, the group closes and the separator opens to the
      // radius, which takes back the radius left out of the main target above.
      if(state == SELECTING_AVAILABLE_SPECIAL_TRANSPORT){
        list.add(createAnimation(mainMenuView.getAdditionalGroup(),AnimatedProperty.HEIGHT,mainMenuView.getAdditionalGroup().getMeasuredHeight(),0,150));
        list.add(createAnimation(view,AnimatedProperty.HEIGHT,0,radius,150));
      }

      if(isCrewTypeVisible()){
        list.add(createAnimation(crewTypesViewContainer,AnimatedProperty.HEIGHT,crewTypesViewContainer.getMeasuredHeight(),0,150));
      }
      queue.offer(new AnimationStep(list, createStep(calls, 1)));

      list = new ArrayList<>();
      list.add(createAnimation(mainViewContainer.getChildAt(0),AnimatedProperty.ALPHA,0,1,150));
      list.add(createAnimation(mainMenuView,AnimatedProperty.ALPHA,0,1,150));
      list.add(createAnimation(view,AnimatedProperty.ALPHA,0,1,150));
      queue.offer(new AnimationStep(list, createStep(calls, 2)));

      return queue;
    }

    private Queue<AnimationStep> delegateGroupStep(final List<AnimationCallbacks.AnimationCallback> callbacks) {
      return groupTransitions.buildRequirementsStep(callbacks);
    }

    /**
     * Closes the additional group and the draggable container into the main container, and reopens
     * the separator. Example: main 900, group 150, corner 24, small margin 8, radius 16, gives 900
     * + 150 + 24 − 8 − 16 = 1050. Meanwhile the group goes from 150 to 0, the draggable from 24 to
     * 0 and the separator from 0 to 16.
     */
    public Queue<AnimationStep> buildAdditionalStep(final List<AnimationCallbacks.AnimationCallback> callbacks) {
      Queue<AnimationStep> steps = new LinkedList<>();
      View buttonsView = mainMenuView.getBottomSeparator();
      int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
      int cornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
      List<AnimationCallbacks> changes = new ArrayList<>();
      changes.add(createAnimation(mainViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));
      changes.add(createAnimation(mainMenuView.getAdditionalGroup(), AnimatedProperty.ALPHA, 1, 0, 150));
      changes.add(createAnimation(buttonsView, AnimatedProperty.ALPHA, 1, 0, 150));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 0)));

      changes = new ArrayList<>();
      changes.add(createAnimation(mainViewContainer, AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
              mainViewContainer.getMeasuredHeight() + mainMenuView.getAdditionalGroup().getMeasuredHeight() + cornerRadius -
                      (int) resources.getDimension(R.dimen.small_margin) - radius, 150));
      changes.add(createAnimation(mainMenuView.getAdditionalGroup(), AnimatedProperty.HEIGHT, mainMenuView.getAdditionalGroup().getMeasuredHeight(), 0, 150));
      changes.add(createAnimation(draggableContainer, AnimatedProperty.HEIGHT, cornerRadius, 0, 150));
      // The draggable container fades out in the same step as its height closes, so it is gone
      // once the resize step ends.
      changes.add(createAnimation(draggableContainer, AnimatedProperty.ALPHA, 1, 0, 150));
      changes.add(createAnimation(buttonsView, AnimatedProperty.HEIGHT, 0, radius, 150));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 1)));

      changes = new ArrayList<>();
      changes.add(createAnimation(buttonsView, AnimatedProperty.ALPHA, 0, 1, 150));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 2)));

      return steps;
    }

    /**
     * Opens the additional group out of the main container and closes the separator. The queue has
     * only two steps, with no fade-in. The draggable terms apply only when leaving
     * ADDING_SPECIAL_TRANSPORT.
     */
    public Queue<AnimationStep> buildAdditionalTransportStep(final List<AnimationCallbacks.AnimationCallback> callbacks) {
      Queue<AnimationStep> steps = new LinkedList<>();
      List<AnimationCallbacks> changes = new ArrayList<>();
      View bottomSeparator = mainMenuView.getBottomSeparator();
      int cornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
      changes.add(createAnimation(mainViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));
      changes.add(createAnimation(bottomSeparator, AnimatedProperty.ALPHA, 1, 0, 150));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 0)));

      changes = new ArrayList<>();
      int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
      int smallMargin = (int) resources.getDimension(R.dimen.small_margin);
      // Example, leaving ADDING_SPECIAL_TRANSPORT: main 1000, radius 16, corner 24, small margin
      // 8, group 150, gives 1000 + 16 − 24 + 8 − 150 = 850. From any other state the corner and
      // margin terms drop out, so the target is 1000 + 16 − 150 = 866.
      changes.add(createAnimation(mainViewContainer, AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
              mainViewContainer.getMeasuredHeight() + radius - (state == ADDING_SPECIAL_TRANSPORT ? cornerRadius : 0) +
                      (state == ADDING_SPECIAL_TRANSPORT ? smallMargin : 0) - getViewHeight(mainMenuView.getAdditionalGroup()), 150));
      changes.add(createAnimation(mainMenuView.getAdditionalGroup(), AnimatedProperty.HEIGHT, 0,
              getViewHeight(mainMenuView.getAdditionalGroup()), 150));
      changes.add(createAnimation(bottomSeparator, AnimatedProperty.HEIGHT, radius, 0, 150));
      if (state == ADDING_SPECIAL_TRANSPORT) {
        changes.add(createAnimation(draggableContainer, AnimatedProperty.HEIGHT, 0, cornerRadius, 150));
        changes.add(createAnimation(draggableContainer, AnimatedProperty.ALPHA, 0, 1, 150));
      }
      steps.offer(new AnimationStep(changes, createStep(callbacks, 1)));

      return steps;
    }

    /**
     * The additional group's height moves into the main container minus one radius, and the
     * separator takes that radius. For example, main 900, group 150 and radius 16 give main 1034,
     * group 0 and separator 16, which still total 1050.
     */
    public Queue<AnimationStep> buildAdditionalHeightStep(final List<AnimationCallbacks.AnimationCallback> callbacks) {
      Queue<AnimationStep> steps = new LinkedList<>();
      View buttonsView = mainMenuView.getBottomSeparator();
      int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
      List<AnimationCallbacks> changes = new ArrayList<>();
      changes.add(createAnimation(mainViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));
      changes.add(createAnimation(mainMenuView.getAdditionalGroup(), AnimatedProperty.ALPHA, 1, 0, 150));
      changes.add(createAnimation(buttonsView, AnimatedProperty.ALPHA, 1, 0, 150));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 0)));

      changes = new ArrayList<>();
      changes.add(createAnimation(mainViewContainer, AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
              mainViewContainer.getMeasuredHeight() + mainMenuView.getAdditionalGroup().getMeasuredHeight() - radius, 150));
      changes.add(createAnimation(mainMenuView.getAdditionalGroup(), AnimatedProperty.HEIGHT, mainMenuView.getAdditionalGroup().getMeasuredHeight(), 0, 150));
      changes.add(createAnimation(buttonsView, AnimatedProperty.HEIGHT, 0, radius, 150));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 1)));

      changes = new ArrayList<>();
      changes.add(createAnimation(buttonsView, AnimatedProperty.ALPHA, 0, 1, 150));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 2)));

      return steps;
    }
  }

  /**
   * These builders serve the timer-mode dispatcher, and GroupTransitions reuses two of them. Their
   * state checks therefore see the previous screen of whichever dispatcher called them.
   */
  private class ButtonsTransitions {

    /**
     * Used when leaving a comment, phone, code or bonus screen for payment, pre-order or
     * requirements in timer mode. The buttons group opens to the height the menu view reports, the
     * separator closes, and the main container fills whatever is left.
     */
    private Queue<AnimationStep> buildButtonsStep(final List<AnimationCallbacks.AnimationCallback> callbacks) {
      Queue<AnimationStep> steps = new LinkedList<>();
      View buttonsGroup = mainMenuView.getAdditionalGroup();
      int heightAdditional = mainMenuView.getButtonsViewHeight();
      View buttonsView = mainMenuView.getBottomSeparator();
      int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
      List<AnimationCallbacks> changes = new ArrayList<>();
      changes.add(createAnimation(mainViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));
      changes.add(createAnimation(buttonsView, AnimatedProperty.ALPHA, 1, 0, 150));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 0)));

      changes = new ArrayList<>();
      // Example: screen 2000, top 100, bottom 200, buttons 150, radius 16, gives 2000 − 100 − 200
      // − 150 + 16 = 1566.
      int height = screenHeight
              - topOffset
              - bottomViewContainer.getMeasuredHeight()
              - heightAdditional
              + radius;
      changes.add(createAnimation(mainViewContainer, AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(), height,
              150));
      changes.add(createAnimation(buttonsGroup, AnimatedProperty.HEIGHT, 0, heightAdditional, 150));
      changes.add(createAnimation(buttonsView, AnimatedProperty.HEIGHT, radius, 0, 150));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 1)));

      // buildPrimaryQueue calls this builder only when the previous state is one of these four. On
      // that path the fade-in step is always queued.
      if (state == ADDING_COMMENT|| state == ADDING_PHONE|| state == CODE_INPUT|| state == BONUS_SELECT) {
        changes = new ArrayList<>();
        changes.add(createAnimation(buttonsGroup, AnimatedProperty.ALPHA, 0, 1, 150));
        steps.offer(new AnimationStep(changes, createStep(callbacks, 2)));
      }

      return steps;
    }

    /**
     * Used when entering payment, pre-order or requirements from NOTHING_SELECTED in timer mode.
     * With crew types available, the main container leaves room for the larger of the crew
     * container and the header view, less the corner radius and plus a micro margin. Without them
     * it leaves room for the bottom container.
     */
    private Queue<AnimationStep> buildCrewHeaderStep(final List<AnimationCallbacks.AnimationCallback> callbacks) {
      Queue<AnimationStep> steps = new LinkedList<>();
      List<AnimationCallbacks> changes = new ArrayList<>();
      int duration = 150;
      View mainViewChild = mainViewContainer.getChildAt(0);
      changes.add(createAnimation(mainViewChild, AnimatedProperty.ALPHA, 1, 0, duration));
      if (isCrewTypeVisible()) {
        changes.add(createAnimation(crewTypesViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, duration));
      }
      steps.offer(new AnimationStep(changes, createStep(callbacks, 0)));

      int cornerRadius = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.main_screen_default_corner_radius);
      int microMargin = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.micro_margin);
      changes = new ArrayList<>();
      // The larger of the two heights is used so that the header still fits even if the container
      // is currently smaller than its view. Example: crew container 0, header 180, gives 180.
      int topHeaderHeight = Math.max(crewTypesViewContainer.getMeasuredHeight(), getViewHeight(headerView));
      int height = screenHeight - topOffset - (!isCrewTypeVisible() ? bottomViewContainer.getMeasuredHeight() : topHeaderHeight)
              - (isCrewTypeVisible() ? cornerRadius : 0)
              + (isCrewTypeVisible() ? microMargin : 0);
      changes.add(createAnimation(mainViewContainer, AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(), height, duration));
      if (isCrewTypeVisible()) {
        changes.add(createAnimation(crewTypesViewContainer, AnimatedProperty.HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, duration));
      }
      steps.offer(new AnimationStep(changes, createStep(callbacks, 1)));

      return steps;
    }

    /**
     * Builds the return to NOTHING_SELECTED in timer mode. It collapses the main container and may
     * reopen the header from 0. Depending on the previous screen, it then either opens the buttons
     * group in the menu or grows the bottom container to the menu height.
     */
    private Queue<AnimationStep> buildCrewStateStep(final List<AnimationCallbacks.AnimationCallback> callbacks) {
      Queue<AnimationStep> steps = new LinkedList<>();
      View buttonsView = mainMenuView.getBottomSeparator();
      int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
      List<AnimationCallbacks> changes = new ArrayList<>();
      changes.add(createAnimation(mainViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));
      // The header and the menu view fade out only when leaving crew-type selection or address
      // editing, and the fade-in step brings them back.
      if (state == SELECTING_CREW_TYPE
          || state == EDITING_ALL_ADDRESS
          || state == ADDING_ENTRANCE) {
        if (isHeaderVisible()) {
          changes.add(createAnimation(crewTypesViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));
        }
        changes.add(createAnimation(mainMenuView, AnimatedProperty.ALPHA, 1, 0, 150));
      }

      // The separator fades out and back in only when no order is active. With an active order it
      // is resized instead.
      if (!isBottomSeparatorVisible()) {
        changes.add(createAnimation(buttonsView, AnimatedProperty.ALPHA, 1, 0, 150));
      }
      steps.offer(new AnimationStep(changes, createStep(callbacks, 0)));

      changes = new ArrayList<>();
      changes.add(createAnimation(mainViewContainer, AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
              getCollapsedHeight(), 150));
      // The crew container and the header view both open from 0 to the larger of the header's
      // original height and the crew view height, so the two end up the same size.
      if (isHeaderVisible()) {
        int originalHeight = headerView.getViewOriginalHeight();
        int crewTypeHeight = getViewHeight(crewTypesViewContainer.getChildAt(0));
        changes.add(createAnimation(crewTypesViewContainer, AnimatedProperty.HEIGHT, 0,
                Math.max(originalHeight, crewTypeHeight), 150));
        changes.add(createAnimation(headerView, AnimatedProperty.HEIGHT, 0,
                Math.max(originalHeight, crewTypeHeight), 150));
      }
      if (state == SELECTING_CREW_TYPE
          || state == EDITING_ALL_ADDRESS
          || state == ADDING_ENTRANCE
          || state == SELECTING_CREW
          || state == SELECTING_DEPARTURE_FROM_SUGGESTED
          || state == SELECTING_ARRIVAL_FROM_SUGGESTED) {
        // The buttons group opens only with an active order. Leaving one of these six screens
        // without an order changes nothing at the bottom.
        if (isBottomSeparatorVisible()) {
          changes.add(createAnimation(mainMenuView.getAdditionalGroup(), AnimatedProperty.HEIGHT, 0,
                  mainMenuView.getButtonsViewHeight(), 150));
          changes.add(createAnimation(buttonsView, AnimatedProperty.HEIGHT, radius, 0, 150));
        }
      } else {
        int offsetHeight = getFooterOffset();
        // The larger of the computed menu height and its current laid-out height is used, so the
        // bottom container is not sized below what the menu already takes. Example: previous
        // SELECTING_CREW_TYPE gives an offset equal to getFooterHeight(), and growth happens only
        // if that is below this height.
        int buttonsHeight = Math.max(getViewHeight(mainMenuView), mainMenuView.getHeight());
        if (offsetHeight < buttonsHeight) {
          changes.add(createAnimation(bottomViewContainer, AnimatedProperty.HEIGHT, offsetHeight, buttonsHeight, 150));
        }
      }
      steps.offer(new AnimationStep(changes, createStep(callbacks, 1)));

      changes = new ArrayList<>();
      // SELECTING_PAYMENT_OPTIONS is among the states that fade in here, although step 0 did not
      // fade these views out for it.
      if (state == SELECTING_CREW_TYPE
          || state == EDITING_ALL_ADDRESS
          || state == ADDING_ENTRANCE
          || state == SELECTING_PAYMENT_OPTIONS) {
        if (isHeaderVisible()) {
          changes.add(createAnimation(crewTypesViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 0, 1, 300));
        }
        changes.add(createAnimation(mainMenuView, AnimatedProperty.ALPHA, 0, 1, 300));
      }
      if (state == SELECTING_CREW) {
        if (isBottomSeparatorVisible()) {
          changes.add(createAnimation(mainMenuView.getAdditionalGroup(), AnimatedProperty.ALPHA, 0, 1, 300));
        }
      }
      if (!isBottomSeparatorVisible()) {
        changes.add(createAnimation(buttonsView, AnimatedProperty.ALPHA, 0, 1, 150));
      }
      // The last step is queued only if one of the branches above added an animation, so the queue
      // can end after two steps.
      if (!changes.isEmpty()) {
        steps.offer(new AnimationStep(changes, createStep(callbacks, 2)));
      }

      return steps;
    }

    /**
     * Used when entering a comment, phone, code or bonus screen in timer mode. The buttons group's
     * height goes back into the main container minus one radius. Example: main 900, buttons 150
     * and radius 16 give main 1034, group 0 and separator 16.
     */
    private Queue<AnimationStep> buildRequirementsFooterStep(final List<AnimationCallbacks.AnimationCallback> callbacks) {
      Queue<AnimationStep> steps = new LinkedList<>();
      View buttonsGroup = mainMenuView.getAdditionalGroup();
      int heightButtons = mainMenuView.getButtonsViewHeight();
      View buttonsView = mainMenuView.getBottomSeparator();
      int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
      List<AnimationCallbacks> changes = new ArrayList<>();
      changes.add(createAnimation(mainViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));
      changes.add(createAnimation(buttonsGroup, AnimatedProperty.ALPHA, 1, 0, 150));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 0)));

      changes = new ArrayList<>();
      changes.add(createAnimation(mainViewContainer, AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
              mainViewContainer.getMeasuredHeight() + heightButtons - radius, 150));
      changes.add(createAnimation(buttonsGroup, AnimatedProperty.HEIGHT, heightButtons, 0, 150));
      changes.add(createAnimation(buttonsView, AnimatedProperty.HEIGHT, 0, radius, 150));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 1)));

      changes = new ArrayList<>();
      changes.add(createAnimation(buttonsView, AnimatedProperty.ALPHA, 0, 1, 150));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 2)));

      return steps;
    }

    /**
     * Used when entering SELECTING_CREW_TYPE in timer mode, and also by extended mode through
     * delegation. Every part keyed on isTimerEnabled is skipped on the extended path, so there the
     * queue has two steps and the payment group is left alone.
     */
    private Queue<AnimationStep> buildPaymentStep(final List<AnimationCallbacks.AnimationCallback> callbacks) {
      Queue<AnimationStep> steps = new LinkedList<>();
      List<AnimationCallbacks> changes = new ArrayList<>();
      int duration = 150;
      View mainContainerChild = mainViewContainer.getChildAt(0);
      changes.add(createAnimation(mainContainerChild, AnimatedProperty.ALPHA, 1, 0, duration));
      changes.add(createAnimation(crewTypesViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, duration));
      if (OrderManager.getInstance().isTimerEnabled()) {
        changes.add(createAnimation(mainMenuView.getAdditionalGroup(), AnimatedProperty.ALPHA, 1, 0, 150));
      }
      steps.offer(new AnimationStep(changes, createStep(callbacks, 0)));

      View paymentView = mainMenuView.getAdditionalGroup();
      // The payment group height is counted only in timer mode. Otherwise it is 0 and drops out of
      // the target below.
      int paymentViewHeight = OrderManager.getInstance().isTimerEnabled() ? mainMenuView.getAdditionalGroup().getMeasuredHeight() : 0;
      View buttonsView = mainMenuView.getBottomSeparator();
      int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
      changes = new ArrayList<>();
      // Because the bottom container, payment group and radius terms are grouped in brackets,
      // subtracting the group and radius inside them adds them back to the main target. Example:
      // 2000 − 100 − (300 − 120 − 16) = 1736, with an active extended order in timer mode.
      changes.add(createAnimation(mainViewContainer, AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
              screenHeight - topOffset - (bottomViewContainer.getMeasuredHeight() - (isBottomSeparatorVisible() ? paymentViewHeight : 0) -
                      (!OrderManager.getInstance().isExtendedOrder() && isBottomSeparatorVisible() ? 0 : radius)), duration));
      if (isCrewTypeVisible()) {
        changes.add(createAnimation(crewTypesViewContainer, AnimatedProperty.HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, duration));
      }

      if(OrderManager.getInstance().isTimerEnabled()) {
        changes.add(createAnimation(paymentView, AnimatedProperty.HEIGHT, paymentViewHeight, 0, duration));
        changes.add(createAnimation(buttonsView, AnimatedProperty.HEIGHT, 0, radius, duration));
      }

      steps.offer(new AnimationStep(changes, createStep(callbacks, 1)));

      if (OrderManager.getInstance().isTimerEnabled()) {
        changes = new ArrayList<>();
        changes.add(createAnimation(buttonsView, AnimatedProperty.ALPHA, 0, 1, duration));
        steps.offer(new AnimationStep(changes, createStep(callbacks, 2)));
      }
      return steps;
    }

    /**
     * Used when entering either suggestion screen in timer mode. The main container takes the
     * whole height below the top offset, while the crew and bottom containers close and the menu
     * fades out. The queue has no fade-in step.
     */
    private Queue<AnimationStep> buildPreOrderStep(final List<AnimationCallbacks.AnimationCallback> callbacks) {
      Queue<AnimationStep> steps = new LinkedList<>();
      List<AnimationCallbacks> changes = new ArrayList<>();
      int duration = 150;
      View mainViewChild = mainViewContainer.getChildAt(0);
      changes.add(createAnimation(mainViewChild, AnimatedProperty.ALPHA, 1, 0, duration));
      changes.add(createAnimation(crewTypesViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, duration));
      changes.add(createAnimation(mainMenuView, AnimatedProperty.ALPHA, 1, 0, duration));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 0)));

      changes = new ArrayList<>();
      changes.add(createAnimation(mainViewContainer, AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
              screenHeight - topOffset, duration));
      changes.add(createAnimation(crewTypesViewContainer, AnimatedProperty.HEIGHT, crewTypesViewContainer.getMeasuredHeight(),
              0, duration));
      changes.add(createAnimation(bottomViewContainer, AnimatedProperty.HEIGHT, bottomViewContainer.getMeasuredHeight(),
              0, duration));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 1)));

      return steps;
    }

    /**
     * Used when going from a suggestion screen to address editing. The main container gives up a
     * margin, a button and a radius, and the bottom container gains exactly that amount. Example:
     * margin 16, button 48, radius 8, gives 72, so main 900 becomes 828 and the bottom container
     * goes from 0 to 72.
     */
    private Queue<AnimationStep> buildSimpleButtonsStep(final List<AnimationCallbacks.AnimationCallback> callbacks) {
      Queue<AnimationStep> steps = new LinkedList<>();
      List<AnimationCallbacks> changes = new ArrayList<>();
      int duration = 150;
      View mainViewChild = mainViewContainer.getChildAt(0);
      changes.add(createAnimation(mainViewChild, AnimatedProperty.ALPHA, 1, 0, duration));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 0)));

      changes = new ArrayList<>();
      View buttonsView = mainMenuView.getBottomSeparator();
      int margin = (int) resources.getDimension(R.dimen.normal_margin);
      int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
      int buttonHeight = (int) resources.getDimension(R.dimen.footer_button_main_screen_height);
      changes.add(createAnimation(mainViewContainer, AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
              mainViewContainer.getMeasuredHeight() - margin - buttonHeight - radius, duration));
      changes.add(createAnimation(buttonsView, AnimatedProperty.HEIGHT, 0, radius, duration));
      changes.add(createAnimation(bottomViewContainer, AnimatedProperty.HEIGHT, 0, margin + buttonHeight + radius, duration));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 1)));

      changes = new ArrayList<>();
      changes.add(createAnimation(mainMenuView, AnimatedProperty.ALPHA, 0, 1, duration));
      changes.add(createAnimation(buttonsView, AnimatedProperty.ALPHA, 0, 1, duration));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 2)));
      return steps;
    }

    /**
     * Used when entering address editing from NOTHING_SELECTED in timer mode. The buttons group
     * closes only with an active order, and the crew container closes when crew types are
     * available.
     */
    private Queue<AnimationStep> buildAddressStep(final List<AnimationCallbacks.AnimationCallback> callbacks) {
      Queue<AnimationStep> steps = new LinkedList<>();
      List<AnimationCallbacks> changes = new ArrayList<>();
      int duration = 150;
      View mainViewChild = mainViewContainer.getChildAt(0);
      changes.add(createAnimation(mainViewChild, AnimatedProperty.ALPHA, 1, 0, duration));
      changes.add(createAnimation(crewTypesViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, duration));
      changes.add(createAnimation(mainMenuView, AnimatedProperty.ALPHA, 1, 0, duration));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 0)));

      changes = new ArrayList<>();
      View buttonsGroup = mainMenuView.getAdditionalGroup();
      // Taking the larger value covers a group that is measured smaller than the menu's reported
      // buttons height. Example: measured 0 and reported 150 give 150.
      int height = Math.max(buttonsGroup.getMeasuredHeight(), mainMenuView.getButtonsViewHeight());
      View buttonsView = mainMenuView.getBottomSeparator();
      int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
      // On this timer-mode path the radius is normally subtracted because the timer check passes.
      // With an active order the group height is then added back. Example: 2000 − 100 − 200 − 16 +
      // 150 = 1834; without an order the radius is added back and the target is 1700.
      changes.add(createAnimation(mainViewContainer, AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
              screenHeight - topOffset - bottomViewContainer.getMeasuredHeight() -
                      (OrderManager.getInstance().isTimerEnabled() || isBottomSeparatorVisible() ? radius : 0) +
                      (isBottomSeparatorVisible() ? height : radius), duration));
      if (isBottomSeparatorVisible()) {
        changes.add(createAnimation(buttonsGroup, AnimatedProperty.HEIGHT, height, 0, duration));
      }
      if (isCrewTypeVisible()) {
        changes.add(createAnimation(crewTypesViewContainer, AnimatedProperty.HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, duration));
      }
      changes.add(createAnimation(buttonsView, AnimatedProperty.HEIGHT, 0, radius, duration));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 1)));

      changes = new ArrayList<>();
      changes.add(createAnimation(mainViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 0, 1, duration));
      changes.add(createAnimation(mainMenuView, AnimatedProperty.ALPHA, 0, 1, duration));
      changes.add(createAnimation(buttonsView, AnimatedProperty.ALPHA, 0, 1, duration));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 2)));

      return steps;
    }

    /**
     * Used when entering SELECTING_CREW in timer mode. The main container fills the space left
     * after the top offset, the footer height and the larger of the crew container and the header.
     * Example: 2000 − 100 − 72 − 180 = 1648. The buttons group closes and the separator opens.
     */
    public Queue<AnimationStep> buildSelectingCrewStep(final List<AnimationCallbacks.AnimationCallback> callbacks) {
      Queue<AnimationStep> steps = new LinkedList<>();
      View buttonsGroup = mainMenuView.getAdditionalGroup();
      int heightButtons = mainMenuView.getButtonsViewHeight();
      View buttonsView = mainMenuView.getBottomSeparator();
      int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
      List<AnimationCallbacks> changes = new ArrayList<>();
      changes.add(createAnimation(mainViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));
      if (isBottomSeparatorVisible()) {
        changes.add(createAnimation(buttonsGroup, AnimatedProperty.ALPHA, 1, 0, 150));
      }
      if (isCrewTypeVisible()) {
        changes.add(createAnimation(crewTypesViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));
      }
      steps.offer(new AnimationStep(changes, createStep(callbacks, 0)));

      changes = new ArrayList<>();
      changes.add(createAnimation(mainViewContainer, AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
              screenHeight - topOffset - getFooterHeight() - Math.max(crewTypesViewContainer.getMeasuredHeight(),
                      getViewHeight(headerView)), 150));
      // The buttons group closes from its reported height even when no order is active. In that
      // case step 0 had not faded it.
      changes.add(createAnimation(buttonsGroup, AnimatedProperty.HEIGHT, heightButtons, 0, 150));
      changes.add(createAnimation(buttonsView, AnimatedProperty.HEIGHT, 0, radius, 150));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 1)));

      changes = new ArrayList<>();
      if (isCrewTypeVisible()) {
        changes.add(createAnimation(crewTypesViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 0, 1, 150));
      }
      // The bottom content fades in without a resize, so the bottom container keeps whatever
      // height it had before this queue.
      changes.add(createAnimation(bottomViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 0, 1, 150));
      changes.add(createAnimation(buttonsView, AnimatedProperty.ALPHA, 0, 1, 150));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 2)));

      return steps;
    }

    /**
     * Used when going from payment, pre-order or requirements to address editing in timer mode.
     * The main container is sized to leave exactly the footer height. Example: 2000 − 100 − 72 =
     * 1828. The separator opens to the radius and then fades in.
     */
    public Queue<AnimationStep> buildSpecialStep(final List<AnimationCallbacks.AnimationCallback> callbacks) {
      Queue<AnimationStep> steps = new LinkedList<>();
      View buttonsGroup = mainMenuView.getAdditionalGroup();
      int heightButtons = mainMenuView.getButtonsViewHeight();
      View buttonsView = mainMenuView.getBottomSeparator();
      int radius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
      List<AnimationCallbacks> changes = new ArrayList<>();
      changes.add(createAnimation(mainViewContainer.getChildAt(0), AnimatedProperty.ALPHA, 1, 0, 150));
      if (isBottomSeparatorVisible()) {
        changes.add(createAnimation(buttonsGroup, AnimatedProperty.ALPHA, 1, 0, 150));
      }
      steps.offer(new AnimationStep(changes, createStep(callbacks, 0)));

      changes = new ArrayList<>();
      changes.add(createAnimation(mainViewContainer, AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
              screenHeight - topOffset - getFooterHeight(), 150));
      if (isBottomSeparatorVisible()) {
        changes.add(createAnimation(buttonsGroup, AnimatedProperty.HEIGHT, heightButtons, 0, 150));
      }
      changes.add(createAnimation(buttonsView, AnimatedProperty.HEIGHT, 0, radius, 150));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 1)));

      changes = new ArrayList<>();
      changes.add(createAnimation(buttonsView, AnimatedProperty.ALPHA, 0, 1, 150));
      steps.offer(new AnimationStep(changes, createStep(callbacks, 2)));

      return steps;
    }
  }
}
