package test;

/**
 * The name of the log of the transacted multi-queue sample (MultiMessageMultiQueueTx).
 */
public class MultiMessageQueueTx {
}
