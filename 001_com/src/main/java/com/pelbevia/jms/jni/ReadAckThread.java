/*
 * Runnable that reads replies from one connection in an endless loop using LocalBasement.Jms_Read
 * with mode 0. For each reply it prints the answer id, the operation type name and the return
 * code. The same message and option objects are reused on every read, so OperateType is cleared
 * before each call. Exceptions are printed and the loop goes on.
 */
package com.pelbevia.jms.jni;

import com.pelbevia.tlq.basement.LocalBasement;
import com.pelbevia.tmqi.io.PacketType;

class ReadAckThread implements Runnable
{
    private TlqQCUHdl hdl;
    private TlqId id;
    private LocalBasement basement;
    private TlqMessage tlqmsg0 = new TlqMessage();
    private TlqMsgOpt msgopt0 = new TlqMsgOpt();
    int i=0;
    public void run()
    {
        System.out.println("start ack read");
        while (true) {
            try {
                msgopt0.OperateType = 0;
                System.out.println("-------**************Start  ack Jms_Read id:" + id);
                int ret0 = basement.Jms_Read(this.id, this.hdl, this.tlqmsg0, this.msgopt0, 0);
                this.tlqmsg0.parseProperties();
                System.out.println("Recive commandAck<Ansid:" + this.msgopt0.AnsId + "/" +
                        "operType:" + PacketType.getString(this.msgopt0.OperateType) +
                        "/return value:" + ret0);
                // A reply whose AnsId is "-100" and whose OperateType is 1 is treated as a
                // delivered message rather than a command ack.
                if (msgopt0.AnsId.equals("-100") && msgopt0.OperateType == 1) {
                    System.out.println("??????Receive Message????");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    public ReadAckThread(TlqQCUHdl hdl,TlqId id,LocalBasement basement){

        this.hdl = hdl;
         this.id = id;
         this.basement = basement;
    }
}
