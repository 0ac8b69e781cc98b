/*
 * Holds a destination name and, when a sender template runs it inside a JMS session, resolves that
 * name to a Destination through DestinationHelper, keeping the result for getDestination.
 */
package com.atomikos.jms.extra;

import com.atomikos.jms.AtomikosJMSException;

import javax.jms.Session;

class RetrieveDestinationCallback implements JmsSenderTemplateCallback
{

	private String destinationName = null;
	private javax.jms.Destination destination = null;

	RetrieveDestinationCallback ( String destinationName )
	{
		this.destinationName = destinationName;
	}

	/**
	 * Fails before any lookup if no name was given, so DestinationHelper never receives a null
	 * name.
	 */
	public void doInJmsSession ( Session s ) throws javax.jms.JMSException
	{
		if ( destinationName == null )
			AtomikosJMSException.throwAtomikosJMSException ( "Property 'destinationName' was not set" );
		destination = DestinationHelper.findDestination ( destinationName, s );
	}

	/**
	 * Returns null until doInJmsSession has completed.
	 */
	javax.jms.Destination getDestination ()
	{
		return destination;
	}

}
