/*
 * Lazily created process-wide singleton that holds an optional ResistanceAdjustAdapter.
 * ScaleBleService reads it for every measurement and skips the adjustment when it returns null.
 */
package com.dravanex.scale.adapter;

/**
 * 持有阻抗调整器
 * <p>
 * {@link ResistanceAdjustAdapter}
 */
@SuppressWarnings("unused")
public class ResistanceAdjustManager {
    private ResistanceAdjustAdapter adjustAdapter;

    private ResistanceAdjustManager() {
    }

    @SuppressWarnings("WeakerAccess")
    public static ResistanceAdjustManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The holder class defers building the instance until getInstance first touches it, and JVM
     * class initialization makes that happen once.
     */
    private static class InstanceHolder {
        private static ResistanceAdjustManager instance = new ResistanceAdjustManager();
    }

    @SuppressWarnings("WeakerAccess")
    public ResistanceAdjustAdapter getAdjustAdapter() {
        return adjustAdapter;
    }
}
