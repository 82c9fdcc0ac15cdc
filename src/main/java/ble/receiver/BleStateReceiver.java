/*
 * Maps Bluetooth adapter on and off broadcasts to listener power-state callbacks. When the adapter
 * turns off, it also stops every scale, tape and height-scale manager or service it references.
 */
package ble.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.tape.ble.TapeBleService;
import com.qn.device.constant.QNBLEState;
import com.qn.device.listener.QNBleStateListener;

public class BleStateReceiver extends BroadcastReceiver {

    private QNBleStateListener stateListener;


    public void setStateListener(QNBleStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing extra gives -1, which matches neither case. Intermediate adapter states such
        // as turning on or turning off are also ignored.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                if (stateListener != null){
                    // The listener hears PoweredOff before any of the services below are stopped.
                    stateListener.onBleSystemState(QNBLEState.PoweredOff);
                }
                QNLogUtils.logAndWrite("蓝牙开关关闭，断开所有连接");
                ScaleFoodietManager.getInstance(context).stopConnect();
                TapeBleService.stop(context);
                ScaleBroadcastService.stop(context);
                ScaleVAManagerService.getInstance(context).stopConnect();
                ScaleWspBleService.stop(context);
                ScaleNewWspService.stop(context);
                HeightScaleBleService.stop(context);
                ScaleBleService.stop(context);
                ScaleBroadcastService.stop(context);
                ScaleFoodietManager.getInstance(context).stopConnect();
                break;
            case BluetoothAdapter.STATE_ON:
                if (stateListener != null){
                    // Power-on only notifies the listener; nothing stopped on power-off is
                    // restarted here.
                    stateListener.onBleSystemState(QNBLEState.PoweredOn);
                }
                break;

        }
    }
}
