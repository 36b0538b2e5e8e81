/*
 * Callback through which an implementer receives an android.os Message.
 */
package com.quaralix.linkshop.activities.common;

import android.os.Message;

public interface MessageListener {

	void getHandlerMsg(Message msg);

}
