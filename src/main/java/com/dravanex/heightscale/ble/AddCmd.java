/*
 * Single-method sink that appends one encoded command to the outgoing queue.
 */
package com.dravanex.heightscale.ble;

/**
 * The command queue of the height scale's GATT manager: the service manager hands each command the
 * decoder builds in here, and the GATT manager writes them out one after another.
 */
public interface AddCmd {

    void addCmd(byte[] cmd);
}
