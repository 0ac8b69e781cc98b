package com.pelbevia.tlq.basement;

/**
 * A way to the TLQ JMS kernel; {@link LocalBasement} reaches the local kernel through {@link ServerKernel}.
 */
public interface Basement {
}
