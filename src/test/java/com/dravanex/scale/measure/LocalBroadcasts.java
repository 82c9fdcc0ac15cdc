/*
 * Records local broadcasts so the tests can read them back. listen registers a new receiver for
 * the given actions with the app's LocalBroadcastManager, and onReceive appends each intent to one
 * shared list in arrival order. of, ints and last then filter that list by action. Broadcasts
 * reach the list only when the test's main looper runs, so read it after idling. bytes turns int
 * literals into the byte frames the stub scale sends.
 */
package com.dravanex.scale.measure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Test side: records the local broadcasts with the given actions, as the facades' receivers get
 * them.
 */
public class LocalBroadcasts extends BroadcastReceiver {
    /**
     * Every intent with a registered action, in arrival order; it is public so a caller can check
     * that nothing arrived at all.
     */
    public final List<Intent> intents = new ArrayList<>();

    public static LocalBroadcasts listen(Context context, String... actions) {
        LocalBroadcasts receiver = new LocalBroadcasts();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intents.add(intent);
    }

    /**
     * Builds a new list on each call, so a caller can change the result without touching intents.
     */
    public List<Intent> of(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    /** The int extra of each broadcast with this action, in order. */
    public List<Integer> ints(String action, String extra) {
        List<Integer> list = new ArrayList<>();
        for (Intent intent : of(action)) {
            // Integer.MIN_VALUE stands for a broadcast that carries this action but lacks the
            // extra.
            list.add(intent.getIntExtra(extra, Integer.MIN_VALUE));
        }
        return list;
    }

    /** A frame as the scale sends it, one int a byte. */
    public static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so 0xd5 becomes the byte -43 and values above 255
            // wrap around.
            b[i] = (byte) values[i];
        }
        return b;
    }

    public Intent last(String action) {
        List<Intent> list = of(action);
        // Returns null, not an exception, when no broadcast with the action has arrived.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
