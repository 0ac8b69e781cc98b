package com.pelbevia.tlq.base;

/**
 * Connection identifier of the TLQ kernel API: carries the connection and SSL settings into
 * <code>tlqConn</code>, and holds what the kernel fills in on connect (client id, default QCU name).
 */
public class TlqId {
    private TlqConnContext connContext;
    private TlqSSLContext sslContext;
    /** set by the kernel on connect */
    private String clientId;
    /** set by the kernel on connect: the QCU opened when none is named */
    private String qcuName;

    public void tlqSetConnContext(TlqConnContext connContext) {
        this.connContext = connContext;
    }

    public void tlqSetSSLContext(TlqSSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public String getClientId() {
        return clientId;
    }

    public String getQCUName() {
        return qcuName;
    }
}
