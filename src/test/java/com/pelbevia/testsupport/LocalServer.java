package com.pelbevia.testsupport;

import com.pelbevia.tmqi.naming.TongJMSInitialContextFactory;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Map;
import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;

import stubs.server.StandInServer;

/**
 * A stand-in server in this JVM for the local route: the native-kernel stand-in (stubs.kernel.Kernel) is
 * pointed at it, and the JNDI factories of TongJMSInitialContextFactory are made anew, with the default
 * address tlqlocal://localhost/qcu1.
 */
public class LocalServer {

    private final StandInServer server;

    public LocalServer() throws Exception {
        int port = freePort();
        server = new StandInServer(new int[] {port});
        server.start();
        System.setProperty("stubs.kernel.port", String.valueOf(port));
        forgetJndiBindings();
    }

    public void stop() throws Exception {
        System.clearProperty("stubs.kernel.port");
        server.stop();
        forgetJndiBindings();
    }

    public static int freePort() throws Exception {
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        return port;
    }

    /** The "ConnectionFactory" of the samples' JNDI context. */
    public static ConnectionFactory factory() throws Exception {
        Properties env = new Properties();
        env.setProperty(Context.INITIAL_CONTEXT_FACTORY, TongJMSInitialContextFactory.class.getName());
        return (ConnectionFactory) new InitialContext(env).lookup("ConnectionFactory");
    }

    /** The factory keeps its bindings for the whole JVM; a test of another address may have made them. */
    private static void forgetJndiBindings() throws Exception {
        Field data = TongJMSInitialContextFactory.class.getDeclaredField("data");
        data.setAccessible(true);
        ((Map) data.get(null)).clear();
    }
}
