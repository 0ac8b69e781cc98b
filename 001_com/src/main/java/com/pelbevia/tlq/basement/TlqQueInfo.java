package com.pelbevia.tlq.basement;

/**
 * Attributes of a temporary queue created through {@link LocalBasement#Jms_CreateTempQueue}.
 */
public class TlqQueInfo {
}
