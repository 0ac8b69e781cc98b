package com.pelbevia.tmqi.clusterclient;

/**
 * Told of a failure on one member of a cluster queue (a send that failed on one of its connections).
 */
public interface ClusterQueueExceptionListener {

    void onException(ClusterQueueException exception);
}
