package com.g1.dcg.graph.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to create a 'semaphore file' in a directory.  A 'semaphore file' is like a lock,
 * triggered by the presence of a file.  For example, if you do:
 * 
 * SemaphoreFile f = new SemaphoreFile(new File("."), "MYFILE");
 * 
 * and acquire it, a file called './MYFILE' is created.  As long as this file exists it acts to indicate that
 * something is to be done, like /etc/nologin in linux.  Use acquire and release to mark your intentions.
 * 
 */
public class SemaphoreFile {
	
	private static final Log DEFAULT_LOG = LogFactory.getLog(SemaphoreFile.class);
	
	private final File file;

	private final Log log;
	
	/**
	 * Warnings go to the logger for this class.
	 */
	public SemaphoreFile(final File path, final String fileName) {
		this(path, fileName, DEFAULT_LOG);
	}
	
	/**
	 * Create the SemaphoreFile using an existing path and a given name (in that path)
	 * @param path the directory holding the file
	 * @param fileName the name of the file
	 * @param log the log receiving warnings
	 */
	public SemaphoreFile(final File path, final String fileName, final Log log) {
		super();
		this.file = new File(path,fileName);
		this.log = log;
	}
	
	/**
	 * Checks to see if the file exists.
	 * @return true if the file exists
	 */
	public boolean exists() {
		return this.file.exists();
	}
	
	/**
	 * Release the lock/file like mechanism (delete the file and logs warn if it can't get deleted)
	 */
	public void releaseQuietly() {
		// The existence check and the delete are separate steps, so another process may remove the
		// file in between. A failed delete is retried at JVM exit through deleteOnExit.
		if (this.file.exists()) {
			if (!this.file.delete()) {
				this.file.deleteOnExit();
				log.warn("Unable to remove existing semaphore file: "+this.file.getAbsolutePath());
			}
		}
	}

	/**
	 * Release the lock/file like mechanism (delete the file and blow up if the file does not exist)
	 */
	public void release() {
		// Unlike releaseQuietly, a missing file is an error here, but a failed delete is still
		// only logged.
		if (this.file.exists()) {
			if (!this.file.delete()) {
				this.file.deleteOnExit();
				log.warn("Unable to remove existing semaphore file: "+this.file.getAbsolutePath());
			}
		} else {
			throw new IllegalStateException("Semaphore file does not exist, cannot delete: "+this.file.getAbsolutePath());
		}
	}

	/**
	 * Acquire the lock/file like mechanism (create the file). No failures are thrown if anything goes wrong,
	 * they are only logged.
	 */
	public void acquireQuietly() {
		if (!this.file.exists()) {
			try {
				// createNewFile returns false when the file appeared after the exists check, so a
				// lost race is only logged and the caller cannot tell it does not own the file.
				if (!this.file.createNewFile()) {
					log.warn("Unable to create semaphore file, cannot acquire: "+this.file.getAbsolutePath());
				}
			} catch (IOException ex) {
				log.warn("Error creating semaphore file, cannot acquire: "+this.file.getAbsolutePath(),ex);
			}
		}
	}
	
	/**
	 * Acquire the lock/file like mechanism (create the file).  Creates the file and throws an exception if it's there.
	 */
	public void acquire() {
		// Throws if the file exists before the call, if creation loses a race, or if creation
		// fails with an I/O error.
		if (!this.file.exists()) {
			try {
				if (!this.file.createNewFile()) {
					throw new RuntimeException("Unable to create semaphore file, cannot acquire: "+this.file.getAbsolutePath());
				}
			} catch (IOException ex) {
				throw new IllegalStateException("Error creating semaphore file, cannot acquire: "+this.file.getAbsolutePath(),ex);
			}
		} else {
			throw new IllegalStateException("Semaphore file already exists, cannot acquire: "+this.file.getAbsolutePath());
		}
	}

	/**
	 * Tries to acquire and returns true if able.  False simply means it couldn't create the file.  If false is returned,
	 * the caller does NOT own the semaphore (that is, it did not place it).
	 * @return true if the file was created by this call
	 */
	public boolean tryAcquire() {
		// createNewFile is atomic, so only one caller can get true for an absent file; an I/O
		// error counts as not acquired.
		if (!this.file.exists()) {
			try {
				if (this.file.createNewFile()) {
					return true;
				}
			} catch (IOException ex) {
				// don't handle it as we are returning a boolean that says you couldn't acquire.
			}
		} 
		return false;
	}
	
	@Override
	public String toString() {
		return this.file.getAbsolutePath();
	}
}
