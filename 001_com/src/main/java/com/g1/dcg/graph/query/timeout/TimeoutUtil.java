package com.g1.dcg.graph.query.timeout;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.OutputPort;

import java.util.Iterator;

/**
 * Provides methods to enhance lazy {@link Iterable}s with {@link TimeoutGuard}
 * functionality by resetting the timeout at the first opportunity.
 */
public class TimeoutUtil {

	/**
	 * Returns an {@link Iterator} resetting the current thread's {@link TimeoutGuard}
	 * on each call to hasNext and next.
	 *
	 * @param iterable to enhance
	 * @return enhanced {@link Iterator}
	 */
	public static Iterator<?> getTimeoutResettingIterator(Iterable<?> iterable) {
		// Captured now, on the calling thread; later calls from other threads still restart this
		// guard.
		TimeoutGuard timeoutGuard = TimeoutGuardFactory.getTimeoutGuard();
		// The iterable is iterated once, here, not on each call.
		final Iterator<?> iterator = iterable.iterator();
		return new Iterator<Object>() {
			@Override
			public boolean hasNext() {
				// Restarting before each step makes the limit apply to the gap between consumer
				// calls, not to the whole iteration.
				timeoutGuard.restart();
				return iterator.hasNext();
			}

			@Override
			public Object next() {
				// A consumer that calls next without hasNext still restarts the guard.
				timeoutGuard.restart();
				return iterator.next();
			}
		};
	}

	/**
	 * Returns an {@link OutputPort} resetting the current thread's {@link TimeoutGuard}
	 * after each invocation of {@link OutputPort#write(DataMap)}.
	 *
	 * @param outputPort to enhance
	 * @return enhanced {@link OutputPort}
	 */
	public static OutputPort getTimeoutResettingOutputPort(OutputPort outputPort) {
		TimeoutGuard timeoutGuard = TimeoutGuardFactory.getTimeoutGuard();
		// Only write is supported; other callers get an exception.
		return new OutputPort() {
			@Override
			public void write(DataMap dataMap) {
				// Restart comes after the write, so the time spent writing counts toward the
				// previous window.
				outputPort.write(dataMap);
				timeoutGuard.restart();
			}

			@Override
			public boolean isConnected() {
				// Connection status is not forwarded to the wrapped port.
				throw new UnsupportedOperationException();
			}
		};
	}

}
