package com.qn.device.out;

/**
 * 蓝牙厨房秤的配置，由 QNBleApi.setBleKitchenDeviceConfig 保存在 KitchenConfigManager
 */
public class QNBleKitchenConfig {
}
