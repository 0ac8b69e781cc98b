/*
 * A checked exception that carries a reason text and, optionally, a causing Throwable. Through the
 * Loggable methods it also keeps a flag recording whether it has already been logged.
 */
package com.pelbevia.jms;

import com.pelbevia.tmqi.jmsclient.logging.Loggable;

public class JmsApplicationException extends Exception
  implements Loggable
{
  private boolean isLogged = false;
  private Throwable cause = null;
  public JmsApplicationException(String reason)
  {
    super(reason);
  }
  public JmsApplicationException(String reason, Throwable exp)
  {
    super(reason);
    this.cause = exp;
  }

  /**
   * Prints the stack trace to standard error, the same target the inherited no-argument version
   * uses.
   */
  public void printStackTrace()
  {
    printStackTrace(System.err);
  }

  public void setLogState(boolean state)
  {
    this.isLogged = state;
  }
  public boolean getLogState()
  {
    return this.isLogged;
  }
}
