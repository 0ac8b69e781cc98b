/*
 * Single-threaded driver that runs one full client session through LocalBasement. Each command is
 * sent with Jms_Write or a dedicated Jms_ call, then a Jms_Read on the connection handle takes its
 * reply before the next command. It puts 1000 messages on lq1, reads twice after each, and prints
 * the elapsed time of that loop. Every command that takes options carries the loop index as its
 * answer id, so all of them share one id. An exception skips the remaining steps and is printed.
 */
package com.pelbevia.jms.jni;

import com.pelbevia.tlq.basement.LocalBasement;
import com.pelbevia.tmqi.io.PacketType;

/**
 * 测试
 *     connection-->start-->checkin-->checkin1-->get-->put-->checkout1-->
 *     getQue-->gettopic-->checkout-->disconnection
 */

public class TestTlq implements Runnable
{

    public static void main(String argv[])
    {
        // The array holds 100 slots, but both loops below create and start only one thread.
        Thread[] thread = new Thread[100];
        for(int i=0;i<1;i++)
        {
            TestTlq testThread = new TestTlq();
            thread[i] = new Thread(testThread);
        }
        for(int i=0;i<1;i++)
        {
            thread[i].start();
        }

    }
    public void run()
    {
        LocalBasement basement = new LocalBasement();
        System.out.println("start test jms_conn, jms_disconn, 1000");
        // Runs once with i equal to 0, so every AnsId below is "0".
        for(int i=0;i<1;i++)
        {
            try{


                TlqId connGid = new TlqId();
                TlqQCUHdl connHdl = new TlqQCUHdl();
                connHdl.setQCUName("qcu1");
                TlqMessage tlqmsg = new TlqMessage();
                System.out.println("------------------Start  Conn ["+i);

                // connGid and connHdl identify this session in every later call, including all the
                // reads.
                basement.Jms_Conn(connGid,connHdl);
                TlqQCUHdl checkinHdl = new TlqQCUHdl();
                TlqMsgOpt checkinOpt = new TlqMsgOpt();

                //start
                System.out.println("------------------Start  start ["+i);
                checkinOpt = new TlqMsgOpt();
                checkinOpt.AnsId = ""+i;
                basement.Jms_Start(connGid, connHdl, checkinOpt);

                checkinOpt = new TlqMsgOpt();
                checkinOpt.AnsId = ""+i;
                // Replies are always read on connHdl, even for commands sent on a checked-in
                // handle.
                basement.Jms_Read(connGid, connHdl, tlqmsg, checkinOpt, 0);
                System.out.println("Recive commandAck<Ansid:"+checkinOpt.AnsId+"/operType:"+
                        PacketType.getString(checkinOpt.OperateType));

                //checkin
                System.out.println("------------------Start  checkin ["+i);
                // checkinOpt is the object just filled by the read; only AnsId is reset, so its
                // other fields carry over into the check-in.
                checkinOpt.AnsId = ""+i;
                basement.Jms_CheckIn(connGid, checkinHdl, checkinOpt);

                checkinOpt = new TlqMsgOpt();
                checkinOpt.AnsId = ""+i;
                basement.Jms_Read(connGid, connHdl, tlqmsg, checkinOpt, 0);
                System.out.println("Recive commandAck<Ansid:"+checkinOpt.AnsId+"/operType:"+
                        PacketType.getString(checkinOpt.OperateType));


                //checkin1
                System.out.println("------------------Start  checkin1 ["+i);
                // A second handle is checked in on the same connection. It carries the get request
                // and is checked out before the first handle.
                TlqQCUHdl checkinHdl1 = new TlqQCUHdl();
                checkinOpt.AnsId = ""+i;
                basement.Jms_CheckIn(connGid, checkinHdl1, checkinOpt);

                checkinOpt = new TlqMsgOpt();
                checkinOpt.AnsId = ""+i;
                basement.Jms_Read(connGid, connHdl, tlqmsg, checkinOpt, 0);
                System.out.println("Recive commandAck<Ansid:"+checkinOpt.AnsId+"/operType:"+
                        PacketType.getString(checkinOpt.OperateType));



                // get message
                System.out.println("------------------Start  get ["+i);
                tlqmsg = new TlqMessage();
                checkinOpt.QueName = "lq1";
                // The get is sent as a Jms_Write on checkinHdl1 with operation type 0, consumer id
                // 1111 and GetMsgNum 2000.
                checkinOpt.OperateType = 0;
                checkinOpt.ConsumerId = "1111";
                checkinOpt.GetMsgNum = 2000;
                checkinOpt.AnsId = ""+i;
                basement.Jms_Write(connGid, checkinHdl1, tlqmsg, checkinOpt);

                checkinOpt = new TlqMsgOpt();
                tlqmsg = new TlqMessage();
                checkinOpt.AnsId = ""+i;
                basement.Jms_Read(connGid, connHdl, tlqmsg, checkinOpt, 0);
                System.out.println("Recive commandAck<Ansid:"+checkinOpt.AnsId+"/operType:"+
                        PacketType.getString(checkinOpt.OperateType));


                //send message
                System.out.println("------------------Start  put ["+i);
                long start_time = System.currentTimeMillis();
                // Each iteration writes one message on checkinHdl, reads the ack with mode 0, then
                // reads with mode 1 to take a delivered message. The timing therefore covers three
                // round trips per message.
                for(int i1=0;i1<1000;i1++)
                {
                    System.out.println("start write message "+i1);
                    tlqmsg = new TlqMessage();
                    // On the first pass checkinOpt is the object filled by the get reply; later
                    // passes reuse the one filled by the mode-1 read, so only these three fields
                    // are set fresh.
                    checkinOpt.QueName = "lq1";
                    checkinOpt.OperateType = 2;
                    checkinOpt.AnsId = ""+i;
                    String msg = "aaaaa";
                    // getBytes with no argument encodes the body in the platform default charset.
                    tlqmsg.setMsgData(msg.getBytes());
                    basement.Jms_Write(connGid, checkinHdl, tlqmsg, checkinOpt);
                    System.out.println("start read write ack "+i1);
                    checkinOpt = new TlqMsgOpt();
                    tlqmsg = new TlqMessage();
                    checkinOpt.AnsId = ""+i;
                    basement.Jms_Read(connGid, connHdl, tlqmsg, checkinOpt, 0);
                    System.out.println("start read message "+i1);
                    checkinOpt = new TlqMsgOpt();
                    tlqmsg = new TlqMessage();
                    checkinOpt.OperateType = 0;
                    checkinOpt.AnsId = ""+i;
                    basement.Jms_Read(connGid, connHdl, tlqmsg, checkinOpt, 1);
                }
                long end_time = System.currentTimeMillis();
                System.out.println("a loop time is:"+(end_time - start_time));

                //checkout1
                System.out.println("------------------Start  checkout1 ["+i);
                checkinOpt = new TlqMsgOpt();
                checkinOpt.AnsId = ""+i;
                basement.Jms_CheckOut(connGid, checkinHdl1, checkinOpt);

                checkinOpt = new TlqMsgOpt();
                checkinOpt.AnsId = ""+i;
                // tlqmsg is the object left by the last mode-1 read in the loop.
                basement.Jms_Read(connGid, connHdl, tlqmsg, checkinOpt, 0);



                System.out.println("------------------Start  getQue ["+i);
                checkinOpt = new TlqMsgOpt();
                checkinOpt.QueName = "lq1";
                checkinOpt.AnsId = ""+i;
                // Queue and topic lookups are sent on connHdl, not on a checked-in handle.
                basement.Jms_GetQue(connGid, connHdl, checkinOpt);

                checkinOpt = new TlqMsgOpt();
                checkinOpt.AnsId = ""+i;
                basement.Jms_Read(connGid, connHdl, tlqmsg, checkinOpt, 0);



                System.out.println("------------------Start  gettopic ["+i);
                checkinOpt = new TlqMsgOpt();
                checkinOpt.Topic = "topic1";
                checkinOpt.AnsId = ""+i;
                basement.Jms_GetTopic(connGid, connHdl, checkinOpt);

                checkinOpt = new TlqMsgOpt();
                checkinOpt.AnsId = ""+i;
                basement.Jms_Read(connGid, connHdl, tlqmsg, checkinOpt, 0);


                //checkout
                System.out.println("------------------Start  checkout ["+i);
                checkinOpt = new TlqMsgOpt();
                checkinOpt.AnsId = ""+i;
                basement.Jms_CheckOut(connGid, checkinHdl, checkinOpt);

                checkinOpt = new TlqMsgOpt();
                checkinOpt.AnsId = ""+i;
                basement.Jms_Read(connGid, connHdl, tlqmsg, checkinOpt, 0);


                System.out.println("------------------Start  DisConn ["+i);
                // Disconnect takes no options, and no reply is read after it.
                basement.Jms_DisConn(connGid, connHdl);
                System.out.println("------------------end  DisConn");
                connGid=null;
                connHdl=null;
                checkinHdl = null;

            }catch(Exception e)
            {
                System.out.println("++++HAVE ERROR "+e.getMessage());
                e.printStackTrace();
            }




        }
    }
}
