package com.pelbevia.tlq.base;

/**
 * Handle of an opened QCU (queue control unit); the kernel fills in its id on <code>tlqOpenQCU</code>.
 */
public class TlqQCUHdl {
    private int prgType;
    /** set by the kernel on open */
    private String qcuId;

    public void setPrgType(int prgType) {
        this.prgType = prgType;
    }

    public String getQCUID() {
        return qcuId;
    }
}
