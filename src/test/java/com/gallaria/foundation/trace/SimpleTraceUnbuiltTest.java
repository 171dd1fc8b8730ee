package com.gallaria.foundation.trace;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Runs in its own JVM (see the Surefire setup in pom.xml), where nothing has built a SimpleTrace.
 */
class SimpleTraceUnbuiltTest {
    @Test
    void getInstanceThrowsBeforeAnyBuild() {
        assertThrows(RuntimeException.class, SimpleTrace::getInstance);
    }
}
