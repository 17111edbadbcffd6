// Stand-in for the platform's analytics SDK (not served by any registry): decides which HTTP events are kept (null drops one).
package com.xiaomi.mistatistic.sdk.controller;

import com.xiaomi.mistatistic.sdk.data.HttpEvent;

public interface HttpEventFilter {
    HttpEvent onEvent(HttpEvent event);
}
