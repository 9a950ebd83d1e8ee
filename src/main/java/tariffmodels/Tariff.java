package tariffmodels;

/**
 * The tariff chosen for the order: the one of the chosen crew type.
 */
public class Tariff {

    private final Integer id;

    public Tariff(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }
}
