/*
 * Converts scale protocol values into app-side values: status codes 1 to 7 pick a step ratio per
 * unit, and decodeWeight scales a raw reading by that ratio. It also copies a BleUser into the
 * UserInfo sent to the scale and checks latitude or longitude text with a regex. Every method is
 * static, and the only shared state is the pattern string.
 */
package com.dravanex.scale.wsp.utils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.wsp.model.send.UserInfo;

import java.util.regex.Pattern;

public class WspUtils {

    /**
     * Optional sign, at most three digits, an optional dot, then at least one digit; "-122.4" and
     * "45" match, while "1234.5", "12." and "1.2.3" do not.
     */
    private static final String LATLONG = "^[-+]?\\d{0,3}\\.?\\d+$";

    /**
     * Status 0 and any value outside 1 to 7 give 0, so decodeWeight then yields 0 as well.
     */
    public static double transWeightKGRatio(int weightStatus) {
        switch (weightStatus) {
            case 0:
                return 0.0d;
            case 1:
                return 0.5d;
            case 2:
                return 0.2d;
            case 3:
                return 0.1d;
            case 4:
                return 0.05d;
            case 5:
                return 0.02d;
            case 6:
                return 0.01d;
            case 7:
                return 0.005d;
            default:
                return 0;
        }
    }

    /**
     * Uses the same status codes as the kilogram table but with the pound step sizes; 0 or an
     * unknown status gives 0.
     */
    public static double transWeightLBRatio(int weightStatus) {
        switch (weightStatus) {
            case 0:
                return 0.0d;
            case 1:
                return 1d;
            case 2:
                return 0.5d;
            case 3:
                return 0.2d;
            case 4:
                return 0.1d;
            case 5:
                return 0.05d;
            case 6:
                return 0.02d;
            case 7:
                return 0.01d;
            default:
                return 0;
        }
    }

    /**
     * Gender is inverted through transBleUserGenderToUserInfoGender, and age comes from
     * bleUser.calcAge() rather than a stored field; bleUser must not be null, since every field is
     * read from it.
     */
    public static UserInfo transBleUserToUserInfo(BleUser bleUser) {
        UserInfo user = new UserInfo();
        user.setHeight(bleUser.getHeight());
        user.setUserIndex(bleUser.getUserIndex());
        user.setGender(transBleUserGenderToUserInfoGender(bleUser.getGender()));
        user.setAge(bleUser.calcAge());
        user.setKey(bleUser.getUserKey());
        user.setAlgorithm(bleUser.getAlgorithm());
        user.setDate(bleUser.getBirthday());
        user.setSportLevel(bleUser.getSportLevel());
        user.setCloseMeasureBodyFat(bleUser.isCloseMeasureBodyFat());
        user.setHideIndicator(bleUser.isHideIndicator());
        user.setHideWeight(bleUser.isHideWeight());
        user.setCloseHeartRate(bleUser.isCloseHeartRate());
        user.setBleTransfer(bleUser.isBleTransfer());
        return user;
    }

    /**
     * Swaps 0 and 1; any other value is logged and falls back to 0, the same result as input 1.
     */
    private static int transBleUserGenderToUserInfoGender(int gender) {
        switch (gender) {
            case 0:
                return 1;
            case 1:
                return 0;
            default:
                QNLogUtils.logAndWrite("BleUser 传入的性别错误，设置默认为男");
                return 0;
        }
    }

    /**
     * Multiplies, then divides by 10 until the result is at most 300, e.g. 7000 × 0.1 = 700 → 70;
     * a zero or negative product is returned unchanged.
     */
    public static double decodeWeight(int weight, double ratio) {
        double result = weight * ratio;
        while (result > 300) {
            result /= 10.0;
        }
        return result;
    }

    /**
     * Compiles the pattern on every call and requires the whole string to match.
     */
    public static boolean isLatOrLong(String latOrLong) {
        Pattern pattern = Pattern.compile(LATLONG);
        return pattern.matcher(latOrLong).matches();
    }

}
