/*
 * Dispatches local scan broadcasts for ScaleFoodBroadcastServiceManager by reading and writing its
 * package-visible fields directly. Advertisements named "KitchenScale" become the current device;
 * each one gets a decoder chosen by scale category, and its scan record bytes are decoded, with
 * decoder callbacks going back to the manager. Every other advertisement is passed on through
 * onScanScale. A start broadcast carrying the manager's scan id reports STATE_START_MEASURE.
 */
package com.dravanex.scale.measure.broadcast;

import static com.dravanex.scale.constant.DecoderConst.STATE_START_MEASURE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.broadcast.BroadcastFoodietDecoderImpl;
import com.dravanex.scale.decoder.broadcast.BroadcastFoodietDoubleDecoderImpl;
import com.dravanex.scale.utils.ScaleBleUtils;

class ScaleFoodScanReceiver extends BroadcastReceiver {

    final ScaleFoodBroadcastServiceManager service;

    ScaleFoodScanReceiver(ScaleFoodBroadcastServiceManager service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;
        if (TextUtils.isEmpty(action = intent.getAction())) {
            return;
        }
        switch (action) {
            case "action_device_appear":
                ScanResult appearResult;
                if ((appearResult = intent.getParcelableExtra("extra_device_appear")) == null) {
                    return;
                }
                // Captured before the overwrite below, so the state check can tell a newly seen
                // scale from a repeat packet of the same one.
                String previousDevice = service.currentDevice;
                if ("KitchenScale".equals(appearResult.getLocalName())) {
                    // currentDevice is updated even when no presenter exists, so startFoodScan can
                    // seed its next presenter with this MAC.
                    service.currentDevice = appearResult.getMac();
                } else {
                    //非目标广播包数据继续抛出
                    service.onScanScale(appearResult);
                    return;
                }
                if (TextUtils.isEmpty(service.currentDevice)) {
                    return;
                }
                // Without a presenter, the packet is not decoded and no state is reported.
                if (service.mPresenter == null) {
                    return;
                }

                service.mPresenter.setDeviceAddress(service.currentDevice);
                service.bleScale.setMac(service.currentDevice);
                // Model id and category are read from this advertisement, so the decoder choice
                // below follows the latest packet.
                service.bleScale.setModelId(ScaleBleUtils.decodeInternalModel(appearResult));
                service.bleScale.setScaleCategory(ScaleBleUtils.checkScaleType(appearResult));
                // The double-scale category gets the decoder that also takes useDoubleFunction,
                // with the manager passed twice as callback; every other category gets the
                // single-scale decoder.
                if (service.bleScale.getScaleCategory() == ScaleType.SCALE_BROADCAST_DOUBLE_FOODIET
                ) {
                    service.mDecoder = new BroadcastFoodietDoubleDecoderImpl(service.mContext, service.bleScale, service.bleUser,
                            service.useDoubleFunction, service, service);
                } else {
                    // A fresh decoder replaces mDecoder for every matching advertisement.
                    service.mDecoder = new BroadcastFoodietDecoderImpl(service.mContext, service.bleScale, service.bleUser, service);
                }

                if (TextUtils.isEmpty(service.currentDevice)) {
                    return;
                }

                // Always true here since currentDevice was just set from this result; state 5 is
                // sent only when the target device changes.
                if (appearResult.getMac().equals(service.currentDevice)) {
                    // 5: ready to measure weight
                    if (!appearResult.getMac().equals(previousDevice)) {
                        service.onMeasureStateChange(STATE_START_MEASURE);
                    }

                    byte[] broadcastData;
                    // Decoding needs a non-empty scan record; without one, the new decoder and any
                    // state notification still stand.
                    if ((broadcastData = appearResult.getScanRecord().getBytes()) != null && broadcastData.length > 0) {
                        service.mDecoder.decodeData(broadcastData, appearResult);
                    }
                }
                break;
            case "action_scan_fail":
                if (intent.getIntExtra("extra_scan_fail_type", 0) == 0) {
                    return;
                }
                break;
            case "action_start_scan":
                String scanId;
                // Only a scan started with the manager's own id triggers STATE_START_MEASURE;
                // start broadcasts for other scans are ignored.
                if ((scanId = intent.getStringExtra("extra_scan_id")) != null && scanId.equals("FOODFIT_BROADCAST_SCAN_ID")) {
                    service.onMeasureStateChange(STATE_START_MEASURE);
                } else {
                    return;
                }
                break;
            case "action_stop_scan":
                String stopId;
                // Nothing further happens for a stop broadcast, whether or not the id matches.
                if ((stopId = intent.getStringExtra("extra_scan_id")) != null && stopId.equals("FOODFIT_BROADCAST_SCAN_ID")) {
                    break;
                }
                return;
            default:
                break;
        }
    }
}
