/*
 * Holder-class singleton that keeps one shared list of ScanFilter objects, which stays null until
 * setFilters is called.
 */
package com.dravanex.qnble.scanner;

import java.util.List;

/**
 * 过滤设备
 */
public class ScanFilterManager {
    //内部类方式 单例
    private static class SingletonHolder {
        private static ScanFilterManager instance = new ScanFilterManager();
    }


    private List<ScanFilter> mFilters;


    private ScanFilterManager(){

    }

    public static ScanFilterManager getInstance() {
        return ScanFilterManager.SingletonHolder.instance;
    }


    public List<ScanFilter> getFilters() {
        return mFilters;
    }

    public void setFilters(List<ScanFilter> mFilters) {
        this.mFilters = mFilters;
    }


    //符合过滤条件，返回true
    public boolean matchFilter(List<ScanFilter> filters, ScanResult result) {
        // Works on the list passed in, not the stored one. The first matching filter gives true,
        // an empty list gives false, and a null list throws NullPointerException.
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }
}
