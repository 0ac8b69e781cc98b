package com.pelbevia.tlq.base;

/**
 * Message options passed to the put/get/ack natives of {@link ClientKernel} and {@link ServerKernel}.
 */
public class TlqMsgOpt {
}
