/*
 * Implements a JNDI Context that resolves names by sending JndiRequest commands to a remote
 * server, over a plain TCP socket or an HTTP tunnel, with two OpenWire formats (one for writing,
 * one for reading) set up identically. The constructor parses the provider URL into host and port;
 * init then reads options from the environment and opens the first connection. lookup and bind
 * build a request and pass it through sendRcvJndiRequest to requestData, which writes it, reads
 * one reply and, when createNewConnection is set, closes the connection so the next request
 * reopens it. The reply text is parsed as properties and handed to JmsContextFactory to build a
 * connection factory, queue, topic or cluster queue. Most other Context operations do nothing or
 * return null.
 */
package pelbevia.jms.jndi;

import com.pelbevia.jms.transport.httptunnel.HttpTunnelSocket;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.protocol.wireformat.WireFormatFactory;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.OpenWireFormatFactory;
import com.pelbevia.remote.protocol.command.Command;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.ExceptionResponse;
import com.pelbevia.remote.protocol.command.JndiRequest;
import com.pelbevia.remote.protocol.command.StringRRResponse;
import com.pelbevia.tmqi.Destination;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

@SuppressWarnings({"rawtypes", "unchecked"})
public class SocketNamingContext implements Context {
    static Logger logger = LoggerFactory.getLogger(SocketNamingContext.class);
    // Given to both wire formats in init, so the writer and the reader use the same magic bytes.
    private final static byte[] MAGIC = {'T', 'o', 'n', 'g', '_', 'J', 'M',
            'S',};
    // Used when the provider URL names no port.
    private final static int DEFAULT_PORTMAPPER_PORT = 10025;
    private final static String DEFAULT_HOSTNAME = "localhost";
    private static WireFormatFactory wireformatFactory = new OpenWireFormatFactory();
    // -1 means no port was parsed yet; parseAndValidate always replaces it with the URL's port or
    // DEFAULT_PORTMAPPER_PORT.
    private int port = -1;

    private String addrHost;
    // The caller's environment, read once by init for options and again by createAdminObject on
    // each reply for the provider URL.
    private Hashtable env;
    // createSocket opens a socket or an httpSocket, chosen by the URL scheme; when both are null,
    // requestData reconnects before sending.
    private Socket socket;
    private HttpTunnelSocket httpSocket;

    private OpenWireFormat readWireformat;
    private OpenWireFormat writeWireformat;
    // os and is wrap whichever connection is open and are rebuilt by each createSocket call.
    private DataOutputStream os;
    private DataInputStream is;
    // Defaults to true, so each request closes its connection after the reply and the next request
    // opens a new one.
    private boolean createNewConnection = true;
    // Passed to setSoTimeout in milliseconds for TCP, or to the tunnel's setConnectionTimeout;
    // init sets it to 10000 when readtimeout is absent.
    private Integer timeout;
    // When true, lookup sends request type 3 instead of 0.
    private boolean lookupMulti = false;
    // The full provider URL, path and query included; createSocket uses it to pick the transport
    // and hands it unchanged to HttpTunnelSocket.
    private String addr;

    // parseAndValidate must run before init, because createSocket inside init needs addrHost, port
    // and addr; a non-numeric port surfaces as NumberFormatException rather than NamingException.
    public SocketNamingContext(Hashtable env, String url)
            throws NamingException {
        this.env = env;
        parseAndValidate(url);
        init();
    }

    private void init() throws NamingException {
        // Both formats get the same encoding, version and magic so that frames written by one can
        // be read back by the other.
        writeWireformat = (OpenWireFormat) wireformatFactory.createWireFormat();
        readWireformat = (OpenWireFormat) wireformatFactory.createWireFormat();
        writeWireformat.setTightEncodingEnabled(true);
        readWireformat.setTightEncodingEnabled(true);
        writeWireformat.setVersion(3);
        readWireformat.setVersion(3);
        writeWireformat.setMagic(MAGIC);
        readWireformat.setMagic(MAGIC);

        // Values are cast to String, so a non-String value under this key throws
        // ClassCastException.
        String value = (String) env.get("createnewconnection");
        if (value != null) {
            // new Boolean(value) is true only for "true" in any letter case, so values like "yes"
            // or "1" turn the option off.
            createNewConnection = new Boolean(value).booleanValue();
        }
        value = (String) env.get("readtimeout");
        if (value != null) {
            // A non-numeric readtimeout throws NumberFormatException out of the constructor.
            timeout = new Integer(value);
        } else {
            timeout = new Integer(10000);
        }
        value = (String) env.get("lookupMultiCluster");
        if (value != null) {
            this.lookupMulti = new Boolean(value).booleanValue();
        }
        // The connection is opened eagerly, so constructing the context fails with NamingException
        // if the server cannot be reached.
        createSocket();
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#addToEnvironment(java.lang.String,
     * java.lang.Object)
     */
    public Object addToEnvironment(String propName, Object propVal)
            throws NamingException {
        // The environment is left unchanged and null is returned.
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#bind(javax.naming.Name, java.lang.Object)
     */
    public void bind(Name name, Object obj) throws NamingException {

    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#bind(java.lang.String, java.lang.Object)
     */
    public void bind(String name, Object obj) throws NamingException {
        // The bind request carries the name, a colon, the target name and a trailing '#'; for
        // example, bind("q1", "LQ") sends "q1:LQ#" as type 1.
        String tlqName = name;
        if (obj instanceof Destination) {
            Destination dest = (Destination) obj;
            tlqName = dest.getName();
        } else if (obj instanceof String) {
            tlqName = (String) obj;
        } else {
            // Any other object type is rejected before anything is sent.
            throw new NamingException("can not cast to destination or String ");
        }
        JndiRequest req = new JndiRequest();
        req.setRequestType(1);
        req.setRequestInfo(name + ":" + tlqName + "#");
        sendRcvJndiRequest(req);

    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#close()
     */
    public void close() throws NamingException {
        // Later requests still work, because requestData reopens a connection when none is open.
        closeSocket();
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#composeName(javax.naming.Name,
     * javax.naming.Name)
     */
    public Name composeName(Name name, Name prefix) throws NamingException {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#composeName(java.lang.String, java.lang.String)
     */
    public String composeName(String name, String prefix)
            throws NamingException {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#createSubcontext(javax.naming.Name)
     */
    public Context createSubcontext(Name name) throws NamingException {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#createSubcontext(java.lang.String)
     */
    public Context createSubcontext(String name) throws NamingException {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#destroySubcontext(javax.naming.Name)
     */
    public void destroySubcontext(Name name) throws NamingException {

    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#destroySubcontext(java.lang.String)
     */
    public void destroySubcontext(String name) throws NamingException {

    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#getEnvironment()
     */
    public Hashtable getEnvironment() throws NamingException {
        // Returns the caller's Hashtable itself, so a later change to the provider URL in it is
        // seen by createAdminObject.
        return env;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#getNameInNamespace()
     */
    public String getNameInNamespace() throws NamingException {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#getNameParser(javax.naming.Name)
     */
    public NameParser getNameParser(Name name) throws NamingException {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#getNameParser(java.lang.String)
     */
    public NameParser getNameParser(String name) throws NamingException {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#list(javax.naming.Name)
     */
    public NamingEnumeration list(Name name) throws NamingException {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#list(java.lang.String)
     */
    public NamingEnumeration list(String name) throws NamingException {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#listBindings(javax.naming.Name)
     */
    public NamingEnumeration listBindings(Name name) throws NamingException {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#listBindings(java.lang.String)
     */
    public NamingEnumeration listBindings(String name) throws NamingException {
        return null;
    }

    // Shared path for lookup and bind; the reply must be a StringRRResponse, or the cast throws
    // ClassCastException.
    public Object sendRcvJndiRequest(JndiRequest req) throws NamingException {
        StringRRResponse resp = (StringRRResponse) requestData(req);
        int result = resp.getResult();
        // A negative result becomes a NamingException whose message is the reply's info text; zero
        // or above passes the text on to createAdminObject.
        if (result < 0) {
            throw new NamingException(resp.getInfo());
        }
        return createAdminObject(resp.getInfo());
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#lookup(javax.naming.Name)
     */
    public Object lookup(Name name) throws NamingException {
        // The Name is flattened with toString and resolved like a string name.
        return lookup(name.toString());
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#lookup(java.lang.String)
     */
    public Object lookup(String name) throws NamingException {
        // The request info is the plain name; the request type chooses between single lookup (0)
        // and multi-cluster lookup (3).
        JndiRequest req = new JndiRequest();
        if (lookupMulti) {
            req.setRequestType(3);
        } else {
            req.setRequestType(0);
        }
        req.setRequestInfo(name);
        return sendRcvJndiRequest(req);
    }

    // Text containing ClusterQueueName builds a cluster queue. Otherwise the whole text is loaded
    // once and checked for FactoryType, then JndiQueueName, then JndiTopicName, and the first
    // non-empty key decides the result; null is returned when none match.
    private Object createAdminObject(String info) throws NamingException {
        Properties props = new Properties();
        try {
            if (info.indexOf("ClusterQueueName") >= 0) {
                // split takes a regex, so the pipe is escaped; for example, "a|b" gives two parts
                // and so two Properties objects, one per cluster entry.
                String[] contents = info.split("\\|");
                if (contents.length > 0) {
                    Properties[] qProperties = new Properties[contents.length];
                    for (int i = 0; i < contents.length; i++) {
                        Properties p = new Properties();
                        p.load(new ByteArrayInputStream(contents[i].getBytes()));
                        qProperties[i] = p;
                    }
                    return JmsContextFactory
                            .createClusterQueueByProperties(qProperties);
                }
            }
            props.load(new ByteArrayInputStream(info.getBytes()));
            String facType = (String) props.get("FactoryType");
            if (facType != null && !facType.equals("")) {
                // The context's provider URL, when non-empty, is copied into the factory
                // properties and overrides any value sent by the server.
                String jndiurl = (String) env.get("java.naming.provider.url");
                if (jndiurl != null && jndiurl.length() > 0) {
                    props.setProperty("java.naming.provider.url", jndiurl);

                }
                return JmsContextFactory.createConnectionFactoryByProperties(props);
            }
            // The queue is checked before the topic, so text that holds both keys yields a queue.
            String queueName = (String) props.get("JndiQueueName");
            if (queueName != null && !queueName.equals("")) {
                return JmsContextFactory.createQueueByProperties(props);
            }
            String topicName = (String) props.get("JndiTopicName");
            if (topicName != null && !topicName.equals("")) {
                return JmsContextFactory.createTopicByProperties(props);
            }
        } catch (Exception e) {
            // Any exception, including those from JmsContextFactory, is wrapped with its cause
            // attached and no message.
            NamingException ne = new NamingException();
            ne.initCause(e);
            throw ne;
        }
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#lookupLink(javax.naming.Name)
     */
    public Object lookupLink(Name name) throws NamingException {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#lookupLink(java.lang.String)
     */
    public Object lookupLink(String name) throws NamingException {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#rebind(javax.naming.Name, java.lang.Object)
     */
    public void rebind(Name name, Object obj) throws NamingException {

    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#rebind(java.lang.String, java.lang.Object)
     */
    public void rebind(String name, Object obj) throws NamingException {

    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#removeFromEnvironment(java.lang.String)
     */
    public Object removeFromEnvironment(String propName) throws NamingException {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#rename(javax.naming.Name, javax.naming.Name)
     */
    public void rename(Name oldName, Name newName) throws NamingException {

    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#rename(java.lang.String, java.lang.String)
     */
    public void rename(String oldName, String newName) throws NamingException {

    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#unbind(javax.naming.Name)
     */
    public void unbind(Name name) throws NamingException {

    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#unbind(java.lang.String)
     */
    public void unbind(String name) throws NamingException {

    }

    private void parseAndValidate(String addr) throws NamingException {
        logger.trace("provider url :{}", addr);

        this.addr = addr;
        String tmp = addr;
        String schemeName = "";
        int i = tmp.indexOf("://");
        // A URL without "://", or one that starts with it, keeps an empty scheme and is rejected
        // below.
        if (i > 0) {
            schemeName = tmp.substring(0, i);
            tmp = tmp.substring(i + 3);
        }
        if (schemeName.equalsIgnoreCase("tlq")
                || schemeName.equalsIgnoreCase("tlkq")
                || schemeName.equalsIgnoreCase("http")) {
            // The query is cut first, then the path, so that neither is mistaken for a port.
            i = tmp.indexOf('?');
            if (i >= 0) {
                tmp = tmp.substring(0, i);
            }

            // see, if we have a path...
            i = tmp.indexOf('/');
            if (i >= 0) {
                tmp = tmp.substring(0, i);
            }

            // see, if we have a port number
            i = tmp.lastIndexOf(':');
            if (i >= 0) {
                port = Integer.parseInt(tmp.substring(i + 1));
                tmp = tmp.substring(0, i);
            }
            addrHost = tmp;
            // An empty host falls back to localhost.
            if (addrHost == null || addrHost.equals("")) {
                addrHost = DEFAULT_HOSTNAME;
            }
            if (port == -1) {
                port = DEFAULT_PORTMAPPER_PORT;
            }
        } else {
            throw new NamingException("Illegal address. Unknown address scheme : " + addr);
        }
    }

    // Writes one command and then blocks until exactly one reply is read from the same streams. An
    // IOException, including a read timeout on the TCP socket, becomes a NamingException with the
    // cause attached.
    private DataStructure requestData(DataStructure command)
            throws NamingException {

        // Both fields are null after closeSocket, so this reconnects whenever the previous request
        // closed the connection.
        if (socket == null && httpSocket == null) {
            createSocket();
        }
        DataStructure response = null;
        try {
            logger.trace("send a jndi request packet:{}", command);
            writeWireformat.marshal(command, os);
            response = (DataStructure) readWireformat.unmarshal(is);
            logger.trace("receive  a jndi response :{}", response);
        } catch (IOException e) {
            logger.trace("packet error:", e);
            NamingException ex = new NamingException(e.getMessage());
            ex.initCause(e);
            throw ex;

        } finally {
            // Runs on success and on failure alike, so with per-request connections a failed
            // request still releases its connection.
            if (createNewConnection) {
                closeSocket();
            }
        }

        return response;
    }

    // Closing errors are only logged at trace level, so close never throws; is and os are not
    // cleared, and createSocket replaces them on reconnect.
    private void closeSocket() {

        try {
            if (socket != null) {

                socket.close();
                is.close();
                os.close();
                socket = null;

            }
            if (httpSocket != null) {
                httpSocket.close();
                is.close();
                os.close();
                httpSocket = null;
            }
        } catch (IOException e) {
            logger.trace("close socket error:", e);
        }

    }

    private void throwException(Command response) throws NamingException {
        ExceptionResponse r = (ExceptionResponse) response;
        String reason = r.getException().getMessage();
        if (reason.indexOf("NOT FOUND") > 0) {
            throw new NameNotFoundException(reason);
        } else {
            NamingException ne = new NamingException();
            ne.initCause(r.getException());
            throw ne;
        }
    }

    private void createSocket() throws NamingException {
        logger.trace("start create socket :host:[{}],port:[{}]", addrHost,
                new Integer(port));
        try {
            // Any URL starting with "http", in any letter case, goes through the tunnel with the
            // whole URL; tlq and tlkq URLs open a TCP socket to addrHost and port.
            if (!addr.toLowerCase().startsWith("http")) {
                socket = new Socket(addrHost, port);
                // init sets timeout before its first call here, so it is non-null on every path
                // shown.
                if (timeout != null) {
                    socket.setSoTimeout(timeout.intValue());
                }
                os = new DataOutputStream(socket.getOutputStream());
                is = new DataInputStream(socket.getInputStream());

            } else {

                httpSocket = new HttpTunnelSocket(addr);
                if (timeout != null) {
                    httpSocket.setConnectionTimeout(timeout);
                }
                os = new DataOutputStream(httpSocket.getOutputStream());
                is = new DataInputStream(httpSocket.getInputStream());

            }

        } catch (IOException e) {
            logger.trace("create socket error:", e);
            // A connection failure is reported as a NamingException with no message and the
            // IOException as its cause.
            NamingException ne = new NamingException();
            ne.initCause(e);
            throw ne;
        }
    }

}
