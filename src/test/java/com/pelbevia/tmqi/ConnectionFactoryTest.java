package com.pelbevia.tmqi;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class ConnectionFactoryTest {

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
