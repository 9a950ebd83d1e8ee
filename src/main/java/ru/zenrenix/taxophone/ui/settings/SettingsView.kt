/*
 * Draws the settings list, which has city and language link rows and three switch rows for mail,
 * push and navigation. The view only displays state. The presenter supplies the texts, the checked
 * and visible flags, and the callbacks through the show* and set* methods. Toggles and taps flow
 * back through those callbacks. initView inflates the layout and binds the children before any
 * listener is set. The show* methods must run before clicks do anything, because they attach the
 * handlers that the whole-row clicks forward to.
 */
package ru.zenrenix.taxophone.ui.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import butterknife.BindView
import butterknife.ButterKnife
import base.ActionCallback
import presentation.SettingsScreen
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import topbar.BarBackgroundType

class SettingsView : BaseView, SettingsScreen {

    constructor(ctx:Context) : super(ctx){
        initView()
    }

    @BindView(R.id.change_city_clickable)
    lateinit var changeCityClickable:View

    @BindView(R.id.change_city_view)
    lateinit var changeCityView: LinkToOtherViewView

    @BindView(R.id.change_language_clickable)
    lateinit var changeLanguageClickable:View

    @BindView(R.id.change_language_view)
    lateinit var changeLanguageView: LinkToOtherViewView

    @BindView(R.id.mail_info_item)
    lateinit var mailInfoItem: TaxophoneCheckbox

    @BindView(R.id.push_info_item)
    lateinit var pushInfoItem:TaxophoneCheckbox

    @BindView(R.id.navigation_item)
    lateinit var navigationItem:TaxophoneCheckbox

    private fun initView() {
        // Inflating with attachToRoot false and then calling addView puts the layout inside this
        // view as a child.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_settings_view, this, false)
        addView(view)
        // Binding must follow inflation so the IDs resolve. bindClickListeners needs the bound
        // fields.
        ButterKnife.bind(this)
        bindClickListeners()
    }

    override fun showChangeCity(onChangeCity: () -> Unit, visible: Boolean) {
        changeCityView.apply {
            setArrowColor(R.color.settings_text_color)
            initStyle()
            setTextColor(R.color.settings_text_color)
            // The handler sits on the link view's inner clickable. A tap on the row reaches it
            // through bindClickListeners.
            clickable.setOnClickListener {
                onChangeCity()
            }
            refreshView()
            // visible false uses GONE, so the row takes no space in the list.
            visibility = if(visible) View.VISIBLE else View.GONE
        }
    }

    override fun showChangeLanguage(onChangeLanguage: () -> Unit) {
        changeLanguageView.apply {
            initStyle()
            setArrowColor(R.color.settings_text_color)
            setTextColor(R.color.settings_text_color)
            clickable.setOnClickListener {
                onChangeLanguage()
            }
            refreshView()
        }
    }

    override fun showMailInfo(onChangeMailInfo: (Boolean) -> Unit, checked: Boolean, visible: Boolean, enabled:Boolean) {
        mailInfoItem.apply {
            setTitleText(R.string.about_company_activity_mail_informing)
            setTitleStyleBold(true)
            setDescText(R.string.about_company_activity_mail_informing_comment)
            setChecked(checked)
            // The switch listener gets the new checked state and passes it unchanged to the
            // presenter's callback.
            setSwitchListener {
                onChangeMailInfo(it)
            }
            // A disabled row still shows its checked state. Set after setChecked, so the value the
            // presenter gave is kept.
            isEnabled = enabled
            this.visibility = if(visible) View.VISIBLE else View.GONE
        }
    }

    override fun showPushInfo(onChangePush: (Boolean) -> Unit, checked: Boolean) {
        pushInfoItem.apply {
            setTitleText(R.string.push_request)
            setTitleStyleBold(true)
            setDescText(R.string.push_request_description)
            setChecked(checked)
            setSwitchListener {
                onChangePush(it)
            }
        }
    }

    override fun showNavigation(onChangeNav: (Boolean) -> Unit, checked: Boolean) {
        navigationItem.apply {
            setTitleText(R.string.gps_request)
            setTitleStyleBold(true)
            setDescText(R.string.gps_request_description)
            setChecked(checked)
            setSwitchListener {
                onChangeNav(it)
            }
        }
    }

    override fun onAttach() {

    }

    override fun setupTopBar(topBarView: TopBarView, actionCallback: ActionCallback?) {
        topBarView.apply {
            setShouldShowTitle(true)
            setTitle(context.getString(R.string.nav_item_settings))
            setTitleLargeStyle()
            setBackgroundType(BarBackgroundType.WHITE)
            setBackBackgroundType(BarBackgroundType.WHITE)
            // With a null actionCallback the back button does nothing. SettingsActivity passes
            // itself, so a tap ends in onBackPressed.
            setClickListener {
                actionCallback?.call()
            }
            setBackButtonVisibility(true,false)
            // Applies all the settings above in one pass, so it must come last.
            updateView()
        }
    }

    override fun setChangeCityTitle(textRes: Int) =  let {
        // 0 is never a valid Android resource ID, so a 0 leaves the current title unchanged
        // instead of failing the lookup.
        if(textRes != 0) {
            changeCityView.setTextResource(textRes)
        }
    }

    override fun setChangeCitySubtitle(text: String) = changeCityView.setSubtitle(text)

    /**
     * This one has no 0 check, so the caller must pass a real string resource.
     */
    override fun setChangeLanguageTitle(textRes: Int) = changeLanguageView.setTextResource(textRes)

    override fun setChangeLanguageSubtitle(text: String) = changeLanguageView.setSubtitle(text)

    // A click on the whole row is forwarded to the link view's own clickable.
    private fun bindClickListeners() {
        // Example: a tap on the city row posts a task, and that task clicks
        // changeCityView.clickable, which calls the onChangeCity lambda set in showChangeCity.
        // post delays the forwarded click until the current touch event has finished dispatching.
        changeCityClickable.setOnClickListener {
            it.post {
                changeCityView.clickable.performClick()
            }
        }
        changeLanguageClickable.setOnClickListener {
            it.post {
                changeLanguageView.clickable.performClick()
            }
        }
    }
}
