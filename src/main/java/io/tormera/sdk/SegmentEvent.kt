/*
 * Ad session subtype that keeps player info and passes every other argument straight to AdSession.
 */
package io.tormera.sdk

internal class SegmentEvent(
        adType: AdType,
        sessionId: String,
        ad: Ad,
        private val player: PlayerInfo,
        flowSource: AdFlowSource,
        fallbackReason: SegmentControlState?,
        adRenderInfo: Map<String, Any>,
) : AdSession(adType, sessionId, ad, flowSource, fallbackReason, adRenderInfo)
