package ai.milera.sdk.wixicore

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Logs a checkpoint as discovery and the health check each report their first status, waiting at
 * most as long as the snap waits for each.
 */
internal class WorkflowWatcher(private val snap: WixiSnap) : Runnable {

    override fun run() {
        watch("Discovery reported", 75L) { snap.discoveryLatch }
        watch("Health check reported", 60L) { snap.healthCheckLatch }
    }

    private fun watch(checkpoint: String, seconds: Long, latch: () -> CountDownLatch?) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (System.nanoTime() < deadline) {
            val current = latch()
            if (current == null) {
                Thread.sleep(100L)
            } else if (current.await(100L, TimeUnit.MILLISECONDS)) {
                snap.logCheckpoint(checkpoint)
                return
            }
        }
    }
}
