/*
 * A process-wide singleton that holds the pending delete list until it is replaced.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.List;

/**
 * The scale users (by index) to delete on the next Wi-Fi or user scale connection; null or
 * empty when there are none.
 */
public class WspUserDeleteConfig {

    private static class SingletonHolder {
        private static WspUserDeleteConfig instance = new WspUserDeleteConfig();
    }

    private WspUserDeleteConfig() {
    }

    public static WspUserDeleteConfig getInstance() {
        return WspUserDeleteConfig.SingletonHolder.instance;
    }

    /**
     * The caller's own list object is stored, not copied, so later changes to it show here;
     * setting it to null clears it.
     */
    private List<VisitUser> deleteUser;

    public List<VisitUser> getDeleteUser() {
        return deleteUser;
    }

    public void setDeleteUser(List<VisitUser> deleteUser) {
        this.deleteUser = deleteUser;
    }
}
