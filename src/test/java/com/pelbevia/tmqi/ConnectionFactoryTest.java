package com.pelbevia.tmqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Properties;

import org.junit.Test;

public class ConnectionFactoryTest {

    @Test
    public void defaultsHoldValuesOfTheirTypesAndNoAddress() throws Exception {
        ConnectionFactory factory = new XAQueueConnectionFactory();
        assertNull(factory.getProperty("tmqiAddressList"));
        for (Enumeration e = factory.enumeratePropertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            String value = factory.getProperty(name);
            String type = factory.configurationTypes.getProperty(name);
            if ("java.lang.Integer".equals(type)) {
                Integer.parseInt(value);
            } else if ("java.lang.Boolean".equals(type)) {
                assertTrue(name + "=" + value, "true".equals(value) || "false".equals(value));
            } else {
                assertEquals(name, "java.lang.String", type);
            }
        }
        // message parts: room for the header in the first part, and a frame under 64 KB
        int partSize = Integer.parseInt(factory.getProperty("tmqiPartialMessageSize"));
        int infoSize = Integer.parseInt(factory.getProperty("tmqiTlqMessageInfoSize"));
        assertEquals(384, infoSize);
        assertTrue(infoSize < partSize && partSize < 60000);
        assertEquals("java.lang.Integer", factory.configurationTypes.getProperty("tmqiProducerFlowBytesLimit"));
        assertEquals("java.lang.Integer", factory.configurationTypes.getProperty("tmqiAckTimeout"));
    }

    @Test
    public void eachConnectionGetsTheConfigurationOfItsTime() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.getConfiguration().setProperty("tmqiAddressList", "tlq://127.0.0.1:10024");
        Properties first = factory.getCurrentConfiguration();
        factory.getConfiguration().setProperty("tmqiAddressList", "tlq://127.0.0.1:1224");
        assertEquals("tlq://127.0.0.1:10024", first.getProperty("tmqiAddressList"));
        assertEquals("tlq://127.0.0.1:1224", factory.getCurrentConfiguration().getProperty("tmqiAddressList"));
        assertEquals("guest", first.getProperty("tmqiDefaultUsername"));
    }
}
