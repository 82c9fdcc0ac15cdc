/*
 * Holds one process-wide list of scan filters, created once through a holder class, and tests scan
 * results against a filter list; matchFilter uses only the list passed in, never the stored one.
 */
package com.dravanex.qnble.scanner;

import java.util.List;

/**
 * <p>扫描设备过滤类</p>
 */
public class ScanFilterManager {

    private List<ScanFilter> mFilters;

    private ScanFilterManager() {}

    public static ScanFilterManager getInstance() {
        return ScanFilterManager.InstanceHolder.instance;
    }

    public List<ScanFilter> getFilters() {
        return mFilters;
    }

    public void setFilters(List<ScanFilter> filters) {
        mFilters = filters;
    }

    /**
     * 匹配设备
     */
    public boolean matchFilter(List<ScanFilter> filters, ScanResult scanResult) {
        //过滤
        for (ScanFilter filter : filters) {
            // One matching filter is enough; an empty list returns false and a null list throws
            // NullPointerException.
            if (filter.matches(scanResult)) {
                return true;
            }
        }
        return false;
    }

    private static class InstanceHolder {
        private static ScanFilterManager instance = new ScanFilterManager();
    }
}
