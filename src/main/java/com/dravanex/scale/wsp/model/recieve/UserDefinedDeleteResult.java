/*
 * Parcelable holder with one flag that says whether a custom user delete succeeded;
 * WspMeasurePresenter sends it in its own broadcast.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

public class UserDefinedDeleteResult implements Parcelable {
    private boolean deleteSuccess;

    public boolean isDeleteSuccess() {
        return deleteSuccess;
    }

    public void setDeleteSuccess(boolean deleteSuccess) {
        this.deleteSuccess = deleteSuccess;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag is written as a single byte, 1 for true and 0 for false.
        dest.writeByte(this.deleteSuccess ? (byte) 1 : (byte) 0);
    }

    public UserDefinedDeleteResult() {
    }

    protected UserDefinedDeleteResult(Parcel in) {
        // Any nonzero byte reads back as true, so 1 restores true and 0 restores false.
        this.deleteSuccess = in.readByte() != 0;
    }

    public static final Parcelable.Creator<UserDefinedDeleteResult> CREATOR = new Parcelable.Creator<UserDefinedDeleteResult>() {
        @Override
        public UserDefinedDeleteResult createFromParcel(Parcel source) {
            return new UserDefinedDeleteResult(source);
        }

        @Override
        public UserDefinedDeleteResult[] newArray(int size) {
            return new UserDefinedDeleteResult[size];
        }
    };
}
