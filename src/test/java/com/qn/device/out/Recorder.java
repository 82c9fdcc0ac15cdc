/*
 * Test listener that logs every connection and data callback, in call order, as a short string in
 * events. It also keeps the delivered objects in data and stored so tests can check their values.
 * Tests extend it to add the listener interfaces of particular scale kinds.
 */
package com.qn.device.out;

import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNScaleDataListener;

import java.util.ArrayList;
import java.util.List;

/** What the app's connection and data listeners were told, in order. */
class Recorder implements QNBleConnectionChangeListener, QNScaleDataListener {
    final List<String> events = new ArrayList<>();
    final List<QNScaleData> data = new ArrayList<>();
    /**
     * Holds the entries of all onGetStoredScale calls, appended in arrival order into one list.
     */
    final List<QNScaleStoreData> stored = new ArrayList<>();

    @Override public void onConnecting(QNBleDevice d) { events.add("connecting"); }
    @Override public void onConnected(QNBleDevice d) { events.add("connected"); }
    @Override public void onServiceSearchComplete(QNBleDevice d) { events.add("services"); }
    @Override public void onDisconnecting(QNBleDevice d) { events.add("disconnecting"); }
    @Override public void onDisconnected(QNBleDevice d) { events.add("disconnected"); }
    @Override public void onConnectError(QNBleDevice d, int code) { events.add("error " + code); }
    @Override public void onStartInteracting(QNBleDevice d) { events.add("interacting"); }
    @Override public void onGetUnsteadyWeight(QNBleDevice d, double weightKg) { events.add("weight " + weightKg); }
    /**
     * Both logs the weight and keeps the object, so tests can count results and read items from
     * them.
     */
    @Override public void onGetScaleData(QNBleDevice d, QNScaleData scaleData) { events.add("data " + scaleData.getWeight()); data.add(scaleData); }
    @Override public void onGetStoredScale(QNBleDevice d, List<QNScaleStoreData> list) { events.add("stored " + list.size()); stored.addAll(list); }
    @Override public void onGetElectric(QNBleDevice d, int electricity) { events.add("battery " + electricity); }
    @Override public void onScaleStateChange(QNBleDevice d, int state) { events.add("state " + state); }
    @Override public void onScaleEventChange(QNBleDevice d, int event) { events.add("event " + event); }
    @Override public void readSnComplete(QNBleDevice d, String sn) { events.add("sn " + sn); }
}
