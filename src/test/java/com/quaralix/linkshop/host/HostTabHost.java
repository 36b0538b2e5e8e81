package com.quaralix.linkshop.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host side: replaces Robolectric's fake TabHost shadow with a plain one, so the real TabHost
 * (indicators, tab content) runs.
 */
@Implements(TabHost.class)
public class HostTabHost extends ShadowViewGroup {
}
