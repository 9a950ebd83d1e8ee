package randomsource;

import java.util.Random;

/**
 * Hands out the random generator used for map and crew jitter, so tests can supply a fixed one.
 */
public abstract class RandomProvider {
    public abstract Random getRandom();
}
