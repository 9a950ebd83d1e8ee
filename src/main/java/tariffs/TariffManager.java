package tariffs;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import tariffmodels.Tariff;

/**
 * Holds the tariff chosen for the order and tells subscribers when it changes.
 */
public class TariffManager {

    private static TariffManager instance;

    private final BehaviorSubject<Tariff> tariffSubject = BehaviorSubject.create();

    public static TariffManager getInstance() {
        if (instance == null) {
            instance = new TariffManager();
        }
        return instance;
    }

    /**
     * Null until a tariff has been chosen.
     */
    public Tariff getSelectedTariff() {
        return tariffSubject.getValue();
    }

    public Observable<Tariff> getTariffSubject() {
        return tariffSubject;
    }
}
