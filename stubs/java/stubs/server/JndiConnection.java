// Part of the stand-in for the TongLINK/Q message server (not the product).
package stubs.server;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.JndiRequest;
import com.pelbevia.remote.protocol.command.StringRRResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * The JNDI front end for one TCP connection of a SocketNamingContext: frames with the magic "Tong_JMS"
 * in front, each a JndiRequest answered with a StringRRResponse from the server's {@link JndiBindings},
 * until the client closes the connection.
 */
public class JndiConnection {

    static Logger logger = LoggerFactory.getLogger(JndiConnection.class);

    static final byte[] MAGIC = {'T', 'o', 'n', 'g', '_', 'J', 'M', 'S'};

    private final Socket socket;
    private final DataInputStream in;
    private final JndiBindings bindings;

    public JndiConnection(Socket socket, InputStream in, JndiBindings bindings) {
        this.socket = socket;
        this.in = new DataInputStream(in);
        this.bindings = bindings;
    }

    /** Answers the requests until the client closes the connection. */
    public void run() {
        OpenWireFormat format = new OpenWireFormat();
        format.setMagic(MAGIC);
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                Object o = format.unmarshal(in);
                StringRRResponse reply;
                if (o instanceof JndiRequest) {
                    JndiRequest request = (JndiRequest) o;
                    reply = bindings.answer(request, socket.getLocalPort());
                    logger.debug("jndi request {} [{}]: {}", new Object[] {new Integer(request.getRequestType()),
                            request.getRequestInfo(), reply.getInfo()});
                } else {
                    reply = new StringRRResponse();
                    reply.setResult(-1);
                    reply.setInfo("not a jndi request: " + o);
                }
                format.marshal(reply, out);
                out.flush();
            }
        } catch (EOFException e) {
            logger.trace("jndi connection closed by the client");
        } catch (IOException e) {
            logger.warn("jndi connection from " + socket + " failed", e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                logger.debug("closing socket", e);
            }
        }
    }
}
