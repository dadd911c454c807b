package io.tormera.sdk

/**
 * onShowAction and onShowPlaybackEvent have empty default bodies, so implementers must override
 * only the other four.
 */
interface ShowListener {
    /**
     * Ad was shown.
     * @param adInfo information about the shown ad
     */
    fun onShowImpression(adInfo: TormeraAdInfo)

    /**
     * Called when the user earned a reward.
     * @param adInfo information about the shown ad
     * @param reward the earned reward
     */
    fun onUserEarnedReward(adInfo: TormeraAdInfo, reward: TormeraReward)

    /**
     * Called when the ad has completed its presentation.
     * Here you need to restart all your hidden sounds, put your game in previous state and so on.
     * @param adInfo information about the shown ad
     */
    fun onShowCompleted(adInfo: TormeraAdInfo)

    /**
     * Called when ad failed to show.
     * Final state.
     * @param adInfo information about the shown ad
     * @param error information about the error
     */
    fun onShowFailed(adInfo: TormeraAdInfo, error: ShowError)

    /**
     * Called when ad fires action.
     * @param adEventInfo information about the ad and the user action
     */
    fun onShowAction(adEventInfo: TormeraAdEventInfo) {}

    /**
     * Called when ad fires video playback event.
     * @param adEventInfo information about the ad and the playback event
     */
    fun onShowPlaybackEvent(adEventInfo: TormeraAdEventInfo) {}
}
