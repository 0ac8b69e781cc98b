package com.pelbevia.tlq.base;

/**
 * Type argument of the property natives of {@link ClientKernel} and {@link ServerKernel}.
 */
public class TlqType {
}
