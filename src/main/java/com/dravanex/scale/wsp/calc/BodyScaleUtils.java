/*
 * Static helpers for scale data: they turn a precision level into a scaling ratio, copy a BleUser
 * into a UserInfo, and scale a raw integer reading, then reduce it by repeated division.
 */
package com.dravanex.scale.wsp.calc;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.wsp.model.send.UserInfo;

public class BodyScaleUtils {
    public static double levelToPrecision(int level) {
        // Levels 1 to 7 map to ratios from 0.5 down to 0.005, finer with each step. Any other
        // level leaves the ratio at 0; for example, level 3 gives 0.1 and level 9 gives 0.
        double ratio = 0;
        switch (level) {
            case 7:
                ratio = 0.005;
                break;
            case 6:
                ratio = 0.01;
                break;
            case 5:
                ratio = 0.02;
                break;
            case 4:
                ratio = 0.05;
                break;
            case 3:
                ratio = 0.1;
                break;
            case 2:
                ratio = 0.2;
                break;
            case 1:
                ratio = 0.5;
                break;
            default:
                break;
        }
        return ratio;
    }

    public static UserInfo toUserInfo(BleUser user) {
        // The user must not be null. Age is computed through calcAge, the birthday is copied as
        // the date, and gender passes through convertGender.
        UserInfo userInfo = new UserInfo();
        userInfo.setHeight(user.getHeight());
        userInfo.setUserIndex(user.getUserIndex());
        userInfo.setGender(convertGender(user.getGender()));
        userInfo.setAge(user.calcAge());
        userInfo.setKey(user.getUserKey());
        userInfo.setAlgorithm(user.getAlgorithm());
        userInfo.setDate(user.getBirthday());
        userInfo.setSportLevel(user.getSportLevel());
        return userInfo;
    }

    // Swaps 0 and 1; any other value is logged and mapped to 0
    private static int convertGender(int gender) {
        int newGender = 0;
        if (gender == 0) {
            newGender = 1;
        } else if (gender == 1) {
            newGender = 0;
        }else{
            QNLogUtils.logAndWrite("BleUser 传入的性别错误，设置默认为男");
        }
        return newGender;
    }

    // Scales the raw value, then divides by ten until it is no more than 250
    public static double reduceToLimit(int value, double ratio) {
        // For example, 12345 with ratio 0.1 gives 1234.5, then 123.45. A ratio of 0 yields 0, and
        // results of 250 or less, negatives included, come back unchanged.
        double weight = value * ratio;
        while (weight > 250) {
            weight /= 10;
        }
        return weight;
    }
}
