package io.tormera.sdk

/**
 * player is kept only here; the other arguments pass unchanged to AdSession.
 */
internal class SegmentEvent(
        type: AdType,
        objectId: String,
        advertising: Ad,
        private val player: PlayerInfo,
        adFlowSource: AdFlowSource,
        state: SegmentControlState?,
        extras: Map<String, Any>,
) : AdSession(type, objectId, advertising, adFlowSource, state, extras)
