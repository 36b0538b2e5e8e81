/*
 * Callback that hands a remote Response to implementers via onPostExecute.
 */
package com.quaralix.linkshop.activities.common;

import com.quaralix.linkshop.remote.Response;

public interface ThreadListener {

	void onPostExecute(Response response);

}
