/*
 * Upload listener; Request.execute can call onException even after onFinish, when reading the
 * reply fails.
 */
package com.quaralix.linkshop.common;

/**
 * Reports the progress of an upload: first onSetMaxSize with the total bytes, then onProgress
 * with the bytes sent so far, and at the end onFinish, or onException when it fails.
 */
public interface ProgressCallback {

	void onSetMaxSize(int maxSize);

	void onProgress(int sizeSoFar);

	void onFinish();

	void onException(Exception e);
}
