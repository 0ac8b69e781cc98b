/*
 * Notification event for a Connection that also keeps the connection's broker address. The
 * connection field is transient, so after serialization only the address, code and message remain.
 */
package com.pelbevia.jms.notification;

import com.pelbevia.jms.Connection;

public class ConnectionEvent	extends Event 
{
	private String		brokerAddress 	= null;
	protected transient Connection	connection 		= null;

	public ConnectionEvent(Connection conn, String evCode, String evMessage)
	{
		super(conn, evCode, evMessage);

		connection 		= conn;
		brokerAddress 	= conn.getBrokerAddress();
	}
	
	// get connection
	public Connection getConnection()
	{
		return connection;
	}
	
	// get brokerAddress
	public String getBrokerAddress()
	{
		return brokerAddress;
	}
	
	// get source
	public Object getSource()
	{
		return getConnection();
	}
}
