/*
 * Checks SimpleTrace against a Zipkin collector held in an instance field of the test class. Every
 * test builds its tracer through build, which points reporting at that collector, then makes spans
 * with nextSpan and finishes them so they get sent. Reporting runs in the background, so checks on
 * what arrived go through awaitTrace, which polls until the expected span count shows up.
 * getInstance keeps the last built tracer, so each build replaces any earlier one.
 */
package com.gallaria.foundation.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brave.Span;
import brave.Tracer;
import brave.Tracing;

import java.util.List;
import java.util.Map;

import org.apache.log4j.MDC;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import zipkin2.junit5.ZipkinExtension;

class SimpleTraceTest {
    /**
     * Both ids are 16 hex digits, the form a span context prints back, so reported ids compare as
     * plain strings.
     */
    static final String TRACE_ID = "463ac35c9f6413ad";
    static final String SPAN_ID = "72485a3953bb6124";

    @RegisterExtension
    ZipkinExtension zipkin = new ZipkinExtension();

    SimpleTrace build(SimpleTrace.Builder builder) {
        // The suffix is the collector's Zipkin v2 span upload endpoint.
        return builder.zipkinServerUrl(zipkin.httpUrl() + "/api/v2/spans").build();
    }

    /**
     * Reporting is asynchronous: waits up to ten seconds for the collector to hold count spans.
     */
    List<zipkin2.Span> awaitTrace(String traceId, int count) throws InterruptedException {
        // Ten seconds, in milliseconds, from the first poll.
        long deadline = System.currentTimeMillis() + 10000;
        List<zipkin2.Span> trace;
        // the collector answers null for a trace that it doesn't hold yet
        while ((trace = zipkin.getTrace(traceId)) == null || trace.size() < count) {
            // Fails the test once the deadline passes, rather than polling forever.
            assertTrue(System.currentTimeMillis() < deadline, "the collector got no trace " + traceId);
            Thread.sleep(50);
        }
        // More spans than count also fails, for example a stray span under the same trace id.
        assertEquals(count, trace.size());
        return trace;
    }

    @Test
    void nextSpanContinuesTheUpstreamTrace() throws Exception {
        SimpleTrace simpleTrace = build(SimpleTrace.newBuilder().serviceName("translate-server"));
        // SPAN_ID acts as the upstream caller's span, so the new span joins TRACE_ID with SPAN_ID
        // as its parent.
        Span span = simpleTrace.nextSpan(TRACE_ID, SPAN_ID, "functionName");
        span.tag("tag1", "tag1 content").tag("tag2", "tag2 content");
        span.finish();

        zipkin2.Span reported = awaitTrace(TRACE_ID, 1).get(0);
        assertEquals(SPAN_ID, reported.parentId());
        assertEquals(zipkin2.Span.Kind.CONSUMER, reported.kind());
        // "functionName" comes back as "functionname" because the collector stores span names in
        // lower case.
        assertEquals("functionname", reported.name());
        assertEquals("translate-server", reported.localServiceName());
        assertEquals(Map.of("tag1", "tag1 content", "tag2", "tag2 content"), reported.tags());
        // only a started span has a duration
        assertNotNull(reported.duration());
    }

    @Test
    void getInstanceReturnsTheLastBuilt() {
        build(SimpleTrace.newBuilder());
        SimpleTrace last = build(SimpleTrace.newBuilder());
        // The earlier build is replaced, since getInstance hands back only the most recent one.
        assertSame(last, SimpleTrace.getInstance());
    }

    @Test
    void mdcHoldsTheIdsWhileTheSpanIsInScope() {
        Span span = build(SimpleTrace.newBuilder()).nextSpan(TRACE_ID, SPAN_ID, "log");
        try (Tracer.SpanInScope scope = Tracing.currentTracer().withSpanInScope(span)) {
            assertEquals(TRACE_ID, MDC.get(Constant.TRACE_ID_STR));
            // The MDC holds the new span's own id, not the SPAN_ID passed in as parent.
            assertEquals(span.context().spanIdString(), MDC.get(Constant.SPAN_ID_STR));
        }
        // Closing the scope clears both MDC keys.
        assertNull(MDC.get(Constant.TRACE_ID_STR));
        assertNull(MDC.get(Constant.SPAN_ID_STR));
        span.finish();
    }

    @Test
    void nullOrEmptyTraceIdStartsANewTrace() throws Exception {
        SimpleTrace simpleTrace = build(SimpleTrace.newBuilder());
        Span first = simpleTrace.nextSpan(null, null, "null");
        // An empty trace id is treated like null, so the given SPAN_ID does not become a parent.
        Span second = simpleTrace.nextSpan("", SPAN_ID, "empty");
        first.finish();
        second.finish();
        assertNotEquals(first.context().traceIdString(), second.context().traceIdString());
        for (Span span : new Span[] {first, second}) {
            assertNull(awaitTrace(span.context().traceIdString(), 1).get(0).parentId());
        }
    }

    @Test
    void builderWithoutServiceNameReportsUnknown() throws Exception {
        build(SimpleTrace.newBuilder()).nextSpan(TRACE_ID, SPAN_ID, "unnamed").finish();
        // Without serviceName the span is reported as "unknown".
        assertEquals("unknown", awaitTrace(TRACE_ID, 1).get(0).localServiceName());
    }
}
