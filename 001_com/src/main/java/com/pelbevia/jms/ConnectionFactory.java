/*
 * Declares a connection factory contract with a single close operation that may throw
 * JMSException.
 */
package com.pelbevia.jms;

public abstract interface ConnectionFactory
{
  public abstract void close()
    throws JMSException;
}
