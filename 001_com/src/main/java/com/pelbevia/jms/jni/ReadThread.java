/*
 * Reader that loops over Jms_Read with mode 0 on one connection. Each delivered message (AnsId
 * "-100", OperateType 1) is acknowledged, and then either rolled back or committed. Acks, rollback
 * and commit go through the static WriteThread.basement, producerQcuHdl and txid, not through this
 * runnable's own handle. Exceptions inside the loop are printed and reading continues.
 */
package com.pelbevia.jms.jni;

import com.pelbevia.tlq.basement.LocalBasement;

class ReadThread implements Runnable
{
    private TlqQCUHdl hdl;
    private TlqId id;
    private LocalBasement basement;
    private TlqMessage tlqmsg0 = new TlqMessage();
    private TlqMsgOpt msgopt0 = new TlqMsgOpt();
    int i = 0;
    public void run()
    {
        while(true)
        {
            try{
                // msgopt0 and tlqmsg0 are reused across reads, so the type is reset to keep a
                // stale value from passing the check below.
                msgopt0.OperateType = 0;
                System.out.println("-------**************Start  Jms_Read id:"+id);
                int ret0 = basement.Jms_Read(this.id, this.hdl, this.tlqmsg0, this.msgopt0, 0);

                this.tlqmsg0.parseProperties();
                System.out.println("Recive message:: Ansid:"+this.msgopt0.AnsId+"/" +
                        "msgcontent:"+ new String(tlqmsg0.getMsgData())+"/" +
                        "operType" + this.msgopt0.OperateType + "/"+
                        "return value:"+ret0 +"/consuemrid:"+msgopt0.ConsumerId+
                        "test property:"+tlqmsg0.getStringProperty("test"));

                System.out.println("===============================Jms_Read msgid is"+tlqmsg0.getMsgId()+"");
                if(msgopt0.AnsId.equals("-100") && msgopt0.OperateType ==1)
                {
                    i++;
                    TlqMsgOpt msgopt1 = new TlqMsgOpt();
                    TlqMessage tlqmsg1 = new TlqMessage();

                    // The ack message carries only the received message id and source node, copied
                    // into a fresh message object.
                    tlqmsg1.setMsgId(tlqmsg0.getMsgId());
                    tlqmsg1.SrcNode = tlqmsg0.SrcNode;
                    // Each request gets its own answer id from IdGen; the rollback or commit below
                    // draws a second one.
                    msgopt1.AnsId = IdGen.getNextId();
                    System.out.println("------------------Start  ack msg Ansid:"+
                            msgopt1.AnsId +", "+ i +", "+ tlqmsg1.SrcNode);
                    // Acks always name queue lq1 with AckMode '\0', whatever queue the message
                    // came from.
                    msgopt1.QueName = "lq1";
                    msgopt1.AckMode = '\0';
                    // The transaction id is set on the producer handle again before each call that
                    // uses it.
                    WriteThread.producerQcuHdl.setTransId(WriteThread.txid);
                    WriteThread.basement.Jms_AckMsg(this.id, WriteThread.producerQcuHdl, tlqmsg1, msgopt1, 1);

                    msgopt1.AnsId = IdGen.getNextId();
                    WriteThread.producerQcuHdl.setTransId(WriteThread.txid);
                    System.out.println("------------------Start  rollback msg Ansid:"+
                            msgopt1.AnsId + "txid:" + WriteThread.producerQcuHdl.getTransId());
                    // first received message is rolled back, second one commits and ends the reader
                    if(i == 1){
                        WriteThread.basement.Jms_Rollback(this.id, WriteThread.producerQcuHdl, msgopt1);
                    }
                    if(i==2){
                        // Returning ends run, so any messages after the second are not read by
                        // this runnable.
                        WriteThread.basement.Jms_Commit(this.id, WriteThread.producerQcuHdl, msgopt1);
                        return;
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }
    public ReadThread(TlqQCUHdl hdl,TlqId id,LocalBasement basement){

        this.hdl = hdl;
        this.id = id;
        this.basement = basement;
    }
}
