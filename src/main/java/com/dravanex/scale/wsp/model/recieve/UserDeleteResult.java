/*
 * Holds a user-delete outcome as an integer result code together with the user index it concerns,
 * passed between Android components as a Parcelable through CREATOR and the protected Parcel
 * constructor.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

public class UserDeleteResult implements Parcelable {
    /**
     * Kept as an int code; this class gives no meaning to its values.
     */
    private int deleteResult;
    private int userIndex;

    public int getDeleteResult() {
        return deleteResult;
    }

    public void setDeleteResult(int deleteResult) {
        this.deleteResult = deleteResult;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public UserDeleteResult() {
    }

    public static final Creator<UserDeleteResult> CREATOR = new Creator<UserDeleteResult>() {
        @Override
        public UserDeleteResult createFromParcel(Parcel source) {
            return new UserDeleteResult(source);
        }

        @Override
        public UserDeleteResult[] newArray(int size) {
            return new UserDeleteResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Result first, then index; the Parcel constructor reads the two ints in this same order,
        // so changing the order on either side swaps the fields.
        dest.writeInt(this.deleteResult);
        dest.writeInt(this.userIndex);
    }

    protected UserDeleteResult(Parcel in) {
        this.deleteResult = in.readInt();
        this.userIndex = in.readInt();
    }
}
