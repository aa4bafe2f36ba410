package com.g1.dcg.graph.query.timeout;

/**
 * See {@link TimeoutGuard} for interface specification.
 * This class provides a specific implementation.
 */
class TimeoutGuardImpl implements TimeoutGuard {

	/**
	 * Null means no timeout started; check then always passes.
	 */
	private Long endTime = null;
	private Long validForInMilliSeconds = null;

	@Override
	public void startTimeout(long validForInMilliSeconds) {
		// Example: at clock 10,000 with 5,000 ms the end time is 15,000.
		this.endTime = System.currentTimeMillis() + validForInMilliSeconds;
		this.validForInMilliSeconds = validForInMilliSeconds;
	}

	@Override
	public void check() {
		// Strictly greater, so reaching the end time exactly still passes.
		if (endTime != null && System.currentTimeMillis() > endTime) {
			// Integer division truncates, so 1,999 ms over reports 1 second and under 1,000 ms
			// reports 0.
			long overtime = (System.currentTimeMillis() - endTime) / 1000;
			throw new TimeoutGuardException("Timed out. " + validForInMilliSeconds / 1000 + " seconds elapsed. Overtime " + overtime + " seconds.", overtime);
		}
	}

	@Override
	public void restart() {
		// nothing to restart if no timeout has been started yet
		if (this.validForInMilliSeconds != null) {
			// Reuses the last duration measured from now, so the deadline becomes idle time since
			// the last restart rather than total time.
			startTimeout(this.validForInMilliSeconds);
		}
	}

}
