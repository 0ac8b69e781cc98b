/*
 * Subscription reader that loops over Jms_Read with mode 0 on one connection and prints each
 * packet. Each delivered message (AnsId "-100", OperateType 1) is acknowledged through
 * WriteThread1's static producer handle. After the second delivered message it leaves the loop,
 * checks out WriteThread1's two consumer handles and then its producer handle, and disconnects. It
 * reads one reply after each check-out. Exceptions inside the loop are printed and reading
 * continues. An exception during shutdown skips the remaining steps and ends the thread.
 */
package com.pelbevia.jms.jni;

import com.pelbevia.tlq.basement.LocalBasement;

/**
 * 订阅
 */

class ReadThread1 implements Runnable
{
    private TlqQCUHdl hdl;
    private TlqId id;
    private LocalBasement basement;
    private TlqMessage tlqmsg0 = new TlqMessage();
    private TlqMsgOpt msgopt0 = new TlqMsgOpt();
    int i = 0;
    public void run()
    {
        try{
            while(true)
            {
                try {
                    msgopt0.OperateType = 0;
                    System.out.println("-------**************Start  Jms_Read id:"+id);
                    int ret0 = basement.Jms_Read(this.id, this.hdl, this.tlqmsg0, this.msgopt0, 0);

                    // An OperateType of 7 is printed as a sub message with its id, then the packet
                    // still goes through the normal print below.
                    if(msgopt0.OperateType ==7)
                    {
                        System.out.println("submessage,msgid:"+ this.tlqmsg0.getMsgId());
                    }

                    System.out.println("Recive message:: Ansid:"+this.msgopt0.AnsId+"/" +
                            "msgcontent:"+ new String(tlqmsg0.getMsgData())+"/" +
                            "operType" + this.msgopt0.OperateType + "/"+
                            "return value:"+ret0 +"/consuemrid:"+msgopt0.ConsumerId);

                    System.out.println("===============================Jms_Read msgid is"+tlqmsg0.getMsgId()+"");
                    if(msgopt0.AnsId.equals("-100") && msgopt0.OperateType ==1)
                    {
                        System.out.println("????????????ReciveMessage:"+new String(tlqmsg0.getMsgData())+"ConsumerId:"+msgopt0.ConsumerId);
                        i++;
                        TlqMsgOpt msgopt1 = new TlqMsgOpt();
                        TlqMessage tlqmsg1 = new TlqMessage();

                        tlqmsg1.setMsgId(tlqmsg0.getMsgId());
                        tlqmsg1.SrcNode = tlqmsg0.SrcNode;
                        // Answer ids here come from IdGen1, not the IdGen used by ReadThread.
                        msgopt1.AnsId = IdGen1.getNextId();

                        System.out.println("------------------Start  ack msg Ansid:"+
                                msgopt1.AnsId +", "+ i +", "+ tlqmsg1.SrcNode);

                        // Acks for topic1 go to TLQ.SYS.BROKER.SUB and all others to lq1. The
                        // topic is copied from the received options either way.
                        if(msgopt0.Topic.equals("topic1"))
                        {
                            msgopt1.QueName = "TLQ.SYS.BROKER.SUB";
                        }else{
                            msgopt1.QueName = "lq1";
                        }

                        msgopt1.Topic = msgopt0.Topic;
                        msgopt1.AckMode = '\0';
                        basement.Jms_AckMsg(this.id, WriteThread1.producerQcuHdl, tlqmsg1, msgopt1, 1);

                        // break leaves the while loop directly, since the inner catch only handles
                        // exceptions, so the shutdown steps run once.
                        if(i==2)
                        {
                            break;
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }

            // after the second message: check out all handles and disconnect
            TlqMsgOpt checkOutMsgOpt = new TlqMsgOpt();


            checkOutMsgOpt = new TlqMsgOpt();
            checkOutMsgOpt.AnsId = IdGen1.getNextId();
            basement.Jms_CheckOut(this.id, WriteThread1.consumerQcuHdl, checkOutMsgOpt);
            // Each check-out is followed by one read on this connection, reusing tlqmsg0 and
            // msgopt0, to take its reply before the next request.
            basement.Jms_Read(this.id, this.hdl, this.tlqmsg0, this.msgopt0, 0);

            checkOutMsgOpt = new TlqMsgOpt();
            checkOutMsgOpt.AnsId = IdGen1.getNextId();
            basement.Jms_CheckOut(this.id, WriteThread1.consumerQcuHdl1, checkOutMsgOpt);
            basement.Jms_Read(this.id, this.hdl, this.tlqmsg0, this.msgopt0, 0);

            // The second options object is reused with a new answer id instead of a fresh one.
            checkOutMsgOpt.AnsId = IdGen1.getNextId();
            basement.Jms_CheckOut(this.id, WriteThread1.producerQcuHdl, checkOutMsgOpt);
            basement.Jms_Read(this.id, this.hdl, this.tlqmsg0, this.msgopt0, 0);
            System.out.println("dis connection!");
            basement.Jms_DisConn(this.id,this.hdl);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    public ReadThread1(TlqQCUHdl hdl,TlqId id,LocalBasement basement){

        this.hdl = hdl;
        this.id = id;
        this.basement = basement;
    }
}
