package com.pelbevia.jmsclient.filemessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbevia.jms.FileMessage;
import com.pelbevia.remote.protocol.command.MessageId;
import com.pelbevia.testsupport.StandIns;
import com.pelbevia.tmqi.ConnectionFactory;
import com.pelbevia.tmqi.jmsclient.MessageProducerImpl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File messages over the remote route against the stand-in server: a file of many pieces and larger
 * than a frame, an empty file, a send that broke and resumes, a receive that broke and resumes (after
 * some pieces and after none), the removal of a file message. A relay between client and server cuts
 * a connection before a chosen frame.
 */
public class FileMessageRulesTest {

    private static final int FILE_CONTENT = 83;
    private static final int CONSUME_FILE_INFO_REQUEST = 85;
    /** 25 pieces of 4096 bytes, the last one short. */
    private static final int SIZE = 100000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public StandIns server = StandIns.onFreePort();

    private int port;
    private Relay relay;
    private File receiveDir;

    @Before
    public void start() throws Exception {
        port = server.port();
        receiveDir = folder.newFolder("received");
    }

    @After
    public void stop() throws Exception {
        if (relay != null) {
            relay.close();
        }
    }

    @Test(timeout = 60000)
    public void aFileOfManyPiecesLargerThanAFrameArrivesWholeWithItsFlags() throws Exception {
        File file = file("large.bin", 200000);
        Connection c = connect(port);
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        FileMessage m = ((com.pelbevia.jms.Session) s).createFileMessage();
        m.setFile(file.getPath());
        m.setBooleanProperty("JMS_TONG_Compressed", true);
        m.setBooleanProperty("JMS_TONG_Encrypted", true);
        s.createProducer(s.createQueue("fileq")).send(m);
        FileMessage r = receive(c);
        assertEquals(new File(receiveDir, "large.bin").getCanonicalPath(), new File(r.getFile()).getCanonicalPath());
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(r.getFile()).toPath()));
        assertTrue(r.getBooleanProperty("JMS_TONG_Compressed") && r.getBooleanProperty("JMS_TONG_Encrypted"));
        c.close();
    }

    @Test(timeout = 60000)
    public void anEmptyFileArrivesEmptyOverAnOlderFileOfItsName() throws Exception {
        Files.write(new File(receiveDir, "empty.txt").toPath(), "older content".getBytes());
        Connection c = connect(port);
        send(c, file("empty.txt", 0), false);
        FileMessage r = receive(c);
        assertEquals(0, new File(r.getFile()).length());
        c.close();
    }

    @Test(timeout = 60000)
    public void aBrokenSendResumesWhereItStopped() throws Exception {
        relay = new Relay(port, true, FILE_CONTENT, 10);
        File file = file("resumed-send.bin", SIZE);
        Connection broken = connect(relay.port);
        try {
            send(broken, file, true);
            fail("the send went through a cut connection");
        } catch (JMSException expected) {
            close(broken);
        }
        Connection c = connect(relay.port);
        send(c, file, true);
        // 10 pieces before the cut, the other 15 after the resume
        assertEquals(25, relay.count(true, FILE_CONTENT));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(receive(c).getFile()).toPath()));
        assertEquals(0, server.waiting("fileq"));
        c.close();
    }

    @Test(timeout = 60000)
    public void aBrokenReceiveResumesFromTheLastPieceItGot() throws Exception {
        File file = file("resumed-receive.bin", SIZE);
        Connection c = connect(port);
        send(c, file, false);
        relay = new Relay(port, false, FILE_CONTENT, 10);
        FileMessage r = receiveAfterABreak();
        // pieces 0-9 before the cut; piece 9, the last one recorded, and the 15 after it again
        assertEquals(26, relay.count(false, FILE_CONTENT));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(r.getFile()).toPath()));
        c.close();
    }

    @Test(timeout = 60000)
    public void aBrokenReceiveWithNoPieceResumes() throws Exception {
        File file = file("resumed-nothing.bin", SIZE);
        Connection c = connect(port);
        send(c, file, false);
        relay = new Relay(port, true, CONSUME_FILE_INFO_REQUEST, 0);
        FileMessage r = receiveAfterABreak();
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(r.getFile()).toPath()));
        c.close();
    }

    @Test(timeout = 60000)
    public void aFileMessageIsRemovedFromTheServer() throws Exception {
        Connection c = connect(port);
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        FileMessage m = ((com.pelbevia.jms.Session) s).createFileMessage();
        m.setFile(file("removed.bin", SIZE).getPath());
        MessageProducer producer = s.createProducer(s.createQueue("fileq"));
        producer.send(m);
        ((MessageProducerImpl) producer).removeFilemessage(new MessageId(m.getJMSMessageID()), true);
        assertEquals(0, server.waiting("fileq"));
        c.close();
    }

    /** Receives through the relay until it cuts, then again on a new connection of the same folder. */
    private FileMessage receiveAfterABreak() throws Exception {
        Connection broken = connect(relay.port);
        try {
            assertNull(receive(broken, 3000));
        } catch (JMSException e) {
            // the connection is gone
        }
        close(broken);
        assertTrue(relay.hasCut());
        Connection c = connect(relay.port);
        FileMessage r = receive(c);
        c.close();
        return r;
    }

    private Connection connect(int port) throws Exception {
        ConnectionFactory factory = StandIns.factory(port);
        factory.setProperty("tmqiFileRcvDir", receiveDir.getPath());
        Connection c = factory.createConnection();
        c.start();
        return c;
    }

    private static void close(Connection c) {
        try {
            c.close();
        } catch (JMSException e) {
            // it broke
        }
    }

    private File file(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File f = new File(folder.getRoot(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static void send(Connection c, File file, boolean retransfer) throws JMSException {
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        FileMessage m = ((com.pelbevia.jms.Session) s).createFileMessage();
        m.setFile(file.getPath());
        m.setBooleanProperty("JMS_TONG_Retransfer", retransfer);
        s.createProducer(s.createQueue("fileq")).send(m);
        s.close();
    }

    private static FileMessage receive(Connection c) throws JMSException {
        FileMessage m = receive(c, 20000);
        assertNotNull("no file message", m);
        return m;
    }

    private static FileMessage receive(Connection c, long timeout) throws JMSException {
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        return (FileMessage) s.createConsumer(s.createQueue("fileq")).receive(timeout);
    }

    /**
     * Relays connections to the stand-in frame by frame and counts the frames of each type and way.
     * It cuts the first connection that carries frame number n (from 0) of a type in one way, before
     * that frame: each side reads what was relayed, then the end of its stream.
     */
    static class Relay {
        final int port;
        private final ServerSocket listener;
        private final int serverPort;
        private final boolean cutFromClient;
        private final int cutType;
        private final int cutAt;
        /** [from client ? 1 : 0][type] */
        private final int[][] counts = new int[2][256];
        private boolean cut;

        Relay(int serverPort, boolean cutFromClient, int cutType, int cutAt) throws IOException {
            this.serverPort = serverPort;
            this.cutFromClient = cutFromClient;
            this.cutType = cutType;
            this.cutAt = cutAt;
            listener = new ServerSocket(0);
            port = listener.getLocalPort();
            daemon(new Runnable() {
                public void run() {
                    try {
                        while (true) {
                            Link link = new Link();
                            link.client = listener.accept();
                            link.server = new Socket("127.0.0.1", Relay.this.serverPort);
                            pump(link, true);
                            pump(link, false);
                        }
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
        }

        synchronized int count(boolean fromClient, int type) {
            return counts[fromClient ? 1 : 0][type];
        }

        synchronized boolean hasCut() {
            return cut;
        }

        void close() throws IOException {
            listener.close();
        }

        /** A relayed connection. */
        private static class Link {
            Socket client;
            Socket server;
            boolean cut;
        }

        /** Relays the frames of one way of a connection; after a cut it only reads. */
        private void pump(final Link link, final boolean fromClient) {
            daemon(new Runnable() {
                public void run() {
                    Socket from = fromClient ? link.client : link.server;
                    Socket to = fromClient ? link.server : link.client;
                    try {
                        DataInputStream in = new DataInputStream(from.getInputStream());
                        DataOutputStream out = new DataOutputStream(to.getOutputStream());
                        while (true) {
                            int length = in.readUnsignedShort();
                            byte[] frame = new byte[length - 2];
                            in.readFully(frame);
                            if (relayed(link, fromClient, frame[1] & 0xff)) {
                                out.writeShort(length);
                                out.write(frame);
                                out.flush();
                            }
                        }
                    } catch (IOException e) {
                        try {
                            to.shutdownOutput();
                        } catch (IOException ignored) {
                            // closed already
                        }
                    }
                }
            });
        }

        /** Counts a frame; false if the connection is cut (now or before). */
        private synchronized boolean relayed(Link link, boolean fromClient, int type) throws IOException {
            if (link.cut) {
                return false;
            }
            if (!cut && fromClient == cutFromClient && type == cutType
                    && counts[fromClient ? 1 : 0][type] == cutAt) {
                cut = true;
                link.cut = true;
                link.client.shutdownOutput();
                link.server.shutdownOutput();
                return false;
            }
            counts[fromClient ? 1 : 0][type]++;
            return true;
        }

        private static void daemon(Runnable r) {
            Thread t = new Thread(r, "file message test relay");
            t.setDaemon(true);
            t.start();
        }
    }
}
