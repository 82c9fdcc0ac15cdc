/*
 * Filters BLE scan broadcasts down to supported scales and reports them to the discovery listener.
 * It also keeps a per-scan cache of devices keyed by MAC, which is cleared whenever a scan starts,
 * stops or fails. An advertisement must carry one of two known service UUIDs. It must then pass a
 * name or model filter chosen by DeviceModelRegistry.filterMode. It is cached before config is
 * consulted, and config decides whether repeat sightings and screen-off devices are reported.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.BleConst;
import com.yolanda.health.qnblesdk.device.DeviceModelRegistry;
import com.yolanda.health.qnblesdk.listen.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *
 * DeviceDiscoveryEventReceiver
 *
 */
public class DeviceEventReceiver extends BroadcastReceiver {
    private static final String TAG = "DeviceReceiver";

    private boolean scanning;
    /**
     * Holds one entry per MAC seen in the current scan, with the newest advertisement replacing
     * the older one. It is used only to tell first sightings from repeats.
     */
    private List<QNBleDevice> devices = new ArrayList<>();

    // 设备搜索回调
    @SuppressWarnings("FieldCanBeLocal")
    private QNBleDeviceDiscoveryListener discoveryListener;

    /**
     * These names are consulted only when the filter mode is 1.
     */
    private static final List<String> allowedNames = Arrays.asList("QN-Scale", "QN-Scale1");

    /**
     * May be null; devices are then still cached, but nothing is reported.
     */
    private QNConfig config;

    public DeviceEventReceiver(@NonNull QNBleDeviceDiscoveryListener discoveryListener, QNConfig config) {
        this.discoveryListener = discoveryListener;
        this.config = config;
    }

    public void setConfig(QNConfig config) {
        this.config = config;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "action_device_appear":
                ScanResult scanBleResult = intent.getParcelableExtra("data");
                if (scanBleResult == null) {
                    QNLogUtils.logAndWrite(TAG, "mDeviceReceiver--scanResult==null");
                    return;
                }

                // The advertisement bytes are parsed for service UUIDs; a device advertising
                // neither scale service is rejected before any name or model check.
                List<ParcelUuid> parcelUuids = scanBleResult.parseFromBytes();

                if (parcelUuids == null
                        || (!parcelUuids.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES_1))
                        && !parcelUuids.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES)))) {
                    QNLogUtils.log(TAG, "不是qn设备--scanResult:" + scanBleResult);
                    return;
                }

                String localName = scanBleResult.getDevice().getName();
                boolean allowName = allowedNames.contains(localName);
                // With mode 1, a listed name is enough whatever the model. In any other mode, a
                // registered model is enough whatever the name. For example, "QN-Scale" with an
                // unregistered model passes only in mode 1.
                boolean onlyNamedScales = DeviceModelRegistry.filterMode == 1;
                boolean allow = DeviceModelRegistry.isSupportedModel(scanBleResult.getInternalModel());

                // 只接受名称在列表中的设备
                if (onlyNamedScales && !allowName) {
                    QNLogUtils.error(TAG, "能连接其他设备，且扫描的设备不是公司的设备：" + localName
                            + scanBleResult.getInternalModel() + ";" + scanBleResult.getLocalName());
                    return;
                }
                // 只接受设备信息表中的型号
                if (!onlyNamedScales && !allow) {
                    QNLogUtils.error(TAG, "不能连接其他设备，且扫描的设备不包含在设备信息表中："
                            + scanBleResult.getInternalModel() + ";" + scanBleResult.getLocalName());
                    return;
                }

                QNBleDevice bleDevice = new QNBleDevice().getBleDevice(scanBleResult);
                //缓存添加
                int deviceIndex = findDeviceIndex(bleDevice);
                saveDevice(bleDevice, deviceIndex);

                if (config == null) {
                    QNLogUtils.logAndWrite(TAG, "mDeviceReceiver--mQNConfig==null");
                    return;
                }

                // With duplicates allowed, every passing advertisement is reported, filtered only
                // by the screen-on rule.
                if (config.isAllowDuplicates()) {
                    // 允许重复上报
                    // 判断是否开屏上报
                    if (config.isOnlyScreenOn()) {
                        if (bleDevice.isScreenOn()) {
                            discoveryListener.onDeviceDiscover(bleDevice);
                        }
                    } else {
                        discoveryListener.onDeviceDiscover(bleDevice);
                    }
                } else {
                    // 不允许重复上报
                    // 判断本地是否有添加过该设备
                    if (deviceIndex == -1) {
                        // 判断是否开屏上报
                        if (config.isOnlyScreenOn()) {
                            if (bleDevice.isScreenOn()) {
                                discoveryListener.onDeviceDiscover(bleDevice);
                            }
                        } else {
                            discoveryListener.onDeviceDiscover(bleDevice);

                        }
                    }
                }
                break;
            case "action_start_scan":
                scanning = true;
                devices.clear();
                QNLogUtils.log(TAG, "开始扫描，清除设备缓存");
                break;
            case "action_stop_scan":
                scanning = false;
                devices.clear();
                QNLogUtils.log(TAG, "停止扫描，清除设备缓存");
                break;
            case "action_scan_fail":
                scanning = false;
                devices.clear();
                String data = intent.getStringExtra("data");
                int extra = intent.getIntExtra("extra_scan_fail_type",0);
                if(!TextUtils.isEmpty(data)){
                    // A failure is forwarded only when its id extra equals "qn-sdk-scan"; the fail
                    // type defaults to 0 when absent. The cache is cleared in either case.
                    if(data.equals("qn-sdk-scan")){
                        discoveryListener.onScanFail(extra);
                    }
                }
                QNLogUtils.log(TAG,"ACTION_SCAN_FAIL:"+extra+";scanId:"+data);
                break;
            default:
                break;
        }
    }

    /**
     * Linear search comparing MAC strings; returns -1 when the MAC is absent.
     */
    private int findDeviceIndex(QNBleDevice device) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getMac().equals(device.getMac())) {
                // 已添加设备
                return i;
            }
        }
        return -1;
    }

    private void saveDevice(QNBleDevice device, int index) {
        // Expects the index from findDeviceIndex: it replaces the entry in place when found, and
        // appends otherwise.
        if (index > -1) {
            devices.set(index, device);
        } else {
            devices.add(device);
        }
    }
}
