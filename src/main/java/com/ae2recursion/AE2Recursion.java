/*
 * Holds the single slf4j logger, named AE2Recursion, that DiagnosticLog writes through.
 */
package com.ae2recursion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模组主类：只持有全模组共用的日志器。
 */
public final class AE2Recursion {

    public static final Logger LOGGER = LoggerFactory.getLogger("AE2Recursion");

    private AE2Recursion() {
    }
}
