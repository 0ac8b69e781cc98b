/*
 * Exception listener that ignores every ClusterQueueException it gets.
 */
package com.pelbevia.tmqi.clusterclient;

final class ClusterQueueSupportClosure3 implements ClusterQueueExceptionListener {

	@Override
	public void onException(ClusterQueueException exception) {
	}
}
