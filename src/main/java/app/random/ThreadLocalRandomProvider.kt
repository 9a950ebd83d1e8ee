/*
 * Supplies the calling thread's ThreadLocalRandom wherever a RandomProvider is expected.
 */
package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import randomsource.RandomProvider

class ThreadLocalRandomProvider : RandomProvider() {
    override fun getRandom(): Random = ThreadLocalRandom.current()
}
