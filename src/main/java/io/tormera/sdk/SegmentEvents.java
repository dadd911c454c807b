package io.tormera.sdk;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface SegmentEvents extends Repository, Tracker {

    // Default-argument helpers: omitted optional arguments are passed on as null.
    public final class SendEventDefaults {
        /**
         * Bit 0x40 drops eventSource and bit 0x80 drops clickSource. The map argument is never
         * forwarded, and null goes in its place.
         */
        public static void sendEvent$default(SegmentEvents segmentEvents, EventType eventType,
                AdType adType, Ad ad, String label, AdFlowSource adFlowSource, SegmentControlState segmentControlState,
                EventSource eventSource, ClickSource clickSource, Map map, int mask, Object marker) {
            segmentEvents.sendEvent(eventType, adType, ad, label, adFlowSource, segmentControlState,
                    (mask & 0x40) != 0 ? null : eventSource, (mask & 0x80) != 0 ? null : clickSource, null);
        }

        public static void sendSimpleEvent$default(SegmentEvents segmentEvents, EventType eventType,
                AdSession adSession, EventSource eventSource, ClickSource clickSource, int mask, Object marker) {
            // Both sources are passed as null whatever the mask holds.
            segmentEvents.sendSimpleEvent(eventType, adSession, null, null);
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
