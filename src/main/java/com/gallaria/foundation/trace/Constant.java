/*
 * Shared string keys naming a trace id and a span id.
 */
package com.gallaria.foundation.trace;

public final class Constant {
    /**
     * 追踪链id字符串
     */
    public static final String TRACE_ID_STR = "traceId";
    /**
     * 跨层级span id字符串
     */
    public static final String SPAN_ID_STR = "spanId";
}
