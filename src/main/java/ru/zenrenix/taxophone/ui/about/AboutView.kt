/*
 * Builds the about screen's content as a custom view. At construction it inflates its layout and
 * binds the menu rows, divider views and version label. The presenter then drives it through the
 * AboutContract methods: setupMenuItems gives each row its text and a click listener that forwards
 * to the matching callback, configureTopBar styles the bar and wires back to an ActionCallback,
 * and setTaxophoneVersion fills the version label. The demo and Yandex terms rows are shown or
 * hidden together with their dividers according to boolean flags.
 */
package ru.zenrenix.taxophone.ui.about

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import butterknife.BindView
import butterknife.ButterKnife
import base.ActionCallback
import topbar.BarBackgroundType
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import callbacks.UnitCallback
import about.AboutContract

class AboutView(context: Context) : BaseView(context), AboutContract {

    @BindView(R.id.about_privacy)
    lateinit var privacyTextView: TextView

    @BindView(R.id.about_user_data)
    lateinit var userDataTextView: TextView

    @BindView(R.id.about_demo_divider)
    lateinit var demoTextViewDivider: View

    @BindView(R.id.about_demo)
    lateinit var demoTextView: TextView

    @BindView(R.id.about_yandex_map_terms_divider)
    lateinit var yandexMapTermsDivider: View

    @BindView(R.id.about_yandex_map_terms)
    lateinit var yandexMapTermsView: TextView

    @BindView(R.id.about_version)
    lateinit var versionTextView: TextView

    init {
        // This runs during construction, so every bound field is set before any contract method
        // can be called.
        initViews()
    }

    private fun initViews() {
        // The layout is inflated with attachToRoot false and then added explicitly, so it becomes
        // a single child of this view.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_about_view, this, false))

        // Binding must follow the inflation, because the ids are looked up among the views just
        // added.
        ButterKnife.bind(this)
    }

    private fun onBackClick(callback: ActionCallback?, view: View) {
        // A null callback makes the back click do nothing.
        callback?.call()
    }

    private fun setDemoItem(onShowDemo: UnitCallback<Unit>, showDemo: Boolean) {
        demoTextView.text = demoTextView.resources.getString(R.string.menu_bottom_item_guide)
        demoTextView.setOnClickListener { onDemoClick(onShowDemo, it) }
        // With showDemo false, androidx isVisible sets GONE on both the row and its divider, so
        // neither takes space in the layout.
        demoTextView.isVisible = showDemo
        demoTextViewDivider.isVisible = showDemo
    }

    private fun onDemoClick(onShowDemo: UnitCallback<Unit>, view: View) {
        onShowDemo.invoke()
    }

    private fun onPrivacyClick(onShowPrivacy: UnitCallback<Unit>, view: View) {
        onShowPrivacy.invoke()
    }

    private fun onUserDataClick(onUserDataChange: UnitCallback<Unit>, view: View) {
        onUserDataChange.invoke()
    }

    /**
     * This follows the same pattern as the demo row: the row and its divider share one visibility
     * flag.
     */
    private fun setYandexTermsItem(onTermsClick: UnitCallback<Unit>, showTerms: Boolean) {
        yandexMapTermsView.text = resources.getString(R.string.yandex_map_terms)
        yandexMapTermsView.setOnClickListener { onYandexClick(onTermsClick, it) }
        yandexMapTermsView.isVisible = showTerms
        yandexMapTermsDivider.isVisible = showTerms
    }

    private fun onYandexClick(onYandexClick: UnitCallback<Unit>, view: View) {
        onYandexClick.invoke()
    }

    private fun setPrivacyItem(onShowPrivacy: UnitCallback<Unit>) {
        privacyTextView.text = privacyTextView.resources.getString(R.string.activity_privacy_policy_title)
        privacyTextView.setOnClickListener { onPrivacyClick(onShowPrivacy, it) }
    }

    private fun setUserDataChangeItem(onUserDataChange: UnitCallback<Unit>) {
        userDataTextView.text = userDataTextView.resources.getString(R.string.personal_data_request)
        userDataTextView.setOnClickListener { onUserDataClick(onUserDataChange, it) }
    }

    override fun onViewReady() {}

    /**
     * Each call resets every row's text and replaces its click listener, so a repeated call
     * overrides the earlier callbacks.
     */
    override fun setupMenuItems(
        onShowPrivacy: UnitCallback<Unit>,
        onUserDataChange: UnitCallback<Unit>,
        onShowDemo: UnitCallback<Unit>,
        showDemo: Boolean,
        onYandexClick: UnitCallback<Unit>,
        showYandexTerms: Boolean
    ) {
        setPrivacyItem(onShowPrivacy)
        setUserDataChangeItem(onUserDataChange)
        setDemoItem(onShowDemo, showDemo)
        setYandexTermsItem(onYandexClick, showYandexTerms)
    }

    override fun configureTopBar(topBarView: TopBarView, callback: ActionCallback?) {
        topBarView.setShouldShowTitle(true)

        topBarView.setTitle(topBarView.context.getString(R.string.activity_about_company_title))
        topBarView.setTitleLargeStyle()

        // The same WHITE type is used for the bar and the back button background.
        val color = BarBackgroundType.WHITE
        topBarView.setBackgroundType(color)
        topBarView.setBackBackgroundType(color)

        topBarView.setClickListener { view ->
            onBackClick(callback, view)
        }
        topBarView.setBackButtonVisibility(true, false)
        // onViewReady is called only after the title, background, click listener and back button
        // have been set.
        topBarView.onViewReady()
    }

    override fun setTaxophoneVersion(version: String) {
        // The string is shown exactly as given, with no formatting added.
        versionTextView.text = version
    }
}
