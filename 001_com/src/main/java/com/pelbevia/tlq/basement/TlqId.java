package com.pelbevia.tlq.basement;

/**
 * Connection identifier of the JMS kernel API: one per kernel connection ({@link LocalBasement#Jms_Conn}).
 */
public class TlqId {
}
