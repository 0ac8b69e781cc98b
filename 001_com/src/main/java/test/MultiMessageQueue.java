package test;

/**
 * The name of the log of the multi-queue samples (MultiMessageMultiQueue, MultiQueueMessage, MultiQueueMessageRollBack).
 */
public class MultiMessageQueue {
}
