package com.pelbevia.tlq.base;

/**
 * An opened QCU: the connection id and QCU handle it was opened with, and the kernel route
 * (0 server kernel, 1 client kernel) of the connection.
 */
public class TlqQCU {
    private TlqId tlqId;
    private TlqQCUHdl qcuHdl;
    private int route = -1;

    public TlqQCU(TlqId tlqId, TlqQCUHdl qcuHdl) {
        this.tlqId = tlqId;
        this.qcuHdl = qcuHdl;
    }

    public void setRoute(int route) {
        this.route = route;
    }
}
