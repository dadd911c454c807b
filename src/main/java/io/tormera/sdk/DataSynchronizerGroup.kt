/*
 * Composite synchronizer that forwards start, stop and release to each member in list order; an
 * exception from one member skips the later members.
 */
package io.tormera.sdk

/**
 * Forwards every lifecycle call to each synchronizer of the group
 */
internal data class DataSynchronizerGroup(
        private val synchronizers: List<DataSynchronizer>,
) : DataSynchronizer {

    override fun start() {
        for (synchronizer in synchronizers) {
            synchronizer.start()
        }
    }

    override fun release() {
        for (synchronizer in synchronizers) {
            synchronizer.release()
        }
    }

    override fun stop() {
        for (synchronizer in synchronizers) {
            synchronizer.stop()
        }
    }

}
