/*
 * Fixed integer bounds: an offset range of -30 to 300, defaults equal to those two ends, and a
 * retry limit of 8.
 */
package com.dallatra.bemydatecameroon.connections;

public class ApiLimits {
    public static final Integer minOffset = -30;
    public static final Integer maxOffset = 300;
    public static final Integer defaultMinOffset = minOffset;
    public static final Integer defaultMaxOffset = maxOffset;
    public static final Integer retryLimit = 8;
}
