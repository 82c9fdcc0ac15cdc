// The README's example: a short class that plays the app. It is not part of the SDK; it stands in
// for the app code that uses the facade (com.qn.device.out.QNBleApi), with a stand-in scale
// (com.dravanex.stub.StubScale) in place of the real one. The app must have passed initSdk (its
// licence check) first; ExampleAppTest puts the facade in that state.
package example;

import android.content.Context;

import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.stub.StubScale;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.out.QNBleApi;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNScaleData;
import com.qn.device.out.QNScaleItemData;
import com.qn.device.out.QNScaleStoreData;
import com.qn.device.out.QNUser;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ExampleApp {

    /** Connects a stand-in body scale, lets it measure 68.2 kg, prints and returns what the app heard. */
    public static List<String> run(Context context) {
        List<String> out = new ArrayList<>();
        QNBleApi api = QNBleApi.getInstance(context);

        api.setBleConnectionChangeListener(new QNBleConnectionChangeListener() {
            @Override public void onConnecting(QNBleDevice d) { print(out, "connecting to " + d.getMac()); }
            @Override public void onConnected(QNBleDevice d) { print(out, "connected"); }
            @Override public void onServiceSearchComplete(QNBleDevice d) { }
            @Override public void onDisconnecting(QNBleDevice d) { }
            @Override public void onDisconnected(QNBleDevice d) { print(out, "disconnected"); }
            @Override public void onConnectError(QNBleDevice d, int code) { print(out, "connect error " + code); }
            @Override public void onStartInteracting(QNBleDevice d) { }
        });
        api.setDataListener(new QNScaleDataListener() {
            @Override public void onGetUnsteadyWeight(QNBleDevice d, double kg) { print(out, "weighing: " + kg + " kg"); }
            @Override public void onGetScaleData(QNBleDevice d, QNScaleData data) {
                for (QNScaleItemData item : data.getAllItem()) {
                    print(out, item.getName() + ": " + item.getValue());
                }
            }
            @Override public void onGetStoredScale(QNBleDevice d, List<QNScaleStoreData> list) { }
            @Override public void onGetElectric(QNBleDevice d, int percent) { }
            @Override public void onScaleStateChange(QNBleDevice d, int state) { }
            @Override public void onScaleEventChange(QNBleDevice d, int event) { }
            @Override public void readSnComplete(QNBleDevice d, String sn) { }
        });

        // the scale, and the advertisement the app's scan would hand to buildDevice
        StubScale scale = new StubScale("C4:AA:00:00:E1:01", "QN-Scale");
        scale.addService(BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ, BleConst.UUID_IBT_WRITE);
        byte[] advertisement = {0x02, 0x01, 0x06, 0x09, 0x09, 'Q', 'N', '-', 'S', 'c', 'a', 'l', 'e',
                0x03, 0x03, (byte) 0xe0, (byte) 0xff, 0x06, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x00, 0x01, 0x00};
        QNBleDevice device = api.buildDevice(scale.getDevice(), -55, advertisement, (code, msg) -> print(out, "buildDevice: " + msg));
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -32);
        QNUser user = api.buildUser("alice", 168, "female", birthday.getTime(), (code, msg) -> { });
        api.connectDevice(device, user, (code, msg) -> print(out, "connectDevice: " + msg));
        idle(10);

        // the scale measures: its information frame, a live weight, the final weight with resistances
        scale.sendNotification(BleConst.UUID_IBT_READ, CmdBuilder.buildCmd(0x12, 0x01, 0, 0, 0, 0, 0, 0, 0x05, 0x00, 0x02, 0, 0));
        scale.sendNotification(BleConst.UUID_IBT_READ, CmdBuilder.buildCmd(0x10, 0x01, 682 >> 8, 682 & 0xFF, 0, 0, 0, 0, 0));
        scale.sendNotification(BleConst.UUID_IBT_READ, CmdBuilder.buildCmd(0x10, 0x01, 682 >> 8, 682 & 0xFF, 1, 0x01, 0xF4, 0x02, 0x08));
        idle(1000);

        api.disconnectDevice(device, (code, msg) -> print(out, "disconnectDevice: " + msg));
        idle(300);
        return out;
    }

    private static void print(List<String> out, String line) {
        System.out.println(line);
        out.add(line);
    }

    /** The app's main thread runs for a while (the test's looper stands in for it). */
    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
