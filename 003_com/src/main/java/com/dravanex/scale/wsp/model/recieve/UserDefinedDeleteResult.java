/*
 * Carries a single success flag for a user-defined delete so it can travel between Android
 * components as a Parcelable; CREATOR rebuilds it through the protected Parcel constructor, which
 * reads back what writeToParcel wrote.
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

    public static final Creator<UserDefinedDeleteResult> CREATOR = new Creator<UserDefinedDeleteResult>() {
        @Override
        public UserDefinedDeleteResult createFromParcel(Parcel source) {
            return new UserDefinedDeleteResult(source);
        }

        @Override
        public UserDefinedDeleteResult[] newArray(int size) {
            return new UserDefinedDeleteResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean goes over the parcel as one byte, 1 or 0, and the Parcel constructor treats
        // any nonzero byte as true.
        dest.writeByte(this.deleteSuccess ? (byte) 1 : (byte) 0);
    }

    public UserDefinedDeleteResult() {
    }

    protected UserDefinedDeleteResult(Parcel in) {
        this.deleteSuccess = in.readByte() != 0;
    }
}
