package com.pelbevia.jms.protocol;

/**
 * Management interface of the local route's protocol handler ({@link TlqLocalProtocolHandler}); it names
 * no attribute or operation.
 */
public interface TlqLocalProtocolHandlerMBean
{
}
