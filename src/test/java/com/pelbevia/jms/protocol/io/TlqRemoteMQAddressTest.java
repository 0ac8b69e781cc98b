package com.pelbevia.jms.protocol.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbevia.jms.util.InjectorUtil;

import java.net.MalformedURLException;

import org.junit.Test;

/** The address forms the programs use. */
public class TlqRemoteMQAddressTest {

    private static TlqRemoteMQAddress parse(String address) throws MalformedURLException {
        TlqRemoteMQAddress addr = new TlqRemoteMQAddress();
        addr.initialize(address);
        return addr;
    }

    @Test
    public void aRemoteAddressNamesHostAndPort() throws Exception {
        TlqRemoteMQAddress addr = parse("tlq://127.0.0.1:10024");
        assertEquals("127.0.0.1", addr.getHostName());
        assertEquals(10024, addr.getPort());
        assertEquals(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE, addr.getProtocolType());
        assertFalse(addr.getIsHTTP());
        assertEquals("tlq://127.0.0.1:10024", addr.getURL());
    }

    @Test
    public void aRemoteAddressWithoutPortUsesTheBrokerPort() throws Exception {
        TlqRemoteMQAddress addr = parse("tlq://localhost");
        assertEquals("localhost", addr.getHostName());
        assertEquals(7676, addr.getPort());
        assertNull(addr.getServiceName());
    }

    @Test
    public void aLocalAddressNamesTheQcu() throws Exception {
        TlqRemoteMQAddress addr = parse("tlqlocal://localhost/qcu1");
        assertEquals("qcu1", addr.getServiceName());
        assertEquals(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL, addr.getProtocolType());
    }

    @Test
    public void anHttpAddressGoesThroughTheTunnel() throws Exception {
        TlqRemoteMQAddress addr = parse("http://127.0.0.1:10080/tunnel");
        assertTrue(addr.getIsHTTP());
        assertEquals(InjectorUtil.PROTOCOL_TYPE_TLQ_HTTP, addr.getProtocolType());
        assertEquals(10080, addr.getPort());
        assertEquals("http://127.0.0.1:10080/tunnel", addr.getURL());
    }

    @Test
    public void addressesWithoutSchemeHostOrNumericPortAreRefused() {
        String[] bad = {"127.0.0.1:10024", "tlq://:7676", "tlq://localhost:port"};
        for (int i = 0; i < bad.length; i++) {
            try {
                parse(bad[i]);
                fail(bad[i]);
            } catch (MalformedURLException expected) {
            }
        }
    }
}
