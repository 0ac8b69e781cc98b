/*
 * Records the progress of one file being sent, together with that file's message ID. The sender
 * stores snapshots in the same units as fileLength, and readers turn them into a percentage.
 * cleanStatus ends the transfer and wakes threads waiting on this object. Volatile fields let
 * readers see the latest values without locking.
 */
package com.pelbevia.jmsclient.filemessage;

import com.pelbevia.remote.protocol.command.MessageId;
import com.pelbevia.tmqi.jmsclient.FileMessageStatus;

/**
 * 保持文件在同步或者异步发送的进度,以及当前文件的id
 */
class FileMessageStatusImpl implements FileMessageStatus {

  private volatile double snapshot;

  private final double maxValue;

  private final MessageId messageId;

  private volatile boolean isFileTransporting;

  protected FileMessageStatusImpl(double fileLength, MessageId messageId) {
    maxValue = fileLength;
    this.messageId = messageId;
    isFileTransporting = true;
  }

  protected void updatePercentage(double snapshot) {
    this.snapshot = snapshot;
  }


  protected void cleanStatus() {
    isFileTransporting = false;
    synchronized (this) {
      // Wakes every thread that called wait on this instance.
      notifyAll();
    }
  }

  @Override
  public int getFileProgressPercentage() {
    // Truncates the result: a snapshot of 250 out of a length of 1000 gives 0.25, which returns
    // 25.
    double result = snapshot / maxValue;
    return (int) (result * 100);
  }

  @Override
  public MessageId getMessageId() {
    return messageId;
  }

  @Override
  public boolean isFileTransporting() {
    return isFileTransporting;
  }

}
