// Part of the stand-in for the TongLINK/Q message server (not the product).
package stubs.server;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.remote.protocol.command.JndiRequest;
import com.pelbevia.remote.protocol.command.StringRRResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The names the stand-in's JNDI front end answers, read from a bindings file: a line [name] starts a
 * block of the name, the key=value lines after it are the block (java.util.Properties text, the answer
 * SocketNamingContext turns into a factory, queue or topic); a name with several blocks is a cluster
 * queue, answered with its blocks joined by '|'. ${port} in a value stands for the port asked.
 * Lines starting with # are comments. Names bound by clients are kept in memory only.
 */
public class JndiBindings {

    static Logger logger = LoggerFactory.getLogger(JndiBindings.class);

    /** name -> List of blocks (String) */
    private final Map names = new HashMap();

    /** Reads a bindings file; none if it does not exist. */
    public static JndiBindings read(String path) throws IOException {
        JndiBindings bindings = new JndiBindings();
        File file = new File(path);
        if (!file.exists()) {
            logger.warn("no JNDI bindings file {}: no names are bound", file.getAbsolutePath());
            return bindings;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String name = null;
            StringBuffer block = new StringBuffer();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    bindings.add(name, block.toString());
                    name = line.substring(1, line.length() - 1).trim();
                    block.setLength(0);
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    block.append(line).append('\n');
                }
            }
            bindings.add(name, block.toString());
        } finally {
            in.close();
        }
        return bindings;
    }

    private void add(String name, String block) {
        if (name == null) {
            return;
        }
        List blocks = (List) names.get(name);
        if (blocks == null) {
            blocks = new ArrayList();
            names.put(name, blocks);
        }
        blocks.add(block);
    }

    /**
     * Answers a request: type 0 lookup, 3 lookup of a cluster queue, 1 bind of "name:tlqName#" as a queue.
     *
     * @param port the port the request came in on
     */
    public synchronized StringRRResponse answer(JndiRequest request, int port) {
        String info = request.getRequestInfo() == null ? "" : request.getRequestInfo();
        switch (request.getRequestType()) {
            case 0:
                return lookup(info, false, port);
            case 3:
                return lookup(info, true, port);
            case 1:
                int colon = info.indexOf(':');
                if (colon <= 0 || !info.endsWith("#")) {
                    return reply(-1, "bad bind request [" + info + "]");
                }
                String name = info.substring(0, colon);
                if (names.containsKey(name)) {
                    return reply(-1, "jndi name [" + name + "] is already bound");
                }
                String tlqName = info.substring(colon + 1, info.length() - 1);
                add(name, "JndiQueueName=" + name + "\nTlqQueueName=" + tlqName + "\n");
                logger.debug("bound {} to queue {}", name, tlqName);
                return reply(0, "");
            default:
                return reply(-1, "unknown jndi request type " + request.getRequestType());
        }
    }

    private StringRRResponse lookup(String name, boolean clusterQueue, int port) {
        List blocks = (List) names.get(name);
        if (blocks == null) {
            return reply(-1, "jndi name [" + name + "] NOT FOUND");
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < blocks.size(); i++) {
            sb.append(i == 0 ? "" : "|").append(blocks.get(i));
        }
        String info = sb.toString();
        if (clusterQueue && info.indexOf("ClusterQueueName") < 0) {
            return reply(-1, "jndi name [" + name + "] is not a cluster queue");
        }
        return reply(0, info.replaceAll("\\$\\{port\\}", String.valueOf(port)));
    }

    private static StringRRResponse reply(int result, String info) {
        StringRRResponse r = new StringRRResponse();
        r.setResult(result);
        r.setInfo(info);
        return r;
    }
}
