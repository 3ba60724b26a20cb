/* Stand-in for Bytedance/Volcengine AppLog (com.bytedance.applog, not served on Maven Central): receives AppLog's log lines. */
package com.bytedance.applog;

public interface ILogger {
    void log(String msg, Throwable throwable);
}
