// Stand-in for the platform's analytics SDK (not served by any registry): one recorded HTTP request.
package com.xiaomi.mistatistic.sdk.data;

public class HttpEvent {
}
