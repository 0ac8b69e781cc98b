/*
 * Opens one broker connection per instance and hands out TlqQCU objects over it. Every constructor
 * builds a TlqId from a connection context and connects at once through a kernel chosen by
 * routeway. The no-argument constructor uses the server kernel with a default context, and the
 * others use the client kernel. Each TlqQCU gets the same routeway so it goes through the same
 * kernel. close disconnects once and clears tlqId, and finalize calls close as well.
 */
package com.pelbevia.tlq.base;

public class TlqConnection {
	private TlqId tlqId;
    /**
     * getKernel picks the server kernel only for 0, so any other value, -1 included, selects the
     * client kernel.
     */
    private int routeway=-1;
    /**
     * Held by close so that concurrent calls run at most one disconnect.
     */
    private Object lock=new Object();

    public String getClientID() {
        return tlqId.getClientId();
    }

    private KernelFacade getKernel() {
        if (0 == routeway)
            return KernelFacade.getServerKernel();
        else
            return KernelFacade.getClientKernel();
    }

    public TlqConnection() throws TlqException {
        TlqConnContext cxt = new TlqConnContext();
        tlqId = new TlqId();
        tlqId.tlqSetConnContext(cxt);
        // This assignment must come before getKernel, or the initial -1 would route the connect to
        // the client kernel.
        routeway = 0;
        getKernel().tlqConn(tlqId);
    }

    public TlqConnection(TlqConnContext pcnt) throws TlqException {
        tlqId = new TlqId();
        tlqId.tlqSetConnContext(pcnt);
        routeway = 1;
        getKernel().tlqConn(tlqId);
    }

    public TlqConnection(TlqConnContext pcnt, int connTime, int reTime) throws TlqException {
        tlqId = new TlqId();
        tlqId.tlqSetConnContext(pcnt);
        routeway = 1;
        // This connects through tlqReConn with connTime and reTime instead of tlqConn.
        getKernel().tlqReConn(this.tlqId, connTime, reTime);
    }

    public TlqConnection(String BrokerIP, int BrokerPort) throws TlqException {
        TlqConnContext cxt = new TlqConnContext(BrokerIP, BrokerPort);
        tlqId = new TlqId();
        tlqId.tlqSetConnContext(cxt);
        routeway = 1;
        getKernel().tlqConn(tlqId);
    }
    
    public TlqConnection(String BrokerIP, int BrokerPort,String user,String pwd) throws TlqException {
        TlqConnContext cxt = new TlqConnContext(BrokerIP, BrokerPort);
        tlqId = new TlqId();
        // The credentials go onto the context before it is attached to tlqId.
        cxt.UserName=user;
        cxt.Password=pwd;
        tlqId.tlqSetConnContext(cxt);
        routeway = 1;
        getKernel().tlqConn(tlqId);
    }    

    public TlqConnection(TlqConnContext pcnt, TlqSSLContext sslcnt) throws TlqException {
        tlqId = new TlqId();
        tlqId.tlqSetConnContext(pcnt);
        tlqId.tlqSetSSLContext(sslcnt);
        routeway = 1;
        getKernel().tlqConn(tlqId);
    }
    
    public TlqQCU openQCU() throws TlqException {
        TlqQCUHdl qcuHdl = new TlqQCUHdl();
        // The QCU name is the one held by tlqId.
        getKernel().tlqOpenQCU(tlqId, qcuHdl, tlqId.getQCUName());
        TlqQCU qcu = new TlqQCU(tlqId, qcuHdl);
        qcu.setRoute(routeway);
        return qcu;
    }

    public TlqQCU openQCU(String qcuname) throws TlqException {
        TlqQCUHdl qcuHdl = new TlqQCUHdl();
        getKernel().tlqOpenQCU(tlqId, qcuHdl, qcuname);
        TlqQCU qcu = new TlqQCU(tlqId, qcuHdl);
        qcu.setRoute(routeway);
        return qcu;
    }

    public TlqQCU openQCU(String qcuname, int prgtype) throws TlqException {
        TlqQCUHdl qcuHdl = new TlqQCUHdl();
        // The program type is set on the handle before the open call so that the open can see it.
        qcuHdl.setPrgType(prgtype);
        getKernel().tlqOpenQCU(tlqId, qcuHdl, qcuname);
        TlqQCU qcu = new TlqQCU(tlqId, qcuHdl);
        qcu.setRoute(routeway);
        return qcu;
    }

    public TlqQCU openQCU(int prgType) throws TlqException {
        TlqQCUHdl qcuHdl = new TlqQCUHdl();
        qcuHdl.setPrgType(prgType);
        getKernel().tlqOpenQCU(tlqId, qcuHdl, tlqId.getQCUName());
        TlqQCU qcu = new TlqQCU(tlqId, qcuHdl);
        qcu.setRoute(routeway);
        return qcu;
    }

    public void close() throws TlqException {
        synchronized (lock) {
            // The null check makes a second close, including the one from finalize, do nothing.
            // Once closed, tlqId is null, so getClientID and openQCU must not be called.
            if (tlqId != null) {
                getKernel().tlqDisConn(tlqId);
                tlqId = null;
            }
        }
    }

    protected void finalize() throws Throwable {
        close();
    }
}
