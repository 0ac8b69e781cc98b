package com.pelbevia.jms.jni;

/**
 * Request options of the JMS kernel test programs.
 */
public class TlqMsgOpt extends com.pelbevia.tlq.basement.TlqMsgOpt {
}
