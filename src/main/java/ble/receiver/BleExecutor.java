/*
 * Holds one process-wide single-thread executor, so submitted tasks such as broadcast parsing run
 * one at a time in submission order.
 */
package ble.receiver;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 解析扫描广播的后台线程；设备出现的广播在这里解析，结果再回到主线程
 */
public class BleExecutor {
    public static final Executor executor = Executors.newSingleThreadExecutor();

    private BleExecutor() {
    }
}
