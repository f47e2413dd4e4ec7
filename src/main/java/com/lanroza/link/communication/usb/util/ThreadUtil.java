/*
 * Sleeps the calling thread for the given milliseconds, swallowing any interruption.
 */
package com.lanroza.link.communication.usb.util;

public class ThreadUtil {
    /**
     * 线程睡眠，忽略中断
     * @param millis 睡眠毫秒数
     */
    public static void sleep(int millis){
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignore) {
        }

    }
}
