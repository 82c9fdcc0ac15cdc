/*
 * Forwards system Bluetooth adapter on/off broadcasts to a QNBleStateListener as PoweredOff or
 * PoweredOn.
 */
package app.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qn.device.constant.QNBLEState;
import com.qn.device.listener.QNBleStateListener;

/**
 * 系统蓝牙状态监听
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    private QNBleStateListener mListener;

    public void setListener(QNBleStateListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the extra is missing, the -1 default falls to the ignored branch. Intermediate
        // adapter states such as turning on or turning off are also dropped, so only the settled
        // off and on states reach the listener.
        int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        switch (blueState) {
            case BluetoothAdapter.STATE_OFF:
                // When no listener is set, events are discarded rather than queued for later.
                if (mListener != null) {
                    mListener.onBleSystemState(QNBLEState.PoweredOff);
                }
                break;
            case BluetoothAdapter.STATE_ON:
                if (mListener != null) {
                    mListener.onBleSystemState(QNBLEState.PoweredOn);
                }
                break;
            default:
        }
    }
}
