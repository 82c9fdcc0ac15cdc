/*
 * Parcelable holder of the three mode values of one measurement. Each mode crosses the parcel as
 * its constant name, or as a null string when absent, and is restored with valueOf. The three
 * reads must therefore stay in the order of the three writes.
 */
package com.dravanex.heightscale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.heightscale.constant.StorageMeaMode;
import com.dravanex.heightscale.constant.UserMode;
import com.dravanex.heightscale.constant.WorkMode;

/**
 * 身高一体机测量时的模式状态：实时数据带用户模式和工作模式，存储数据带存储测量模式，
 * 没有上报的项为 null
 */
public class HeightModeStatus implements Parcelable {

    private UserMode userMode;
    private WorkMode workMode;
    private StorageMeaMode storageMeaMode;

    public HeightModeStatus(UserMode userMode, WorkMode workMode, StorageMeaMode storageMeaMode) {
        this.userMode = userMode;
        this.workMode = workMode;
        this.storageMeaMode = storageMeaMode;
    }

    protected HeightModeStatus(Parcel in) {
        String user = in.readString();
        String work = in.readString();
        String storage = in.readString();
        // valueOf throws IllegalArgumentException for a name that no constant has, so renaming a
        // constant breaks reading a parcel written with the old name.
        userMode = user == null ? null : UserMode.valueOf(user);
        workMode = work == null ? null : WorkMode.valueOf(work);
        storageMeaMode = storage == null ? null : StorageMeaMode.valueOf(storage);
    }

    public static final Creator<HeightModeStatus> CREATOR = new Creator<HeightModeStatus>() {
        @Override
        public HeightModeStatus createFromParcel(Parcel in) {
            return new HeightModeStatus(in);
        }

        @Override
        public HeightModeStatus[] newArray(int size) {
            return new HeightModeStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userMode == null ? null : userMode.name());
        dest.writeString(workMode == null ? null : workMode.name());
        dest.writeString(storageMeaMode == null ? null : storageMeaMode.name());
    }

    @Override
    public String toString() {
        // Absent modes print as the word null inside quotes; a status with only FAMILY and FAT set
        // prints "workMode":"null" between them.
        return "{\"userMode\":\"" + userMode + "\", \"workMode\":\"" + workMode
                + "\", \"storageMeaMode\":\"" + storageMeaMode + "\"}";
    }
}
