/*
 * Drives the About screen through a view held only between attachView and detachView. initialize
 * sets the version once, while start and refresh both rebuild the items, so the guide and map
 * terms flags are read anew each time. Each item's click starts an activity or intent from the
 * stored context.
 */
package app.about

import about.AboutPresenter
import analytics.Analytics
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.formatting.CompanyFormatter
import images.ImageRepository
import mapsettings.MapSettings
import ru.zenrenix.taxophone.view.activities.GuidesActivity
import ru.zenrenix.taxophone.view.activities.PrivacyPolicyActivity

/**
 * The About screen's items: the company's privacy policy, a call to the company for a personal
 * data request, the guide when the app has one, and Yandex's map terms when Yandex draws the map.
 */
class AboutPresenterImpl(private val context: Context) : AboutPresenter {

    override val router: Analytics = Analytics.getInstance()

    private var view: AboutView2? = null

    override fun attachView(view: AboutView2) {
        this.view = view
    }

    override fun initialize() {
        // versionName can be null; the screen then shows an empty version.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        view?.setTaxophoneVersion(version)
    }

    override fun start() {
        setupMenuItems()
    }

    override fun refresh() {
        setupMenuItems()
    }

    override fun detachView() {
        view = null
    }

    private fun setupMenuItems() {
        val images = ImageRepository.getInstance()
        // The guide item appears only when guides both exist and are enabled; the map terms item
        // appears only while Yandex is the current map provider.
        view?.setupMenuItems(
            onShowPrivacy = { PrivacyPolicyActivity.start(context) },
            onUserDataChange = { callCompany() },
            onShowDemo = { GuidesActivity.start(context, false) },
            showDemo = images.hasGuides() && images.isGuidesEnabled(),
            onYandexClick = { openUrl(YANDEX_MAP_TERMS_URL) },
            showYandexTerms = MapSettings.getInstance().mapType == MapSettings.MapProviderType.YANDEX
        )
    }

    private fun callCompany() {
        // Without a company phone the item does nothing. ACTION_DIAL only fills the number into
        // the dialer; the user still places the call.
        val phone = CompanyFormatter.getInstance().getPhone() ?: return
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
    }

    private fun openUrl(url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private companion object {
        const val YANDEX_MAP_TERMS_URL = "https://yandex.ru/legal/maps_termsofuse/"
    }
}
