/*
 * Groups the app's int codes, each with a distinct value between 1 and 33, so classes that
 * implement or reference this interface share one set.
 */
package com.quaralix.linkshop.activities.common;

public interface ActivityRequestCodes {
	
	int PHONE_ALBUM=1;
	int TAKE_PIC_REQUEST_CODE=2;
	int USER_CUT_PIC=3;
	int NEWS_DETAIL_LOGIN=13;
	int THREAD_LIST_LOGIN=14;
	int THREAD_DETAIL_PUBLISH_COMMENT=15;
	int SHUO_PUBLISH=16;
	int SHUO_LOGIN=17;
	int SHUO_LIST_2_DETAIL=18;
	int NEWS_DETAIL_PUBLISH_COMMENT=20;
	int SHUO_REPLY=21;
	int THREAD_LIST_PUBLISH=22;
	int USER_CENTER_TO_REGISTER=31;
	int LOGIN_TO_REGISTER=32;
	int THREAD_DETAIL_LOGIN=33;
}
