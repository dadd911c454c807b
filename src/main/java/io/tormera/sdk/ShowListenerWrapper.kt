/*
 * Wraps a ShowListener. Impression, playback, action and reward callbacks pass straight through.
 * The completed and failed callbacks first reset the shared state to IDLE under the state lock,
 * then forward to the delegate.
 */
package io.tormera.sdk

internal class ShowListenerWrapper(
    private val delegate: ShowListener,
    private val adType: AdType,
) : ShowListener {

    override fun onShowImpression(adInfo: TormeraAdInfo) {
        delegate.onShowImpression(adInfo = adInfo)
    }

    override fun onShowPlaybackEvent(adEventInfo: TormeraAdEventInfo) {
        delegate.onShowPlaybackEvent(adEventInfo = adEventInfo)
    }

    override fun onShowAction(adEventInfo: TormeraAdEventInfo) {
        delegate.onShowAction(adEventInfo = adEventInfo)
    }

    override fun onUserEarnedReward(adInfo: TormeraAdInfo, reward: TormeraReward) {
        delegate.onUserEarnedReward(adInfo = adInfo, reward = reward)
    }

    override fun onShowCompleted(adInfo: TormeraAdInfo) {
        // The state is reset before forwarding, so the delegate already observes IDLE when its
        // callback runs.
        synchronized(lock = TormeraAds.stateLock) { TormeraAds.state = AdState.IDLE }
        delegate.onShowCompleted(adInfo = adInfo)
    }

    override fun onShowFailed(adInfo: TormeraAdInfo, error: ShowError) {
        synchronized(lock = TormeraAds.stateLock) {
            TormeraAds.state = AdState.IDLE
        }
        // The delegate receives a new ShowError built from the type alone, not the incoming error
        // object.
        delegate.onShowFailed(adInfo = adInfo, error = ShowError(type = error.type))
    }
}
