/*
 * Wraps Brave tracing and a Zipkin HTTP reporter behind an abstract type, implemented here by
 * Default and created through Builder. Building sets up the sender, the asynchronous span handler
 * and Tracing, stores the new object in a static field read by getInstance, and registers a
 * shutdown hook that closes the handler. Callers then ask nextSpan for a started span that either
 * continues an upstream trace from hex ids or begins a new one, and they must tag and finish it
 * themselves.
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
import java.net.UnknownHostException;

import zipkin2.reporter.Sender;
import zipkin2.reporter.brave.AsyncZipkinSpanHandler;
import zipkin2.reporter.okhttp3.OkHttpSender;

public abstract class SimpleTrace {
    /**
     * 获取到当前实例,控制先new 方便链路接续
     */
    private static SimpleTrace instance;
    /**
     * 在运行前获取,如果主功能未运行前调用,会报错
     */
    public static SimpleTrace getInstance (){
        if (null == instance) {
            throw new RuntimeException("pleas call build");
        }
        return instance;
    }

    public abstract Span nextSpan(String traceStr, String spanStr,String funcName);

    static final class Default extends SimpleTrace {
        final Sender sender;
        final AsyncZipkinSpanHandler asyncZipkinSpanHandler;
        final Tracing tracing;

        Default(Builder builder) {
            instance = this;
            sender = OkHttpSender.create(builder.zipkinServerUrl);
            asyncZipkinSpanHandler = AsyncZipkinSpanHandler.create(sender);
            // Fallback address used when the local host name cannot be resolved.
            String ip = "127.0.0.1";
            try {
                ip = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            tracing = Tracing.newBuilder().localServiceName(builder.serviceName).localIp(ip)
                    .currentTraceContext(ThreadLocalCurrentTraceContext.newBuilder().addScopeDecorator(MDCScopeDecorator.newBuilder().build()).build())
                    .addSpanHandler(asyncZipkinSpanHandler).build();
            // Closing the handler at JVM exit lets it send spans still queued; each build adds one
            // more such hook.
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    asyncZipkinSpanHandler.close();
                }
            }, "TraceShutdownHook-SimpleTrace"));
        }

        @Override
        public Span nextSpan(String traceStr, String spanStr,String funcName) {
            TraceContextOrSamplingFlags expected;
            // A null or empty traceStr means no upstream trace: the span starts a new sampled trace
            // (or is a child of the span in scope), and spanStr is then ignored.
            if (null == traceStr || "".equals(traceStr)) {
                expected = TraceContextOrSamplingFlags.SAMPLED;
            } else {
                // Both strings are read as lower-case hex, so a non-empty traceStr also needs a
                // valid spanStr; sampled TRUE forces the span to be reported.
                TraceContext context = TraceContext.newBuilder().traceId(HexCodec.lowerHexToUnsignedLong(traceStr)).spanId(HexCodec.lowerHexToUnsignedLong(spanStr)).sampled(Boolean.TRUE).build();
                expected = TraceContextOrSamplingFlags.newBuilder(context).build();
            }
            // With a context, the new span shares its trace id and takes spanStr's id as its
            // parent.
            Span span = tracing.tracer().nextSpan(expected);
            span.kind(Span.Kind.CONSUMER).name(funcName);
            // Returned started but not placed in scope, so it stays open until the caller finishes
            // it.
            return span.start();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Fluent API to create {@link SimpleTrace zipkin}. Ex.
     * <pre>
     * SimpleTrace zipkin = SimpleTrace.newBuilder()
     *    .serviceName("translate-server")
     *    .zipkinServerUrl("http://127.0.0.1:9411/api/v2/spans")
     *    .build();
     * </pre>
     */
    public static final class Builder {
        /**
         * Defaults used when the setter is not called: an unknown service name and a local Zipkin
         * v2 spans endpoint.
         */
        protected String serviceName = "unknown";
        protected String zipkinServerUrl = "http://127.0.0.1:9411/api/v2/spans";

        Builder() {

        }

        public Builder serviceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        public Builder zipkinServerUrl(String zipkinServerUrl) {
            this.zipkinServerUrl = zipkinServerUrl;
            return this;
        }

        public SimpleTrace build() {
            // Each call builds a separate sender, handler and Tracing.
            return new Default(this);
        }
    }
}
