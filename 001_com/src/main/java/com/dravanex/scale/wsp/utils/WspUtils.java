/*
 * Turns raw wsp scale readings and user records into the values the scale exchange uses. A
 * precision code from 1 to 7 picks a kg or lb step ratio, and decodeWeight multiplies a raw
 * integer by that ratio. transBleUserToUserInfo copies a BleUser into a UserInfo and flips the
 * gender encoding on the way. isLatOrLong checks the form of a coordinate string. All methods are
 * static and keep no state.
 */
package com.dravanex.scale.wsp.utils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.wsp.model.send.UserInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WspUtils {
    /**
     * Optional sign, up to three digits, an optional dot, then at least one digit. So "-12.5",
     * ".5" and "1234" match, because with no dot the last group takes the extra digits. "1234.5"
     * and "12." do not match.
     */
    private static final String LATLONG = "^[-+]?\\d{0,3}\\.?\\d+$";

    /**
     * 获取kg的单位转换率
     */
    public static double transWeightKGRatio(int jin) {
        // Codes outside 1 to 7 skip every case and leave 0, so decodeWeight then returns 0 for any
        // reading. Example: code 3 gives 0.1, and a raw 655 becomes 65.5.
        double ratio = 0;
        switch (jin) {
            case 1: {
                ratio = 0.5d;
                break;
            }
            case 2: {
                ratio = 0.2d;
                break;
            }
            case 3: {
                ratio = 0.1d;
                break;
            }
            case 4: {
                ratio = 0.05d;
                break;
            }
            case 5: {
                ratio = 0.02d;
                break;
            }
            case 6: {
                ratio = 0.01d;
                break;
            }
            case 7: {
                ratio = 0.005d;
                break;
            }
        }
        return ratio;
    }

    /**
     * 获取lb的单位转换率
     */
    public static double transWeightLBRatio(int jin) {
        // The lb ratio for code n equals the kg ratio for code n-1, e.g. code 3 gives 0.2, which
        // is kg code 2. Code 1 gives 1.
        double ratio = 0;
        switch (jin) {
            case 1: {
                ratio = 1;
                break;
            }
            case 2: {
                ratio = 0.5d;
                break;
            }
            case 3: {
                ratio = 0.2d;
                break;
            }
            case 4: {
                ratio = 0.1d;
                break;
            }
            case 5: {
                ratio = 0.05d;
                break;
            }
            case 6: {
                ratio = 0.02d;
                break;
            }
            case 7: {
                ratio = 0.01d;
                break;
            }
        }
        return ratio;
    }

    public static UserInfo transBleUserToUserInfo(BleUser bleUser) {
        UserInfo userInfo = new UserInfo();
        userInfo.setHeight(bleUser.getHeight());
        userInfo.setUserIndex(bleUser.getUserIndex());
        userInfo.setGender(transBleUserGenderToUserInfoGender(bleUser.getGender()));
        userInfo.setAge(bleUser.calcAge());
        userInfo.setKey(bleUser.getUserKey());
        userInfo.setAlgorithm(bleUser.getAlgorithm());
        userInfo.setDate(bleUser.getBirthday());
        userInfo.setSportLevel(bleUser.getSportLevel());
        userInfo.setMeasureBodyFat(bleUser.isMeasureBodyFat());
        userInfo.setShowIndicator(bleUser.isShowIndicator());
        return userInfo;
    }

    /**
     * Swaps 0 and 1. Any other value is logged and maps to 0, the same result as an input of 1.
     */
    private static int transBleUserGenderToUserInfoGender(int gender) {
        int result = 0;
        if (gender == 0) {
            result = 1;
        } else if (gender == 1) {
            result = 0;
        } else {
            QNLogUtils.logAndWrite("BleUser 传入的性别错误，设置默认为男");
        }

        return result;
    }

    public static double decodeWeight(int originWeight, double unitRatio) {
        double weight = originWeight * unitRatio;
        // Example: raw 12345 with ratio 0.1 gives 1234.5, then 123.45. Zero, negatives and values
        // up to 250 pass unchanged.
        while (weight > 250) {
            weight /= 10;
        }
        return weight;
    }

    /**
     * @return true:if 符合经纬度
     */
    public static boolean isLatOrLong(String LatOrLong) {
        // Recompiles the pattern on each call. matches() needs the whole string to fit, so
        // surrounding spaces fail, and null throws NullPointerException.
        Pattern compile = Pattern.compile(WspUtils.LATLONG);
        Matcher matcher = compile.matcher(LatOrLong);
        return matcher.matches();
    }
}
