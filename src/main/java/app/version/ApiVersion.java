package app.version;

/**
 * A version of the taxi server API, major.minor.
 */
public class ApiVersion {

    private final int major;
    private final int minor;

    public ApiVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * The version assumed when the configured one does not parse: 1.0, the oldest.
     */
    public static ApiVersion defaultVersion() {
        return new ApiVersion(1, 0);
    }

    public boolean isLowerThan(ApiVersion other) {
        return major < other.major || major == other.major && minor < other.minor;
    }
}
