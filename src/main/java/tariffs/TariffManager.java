package tariffs;

import crewtypes.CrewTypeManager;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import tariffmodels.Tariff;

/**
 * Holds the tariff chosen for the order, the tariff of the chosen crew type, and tells
 * subscribers when it changes.
 */
public class TariffManager {

    private static TariffManager instance;

    private final PublishSubject<Tariff> tariffSubject = PublishSubject.create();

    public static TariffManager getInstance() {
        if (instance == null) {
            instance = new TariffManager();
        }
        return instance;
    }

    /**
     * Null while no crew type is chosen.
     */
    public Tariff getSelectedTariff() {
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        return crewTypeManager.hasSelection() ? new Tariff(crewTypeManager.getSelectedCrewType().getTariffId()) : null;
    }

    /**
     * Called when another crew type is chosen.
     */
    public void onCrewTypeSelected() {
        Tariff tariff = getSelectedTariff();
        if (tariff != null) {
            tariffSubject.onNext(tariff);
        }
    }

    public Observable<Tariff> getTariffSubject() {
        return tariffSubject;
    }
}
