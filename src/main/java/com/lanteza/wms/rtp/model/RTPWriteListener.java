/*
 * Tracks how much of each queued response has been written. onQueue closes the pending tracker
 * with its byte size and appends it to a FIFO queue. onWrite spreads the written bytes over the
 * queue, head first, and removes each tracker once it is fully sent.
 */
package com.lanteza.wms.rtp.model;

import java.util.LinkedList;

public class RTPWriteListener
{
	private RTPResponseTracker pendingTracker = new RTPResponseTracker();
	private RTPResponseTracker lastTracker = null;
	private LinkedList<RTPResponseTracker> queue = new LinkedList<RTPResponseTracker>();

	public RTPResponseTracker getPendingTracker()
	{
		return pendingTracker;
	}

	public RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public void onQueue(long size)
	{
		pendingTracker.size = size;
		queue.add(pendingTracker);
		// A fresh pending tracker takes over, so info put after this call belongs to the next
		// response.
		pendingTracker = new RTPResponseTracker();
	}

	public void onWrite(long len)
	{
		// With trackers of 100 and 50 bytes, onWrite(120) completes and drops the first, leaves
		// the second at 20 of 50, and makes it the last tracker. Bytes beyond the queued total are
		// discarded. A zero-size tracker at the head is dropped with a take of 0.
		while(len > 0 && !queue.isEmpty())
		{
			RTPResponseTracker tracker = queue.peek();
			long take = Math.min(len, tracker.size - tracker.sent);
			tracker.sent += take;
			len -= take;
			lastTracker = tracker;
			if(tracker.sent >= tracker.size)
				queue.poll();
		}
	}
}
