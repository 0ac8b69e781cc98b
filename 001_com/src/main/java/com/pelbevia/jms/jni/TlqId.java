package com.pelbevia.jms.jni;

/**
 * Connection identifier of the JMS kernel test programs.
 */
public class TlqId extends com.pelbevia.tlq.basement.TlqId {
}
