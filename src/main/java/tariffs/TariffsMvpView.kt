package tariffs

import app.tariffs.TariffsView2

/**
 * The tariffs screen's view as the screen sees it; the same type as TariffsView2.
 */
typealias TariffsMvpView = TariffsView2
