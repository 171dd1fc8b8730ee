/*
 * Sends one span to a Zipkin server at a local address in two ways: runByHand wires Brave's
 * Tracing, sender and asynchronous handler itself, while main gets the same wiring from
 * SimpleTrace. Both continue an upstream trace given as fixed hex ids, so the reported span joins
 * that trace. Each then tags and finishes the span and sleeps so the asynchronous reporter can
 * send it before the JVM exits.
 */
package com.gallaria.foundation.trace;

import brave.Span;
import brave.Tracing;
import brave.context.log4j12.MDCScopeDecorator;
import brave.internal.codec.HexCodec;
import brave.propagation.ThreadLocalCurrentTraceContext;
import brave.propagation.TraceContext;
import brave.propagation.TraceContextOrSamplingFlags;

import java.net.InetAddress;

import zipkin2.reporter.Sender;
import zipkin2.reporter.brave.AsyncZipkinSpanHandler;
import zipkin2.reporter.okhttp3.OkHttpSender;

public class SimpleTest {
    private static void runByHand() throws Exception {
        String zipkinServerUrl = "http://127.0.0.1:9411/api/v2/spans";
        String serviceName = "translate-server";
        String ip = InetAddress.getLocalHost().getHostAddress();
        Sender sender = OkHttpSender.create(zipkinServerUrl);
        AsyncZipkinSpanHandler zipkinSpanHandler = AsyncZipkinSpanHandler.create(sender);
        // The MDC scope decorator copies the trace and span ids into the log4j MDC while a context
        // is in scope.
        Tracing tracing = Tracing.newBuilder().localServiceName(serviceName).localIp(ip)
                .currentTraceContext(ThreadLocalCurrentTraceContext.newBuilder().addScopeDecorator(MDCScopeDecorator.newBuilder().build()).build())
                .addSpanHandler(zipkinSpanHandler).build();
        String traceStr = "e82e0df8f6634a29";
        String spanStr = "e82e0df8f6634a29";
        // Both ids are parsed from the same hex string; sampled TRUE makes the new span recorded
        // and reported.
        TraceContext context = TraceContext.newBuilder().traceId(HexCodec.lowerHexToUnsignedLong(traceStr)).spanId(HexCodec.lowerHexToUnsignedLong(spanStr)).sampled(Boolean.TRUE).build();
        TraceContextOrSamplingFlags expected = TraceContextOrSamplingFlags.newBuilder(context).build();
        // The new span keeps the parsed trace id, takes the parsed span id as its parent and gets
        // its own span id.
        Span span = tracing.tracer().nextSpan(expected);
        span.name("ss");
        span.start();
        Thread.sleep(100);
        span.customizer().tag("1","b");
        span.finish();
        Thread.sleep(9999);
        System.out.println(span);
    }
    public static void main(String[] args) throws Exception {
        SimpleTrace simpleTrace = SimpleTrace.newBuilder().serviceName("translate-server").zipkinServerUrl("http://127.0.0.1:9411/api/v2/spans").build();
        String traceStr = "e82e0df8f6634a29";
        String spanStr = "e82e0df8f6634a29";
        Span span = simpleTrace.nextSpan(traceStr, spanStr,"functionName");
        Thread.sleep(300);
        span.tag("tag1","tag1 content").tag("tag2","tag2 content");
        span.finish();
        Thread.sleep(9999);
    }
}
