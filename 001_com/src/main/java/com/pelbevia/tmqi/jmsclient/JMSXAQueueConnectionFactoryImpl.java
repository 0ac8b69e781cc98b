/*
 * Creates XA queue connections from a parent factory set up under a fixed configuration path. The
 * no-argument method reads the default username and password properties and passes them to the
 * two-argument form, which builds a JMSXAQueueConnectionImpl from the current configuration and
 * connection type.
 */
package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.jms.spi.xa.JMSXAQueueConnection;
import com.pelbevia.jms.spi.xa.JMSXAQueueConnectionFactory;
import com.pelbevia.tmqi.QueueConnectionFactory;

import javax.jms.JMSException;

public class JMSXAQueueConnectionFactoryImpl extends QueueConnectionFactory implements JMSXAQueueConnectionFactory
{
    public JMSXAQueueConnectionFactoryImpl()
    {
        super("/com/pelbevia/tmqi/ConnectionFactory");
    }
    
    public JMSXAQueueConnection createXAQueueConnection() throws JMSException
    {
        return createXAQueueConnection(getProperty("tmqiDefaultUsername"),getProperty("tmqiDefaultPassword"));
    }
    
    public JMSXAQueueConnection createXAQueueConnection(String username, String password) throws JMSException
    {
    	return new JMSXAQueueConnectionImpl(getCurrentConfiguration(), username, password, getConnectionType());
    }
}
