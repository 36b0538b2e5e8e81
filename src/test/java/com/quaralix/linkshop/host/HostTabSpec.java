package com.quaralix.linkshop.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host side: lets the real TabHost.TabSpec run instead of Robolectric's fake. */
@Implements(TabHost.TabSpec.class)
public class HostTabSpec {
}
