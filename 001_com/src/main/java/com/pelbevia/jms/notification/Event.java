/*
 * Base notification event that holds a source object plus an event code and message, both fixed at
 * construction. toString prints them as code:message followed by EventObject's own text.
 */
package com.pelbevia.jms.notification;

import java.util.EventObject;

public class Event  extends EventObject
{
	private String eventCode    = null;
	private String eventMessage = null;

	public Event(Object source, String evCode, String evMessage)
	{
		super(source);
		eventCode    = evCode;
		eventMessage = evMessage;
	}

	public String getEventCode()
	{
		return eventCode;
	}

	public String getEventMessage()
	{
		return eventMessage;
	}

	public String toString()
	{
		return(getEventCode() + ":" + getEventMessage() + ", " + super.toString());
	}
}
