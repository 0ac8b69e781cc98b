/*
 * Keeps registered consumers in a Hashtable keyed by each consumer's interestId, so they can be
 * found by id or listed all together.
 */
package com.pelbevia.tmqi.jmsclient;

import java.util.Enumeration;
import java.util.Hashtable;

public class InterestTable 
{
	private Hashtable table = new Hashtable();
	
	protected void put(Object interestId, Object interestObj)
	{
		table.put(interestId, interestObj);
	}
	
	protected void remove(Object interestId)
	{
		table.remove(interestId);
	}
	
	public void addInterest(Consumer consumer)
	{	
		put(consumer.interestId, consumer);
	}
	
	public void removeInterest(Consumer consumer)
	{	
		// Hashtable.remove throws NullPointerException on a null key, so a consumer without an
		// interestId is skipped.
		if(consumer.interestId != null)
		{
			remove(consumer.interestId);
		}
	}
	
	public Consumer getConsumer(Object interestId)
	{
		return (Consumer)table.get(interestId);
	}
	
	public Enumeration getAllConsumers()
	{
		return table.elements();
	}
	
	protected Object[] toArray()
	{
		return table.values().toArray();
	}
}
