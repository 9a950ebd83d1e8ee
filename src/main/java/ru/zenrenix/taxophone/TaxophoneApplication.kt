/*
 * Sets up the application process. attachBaseContext wraps the base context through
 * LanguageManager. onCreate then runs a fixed sequence: it stores the static instance, installs
 * crash reporting and registers screens, builds the AppInjector, initializes preferences and the
 * error logger, asks the Maps SDK for a renderer when a qualifying map provider is active, and
 * initializes analytics.
 */
package ru.zenrenix.taxophone

import android.content.Context
import app.language.LanguageManager
import com.google.android.gms.maps.MapsInitializer
import com.google.firebase.crashlytics.FirebaseCrashlytics
import injection.AppInjector
import logging.ErrorLogger
import app.preferences.Preferences
import location.LocationManager
import location.LocationManager.MapProviderType
import analytics.Analytics
import core.BaseApplication
import navigation.ScreenRegistry
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView
import startup.Initializer

class TaxophoneApplication : BaseApplication() {

    companion object {
        /**
         * This is assigned only in onCreate, so calling getApplication or instance before then
         * throws UninitializedPropertyAccessException.
         */
        private lateinit var application: TaxophoneApplication

        @JvmStatic
        fun getApplication(): TaxophoneApplication = application

        @JvmStatic
        fun instance(): Context = getApplication()
    }

    /**
     * This is created in onCreate, after crash reporting is installed, so reading it earlier
     * throws.
     */
    lateinit var injector: AppInjector

    private fun initCrashReporting() {
        Initializer.install(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        ScreenRegistry.register()
    }

    private fun initGoogleMapRenderer() {
        val mapType = LocationManager.getMapSettings().mapProvider
        // The renderer is requested only when maps are not disabled and the provider is one of the
        // five listed types; any other provider skips the Maps SDK call.
        if (!LocationManager.getMapSettings().isMapDisabled
            && (mapType == MapProviderType.GOOGLE || mapType == MapProviderType.GOOGLE_SATELLITE || mapType == MapProviderType.CUSTOM
            || mapType == MapProviderType.DOUBLE_GIS || mapType == MapProviderType.OSM)
        ) {
            // Logs which renderer the Maps SDK actually picked
            MapsInitializer.initialize(applicationContext, MapsInitializer.Renderer.LATEST) { renderer ->
                when (renderer) {
                    MapsInitializer.Renderer.LATEST -> ErrorLogger.getInstance().debug(
                        GoogleMapView::class.java, "The latest version of the renderer is used"
                    )
                    MapsInitializer.Renderer.LEGACY -> ErrorLogger.getInstance().debug(
                        GoogleMapView::class.java, "The legacy version of the renderer is used."
                    )
                }
            }
        }
    }

    private fun initServices() {
        // This runs before the map renderer setup and analytics in onCreate.
        Preferences.init()
        ErrorLogger.getInstance().start()
    }

    override fun attachBaseContext(base: Context) {
        // The superclass receives the context returned by wrapContext instead of the raw base, so
        // later uses of this application's context go through that wrapper.
        super.attachBaseContext(LanguageManager.getInstance().wrapContext(base))
    }

    fun clearCache() {
        Preferences.clear()
    }

    override fun onCreate() {
        super.onCreate()

        // The instance is stored before any init step, so code run during those steps can already
        // reach the application through the companion.
        application = this

        initCrashReporting()

        injector = AppInjector(this)

        initServices()

        initGoogleMapRenderer()

        Analytics.getInstance().init()
    }
}
