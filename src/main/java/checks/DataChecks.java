package checks;

public class DataChecks {

    private DataChecks() {
    }

    /**
     * Data that has not arrived yet is null.
     */
    public static boolean isLoaded(Object data) {
        return data != null;
    }
}
