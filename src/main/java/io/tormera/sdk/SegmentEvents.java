/*
 * Repository and Tracker for segment analytics. clearSegments takes a list of strings and
 * suspends, as does getSegments, while sendEvent and sendSimpleEvent report events synchronously.
 * The nested helpers let callers leave out trailing optional arguments by passing a bit mask, then
 * forward to the interface methods with those arguments set to null.
 */
package io.tormera.sdk;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface SegmentEvents extends Repository, Tracker {

    // Default-argument helpers: omitted optional arguments are passed on as null.
    public final class SendEventDefaults {
        /**
         * Bit 0x40 drops eventSource, bit 0x80 drops clickSource and bit 0x100 drops the map.
         */
        public static void sendEvent$default(SegmentEvents segmentEvents, EventType eventType,
                AdType adType, Ad ad, String label, AdFlowSource adFlowSource, SegmentControlState segmentControlState,
                EventSource eventSource, ClickSource clickSource, Map map, int mask, Object marker) {
            // Bits 0x1 through 0x20 are never checked, so the first six arguments pass through
            // unchanged, and the marker is never read. For example, mask 0xC0 keeps the map but
            // sends a null eventSource and a null clickSource.
            segmentEvents.sendEvent(eventType, adType, ad, label, adFlowSource, segmentControlState,
                    (mask & 0x40) != 0 ? null : eventSource, (mask & 0x80) != 0 ? null : clickSource, (mask & 0x100) != 0 ? null : map);
        }

        /**
         * The marker is not read and bits 0x1 and 0x2 are ignored, so eventType and adSession
         * always pass through as given.
         */
        public static void sendSimpleEvent$default(SegmentEvents segmentEvents, EventType eventType,
                AdSession adSession, EventSource eventSource, ClickSource clickSource, int mask, Object marker) {
            // Bit 0x4 drops eventSource and bit 0x8 drops clickSource.
            segmentEvents.sendSimpleEvent(eventType, adSession, (mask & 0x4) != 0 ? null : eventSource,
                    (mask & 0x8) != 0 ? null : clickSource);
        }
    }

    Object clearSegments(List<String> list, Continuation<? super Unit> continuation);

    Object getSegments(Continuation<? super List<Segment>> continuation);

    void sendEvent(EventType eventType, AdType adType,
                   Ad ad, String label, AdFlowSource adFlowSource,
                   SegmentControlState segmentControlState, EventSource eventSource,
                   ClickSource clickSource, Map<String, ? extends Object> map);

    void sendSimpleEvent(EventType eventType, AdSession adSession,
                         EventSource eventSource, ClickSource clickSource);
}
