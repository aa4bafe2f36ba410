/*
 * Stand-in for the host platform's lock service: a named semaphore handed out by a LockFactory.
 */
package com.pb.spectrum.api.persistence.lock;

public interface SemaphoreInterface {
}
