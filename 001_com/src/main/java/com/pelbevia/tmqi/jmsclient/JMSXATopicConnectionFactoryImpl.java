/*
 * Creates XA topic connections from a parent factory set up under a fixed configuration path. The
 * no-argument method reads the default username and password properties and passes them to the
 * two-argument form, which builds a JMSXATopicConnectionImpl from the current configuration and
 * connection type.
 */
package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.jms.spi.xa.JMSXATopicConnection;
import com.pelbevia.jms.spi.xa.JMSXATopicConnectionFactory;
import com.pelbevia.tmqi.TopicConnectionFactory;

import javax.jms.JMSException;

public class JMSXATopicConnectionFactoryImpl extends TopicConnectionFactory implements JMSXATopicConnectionFactory
{
    public JMSXATopicConnectionFactoryImpl()
    {
        super("/com/pelbevia/tmqi/ConnectionFactory");
    }
    
    public JMSXATopicConnection createXATopicConnection() throws JMSException
    {
        return createXATopicConnection(getProperty("tmqiDefaultUsername"),getProperty("tmqiDefaultPassword"));
    }
    
    public JMSXATopicConnection createXATopicConnection(String username, String password) throws JMSException
    {
        return new JMSXATopicConnectionImpl(getCurrentConfiguration(), username, password, getConnectionType());
    }
}
