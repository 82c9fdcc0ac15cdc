/*
 * Holds an algorithm number and a sport level and carries them across Android Parcels as two ints
 * in that order, which writeToParcel and the Parcel constructor must share.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

public class SetUserAlgorithm implements Parcelable {
  /**
   * This is the same pair that WspSendManager.setUserAlgorithm sends as two bytes, algorithm
   * first, and each keeps only its low 8 bits there.
   */
  private int algorithm;//设置算法编号
  private int sportLevel;//设置运动等级

  public int getAlgorithm() {
    return algorithm;
  }

  public void setAlgorithm(int algorithm) {
    this.algorithm = algorithm;
  }

  public int getSportLevel() {
    return sportLevel;
  }

  public void setSportLevel(int sportLevel) {
    this.sportLevel = sportLevel;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.algorithm);
    dest.writeInt(this.sportLevel);
  }

  public SetUserAlgorithm() {
  }

  /**
   * Reads in writeToParcel's order; swapping these lines would exchange the two values.
   */
  protected SetUserAlgorithm(Parcel in) {
    this.algorithm = in.readInt();
    this.sportLevel = in.readInt();
  }

  public static final Parcelable.Creator<SetUserAlgorithm> CREATOR =
      new Parcelable.Creator<SetUserAlgorithm>() {
        @Override public SetUserAlgorithm createFromParcel(Parcel source) {
          return new SetUserAlgorithm(source);
        }

        @Override public SetUserAlgorithm[] newArray(int size) {
          return new SetUserAlgorithm[size];
        }
      };
}
