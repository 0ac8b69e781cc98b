// Part of the stand-in for the native kernel library jtlq_direct (not the product): the JNI functions
// of stubs/native/jtlq_direct.c hand each call of com.pelbevia.tlq.basement.ServerKernel to this class.
package stubs.kernel;

import com.pelbevia.tlq.basement.TlqException;
import com.pelbevia.tlq.basement.TlqId;
import com.pelbevia.tlq.basement.TlqMessage;
import com.pelbevia.tlq.basement.TlqMsgOpt;
import com.pelbevia.tlq.basement.TlqQCUHdl;
import com.pelbevia.tlq.basement.TlqQueInfo;
import com.pelbevia.tmqi.io.PacketProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import stubs.server.LocalConnection;

/**
 * The Java side of the native-kernel stand-in. Each kernel connection (a TlqId given to tlqConn) is one TCP
 * connection to the local front end of the stand-in server (stubs.server.LocalConnection), at the address of
 * the system properties stubs.kernel.host (default 127.0.0.1) and stubs.kernel.port (default 10024). A call
 * is sent as a typed table and waits for its result; what the server pushes for Jms_Read waits here until
 * read: flag 0 reads the replies (and the messages of the old kernel programs), flag 1 the messages.
 * Only the calls the programs make are here.
 */
public class Kernel {

    /** TlqId -> Link */
    private static final Map links = new IdentityHashMap();

    private Kernel() {
    }

    public static int tlqConn(TlqId pid, TlqQCUHdl phdl) throws TlqException {
        String host = System.getProperty("stubs.kernel.host", "127.0.0.1");
        int port = Integer.getInteger("stubs.kernel.port", 10024).intValue();
        Link link = new Link(host, port);
        Hashtable request = request("tlqConn", phdl, null, null);
        request.put("qcu", String.valueOf(get(phdl, "qcuName")));
        try {
            link.call(request);
        } catch (TlqException e) {
            link.close();
            throw e;
        }
        Link old;
        synchronized (links) {
            old = (Link) links.put(pid, link);
        }
        if (old != null) {
            old.close();
        }
        return 0;
    }

    public static int tlqDisConn(TlqId pid, TlqQCUHdl phdl) throws TlqException {
        Link link;
        synchronized (links) {
            link = (Link) links.remove(pid);
        }
        if (link == null) {
            throw new TlqException("tlqDisConn: not connected");
        }
        try {
            link.call(request("tlqDisConn", phdl, null, null));
        } catch (TlqException e) {
            // a connection the server dropped needs no more than closing here
            if (!link.isClosed()) {
                throw e;
            }
        } finally {
            link.close();
        }
        return 0;
    }

    public static int tlqOpenQCU(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException {
        return call(pid, request("tlqOpenQCU", phdl, null, pOpt), phdl, null, pOpt);
    }

    public static int tlqCloseQCU(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException {
        return call(pid, request("tlqCloseQCU", phdl, null, pOpt), phdl, null, pOpt);
    }

    public static int tlqPutMsg(TlqId pid, TlqQCUHdl phdl, TlqMessage pmsg, TlqMsgOpt pOpt) throws TlqException {
        return call(pid, request("tlqPutMsg", phdl, pmsg, pOpt), phdl, pmsg, pOpt);
    }

    /** Waits for the next reply (flag 0) or message (flag 1) of the connection and fills pmsg and pOpt. */
    public static int tlqGetMsg(TlqId pid, TlqQCUHdl phdl, TlqMessage pmsg, TlqMsgOpt pOpt, int flag)
            throws TlqException {
        Hashtable item = link(pid).read(flag);
        pOpt.OperateType = intOf(item, "OperateType", 0);
        pOpt.AnsId = (String) item.get("AnsId");
        pOpt.ConsumerId = (String) item.get("ConsumerId");
        pOpt.QueName = (String) item.get("QueName");
        pmsg.MsgOperateInfo = (byte[]) item.get("info");
        pmsg.setProperties((byte[]) item.get("props"));
        set(pmsg, "UserPropertyLen", new Integer(intOf(item, "propLen", 0)));
        set(pmsg, "UserPropertyNum", new Integer(intOf(item, "propNum", 0)));
        byte[] data = (byte[]) item.get("data");
        pmsg.setMsgData(data);
        pmsg.MsgSize = data == null ? 0 : data.length;
        copy((byte[]) item.get("MsgId"), (byte[]) get(pmsg, "MsgId"));
        copy((byte[]) item.get("CorrMsgId"), (byte[]) get(pmsg, "CorrMsgId"));
        if (item.get("SrcNode") != null) {
            pmsg.SrcNode = (String) item.get("SrcNode");
        }
        pmsg.DestQName = (String) item.get("DestQName");
        pmsg.Persistence = charOf(item, "Persistence", pmsg.Persistence);
        pmsg.Priority = charOf(item, "Priority", pmsg.Priority);
        pmsg.Expiry = intOf(item, "Expiry", pmsg.Expiry);
        pmsg.RollbackCount = intOf(item, "RollbackCount", 0);
        return 0;
    }

    public static int tlqAckMsg(TlqId pid, TlqQCUHdl phdl, TlqMessage pmsg, TlqMsgOpt pOpt, int acktype)
            throws TlqException {
        Hashtable request = request("tlqAckMsg", phdl, pmsg, pOpt);
        request.put("number", new Integer(acktype));
        return call(pid, request, phdl, null, pOpt);
    }

    public static int tlqBegin(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException {
        return call(pid, request("tlqBegin", phdl, null, pOpt), phdl, null, pOpt);
    }

    public static int tlqCommit(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException {
        return call(pid, request("tlqCommit", phdl, null, pOpt), phdl, null, pOpt);
    }

    public static int tlqRollback(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException {
        return call(pid, request("tlqRollback", phdl, null, pOpt), phdl, null, pOpt);
    }

    public static int start(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException {
        return call(pid, request("start", phdl, null, pOpt), phdl, null, pOpt);
    }

    public static int getQue(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException {
        return call(pid, request("getQue", phdl, null, pOpt), phdl, null, pOpt);
    }

    public static int GoodBye(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException {
        return call(pid, request("GoodBye", phdl, null, pOpt), phdl, null, pOpt);
    }

    public static int GetTopic(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException {
        return call(pid, request("GetTopic", phdl, null, pOpt), phdl, null, pOpt);
    }

    /** Creates a temporary queue; without a name the kernel names it (in pOpt.QueName). */
    public static int tlqCrtTmpQueue(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt, TlqQueInfo queInfo, String queName)
            throws TlqException {
        Hashtable request = request("tlqCrtTmpQueue", phdl, null, pOpt);
        if (queName != null) {
            request.put("text", queName);
        }
        return call(pid, request, phdl, null, pOpt);
    }

    public static int CreateTempTopic(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException {
        return call(pid, request("CreateTempTopic", phdl, null, pOpt), phdl, null, pOpt);
    }

    public static int DeleteTempTopic(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException {
        return call(pid, request("DeleteTempTopic", phdl, null, pOpt), phdl, null, pOpt);
    }

    /** The JNDI file of the stand-in is plain text: 0. */
    public static int IsLicenseCrypt() {
        return 0;
    }

    /** The content of the JNDI file at path. */
    public static byte[] ReadJndiConf(String path) throws TlqException {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            throw new TlqException("cannot read " + path + ": " + e);
        }
    }

    // ---- calls

    private static Link link(TlqId pid) throws TlqException {
        Link link;
        synchronized (links) {
            link = (Link) links.get(pid);
        }
        if (link == null) {
            throw new TlqException("not connected to the kernel");
        }
        return link;
    }

    /** Sends a call and takes back what it gives: a session or transaction id, a queue name, a message id. */
    private static int call(TlqId pid, Hashtable request, TlqQCUHdl phdl, TlqMessage pmsg, TlqMsgOpt pOpt)
            throws TlqException {
        Hashtable result = link(pid).call(request);
        if (result.get("session") != null) {
            set(phdl, "SessonId", result.get("session"));
        }
        if (result.get("tx") != null) {
            set(phdl, "TransTid", result.get("tx"));
        }
        if (result.get("QueName") != null) {
            pOpt.QueName = (String) result.get("QueName");
        }
        if (pmsg != null && result.get("MsgId") != null) {
            copy((byte[]) result.get("MsgId"), (byte[]) get(pmsg, "MsgId"));
        }
        return 0;
    }

    /** The request of a call: the fields of the handle, the message and the options that are set. */
    private static Hashtable request(String call, TlqQCUHdl phdl, TlqMessage pmsg, TlqMsgOpt pOpt) {
        Hashtable r = new Hashtable();
        r.put("call", call);
        if (phdl != null) {
            r.put("session", get(phdl, "SessonId"));
            r.put("tx", get(phdl, "TransTid"));
        }
        if (pOpt != null) {
            r.put("OperateType", new Integer(pOpt.OperateType));
            put(r, "AnsId", pOpt.AnsId);
            put(r, "QueName", pOpt.QueName);
            put(r, "ConsumerId", pOpt.ConsumerId);
            put(r, "Topic", pOpt.Topic);
            r.put("GetMsgNum", new Integer(pOpt.GetMsgNum));
        }
        if (pmsg != null) {
            put(r, "info", pmsg.MsgOperateInfo);
            put(r, "props", pmsg.getProperties());
            put(r, "data", pmsg.getMsgData());
            put(r, "MsgId", get(pmsg, "MsgId"));
            put(r, "CorrMsgId", get(pmsg, "CorrMsgId"));
            r.put("Persistence", new Character(pmsg.Persistence));
            r.put("Priority", new Character(pmsg.Priority));
            r.put("Expiry", new Integer(pmsg.Expiry));
        }
        return r;
    }

    private static void put(Hashtable r, String key, Object value) {
        if (value != null) {
            r.put(key, value);
        }
    }

    private static int intOf(Map m, String key, int dflt) {
        Object v = m.get(key);
        return v instanceof Integer ? ((Integer) v).intValue() : dflt;
    }

    private static char charOf(Map m, String key, char dflt) {
        Object v = m.get(key);
        return v instanceof Character ? ((Character) v).charValue() : dflt;
    }

    /** Copies an id into a kernel field (fixed size, 0-filled). */
    private static void copy(byte[] from, byte[] to) {
        if (to == null) {
            return;
        }
        for (int i = 0; i < to.length; i++) {
            to[i] = 0;
        }
        if (from != null) {
            System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
        }
    }

    // the kernel's own fields of the handle and the message are protected: the native library sets them

    private static final Map fields = new HashMap();

    private static Field field(Class type, String name) {
        synchronized (fields) {
            String key = type.getName() + "." + name;
            Field f = (Field) fields.get(key);
            if (f == null) {
                for (Class c = type; f == null && c != null; c = c.getSuperclass()) {
                    try {
                        f = c.getDeclaredField(name);
                    } catch (NoSuchFieldException e) {
                        // in the superclass
                    }
                }
                if (f == null) {
                    throw new IllegalStateException("no field " + key);
                }
                f.setAccessible(true);
                fields.put(key, f);
            }
            return f;
        }
    }

    private static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private static void set(Object o, String name, Object value) {
        try {
            field(o.getClass(), name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** One kernel connection: a socket to the server, the calls waiting for their result, the items not read yet. */
    static class Link implements Runnable {

        private final Socket socket;
        private final DataOutputStream out;
        private final DataInputStream in;
        /** Integer call id -> result table, null while it waits. */
        private final Map results = new HashMap();
        private final LinkedList items = new LinkedList();
        private int nextCall = 1;
        private boolean closed;
        private String failure;

        Link(String host, int port) throws TlqException {
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port));
                socket.setTcpNoDelay(true);
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 8192));
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 8192));
                out.write(LocalConnection.MAGIC);
            } catch (IOException e) {
                throw new TlqException("the kernel (stand-in server) at " + host + ":" + port + " cannot be reached: "
                        + e);
            }
            Thread reader = new Thread(this, "kernel stand-in reader " + socket.getLocalPort());
            reader.setDaemon(true);
            reader.start();
        }

        Hashtable call(Hashtable request) throws TlqException {
            Integer id;
            synchronized (this) {
                if (closed) {
                    throw new TlqException("kernel connection closed: " + failure);
                }
                id = new Integer(nextCall++);
                results.put(id, null);
            }
            request.put("id", id);
            try {
                synchronized (out) {
                    PacketProperties.write(request, out);
                    out.flush();
                }
            } catch (IOException e) {
                fail("write failed: " + e);
            }
            Hashtable result;
            synchronized (this) {
                while (results.get(id) == null && !closed) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        throw new TlqException("interrupted");
                    }
                }
                result = (Hashtable) results.remove(id);
            }
            if (result == null) {
                throw new TlqException(request.get("call") + ": kernel connection closed: " + failure);
            }
            if (result.get("error") != null) {
                throw new TlqException(request.get("call") + ": " + result.get("error"));
            }
            return result;
        }

        /** The oldest item for the flag: 0 replies and shared messages, 1 messages; waits for one. */
        synchronized Hashtable read(int flag) throws TlqException {
            while (true) {
                for (Iterator it = items.iterator(); it.hasNext();) {
                    Hashtable item = (Hashtable) it.next();
                    if (intOf(item, "channel", 0) == flag || (flag == 0 && item.get("shared") != null)) {
                        it.remove();
                        return item;
                    }
                }
                if (closed) {
                    throw new TlqException("kernel connection closed: " + failure);
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new TlqException("interrupted");
                }
            }
        }

        public void run() {
            try {
                while (true) {
                    Hashtable frame = PacketProperties.parseProperties(in);
                    synchronized (this) {
                        if (frame.get("id") != null) {
                            results.put(frame.get("id"), frame);
                        } else {
                            items.add(frame);
                        }
                        notifyAll();
                    }
                }
            } catch (IOException e) {
                fail("connection to the stand-in server lost: " + e);
            }
        }

        synchronized boolean isClosed() {
            return closed;
        }

        private synchronized void fail(String reason) {
            if (!closed) {
                closed = true;
                failure = reason;
            }
            notifyAll();
        }

        /** Disconnects: a pending read or call ends with a TlqException. */
        void close() {
            synchronized (this) {
                items.clear();
            }
            fail("disconnected");
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }
}
