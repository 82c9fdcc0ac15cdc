/*
 * Helpers that turn raw scale data and user records into usable values. A status code from 1 to 7
 * selects a weight step ratio (kg or lb), and decodeWeight multiplies the raw integer weight by
 * that ratio. transBleUserToUserInfo copies a BleUser into the UserInfo send model and flips the
 * gender coding on the way.
 */
package com.dravanex.scale.wsp.uitls;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.wsp.model.send.UserInfo;

public class WspUtils {
    //KG
    public static double transWeightKGRatio(int weightStatus) {
        // Status 1 through 7 gives step ratios from 0.5 down to 0.005; any other status gives 0.
        // For example, status 3 gives 0.1, so a raw 723 decodes to 72.3.
        double weightRatio;
        switch (weightStatus) {
            case 1:
                weightRatio = 0.5;
                break;
            case 2:
                weightRatio = 0.2;
                break;
            case 3:
                weightRatio = 0.1;
                break;
            case 4:
                weightRatio = 0.05;
                break;
            case 5:
                weightRatio = 0.02;
                break;
            case 6:
                weightRatio = 0.01;
                break;
            case 7:
                weightRatio = 0.005;
                break;
            default:
                weightRatio = 0;
                break;
        }
        return weightRatio;
    }

    public static double transWeightLBRatio(int weightStatus) {
        // Each lb ratio is one step coarser than the kg ratio for the same status; for example,
        // status 3 gives 0.2 here against 0.1 for kg. Unknown statuses again give 0.
        double weightRatio;
        switch (weightStatus) {
            case 1:
                weightRatio = 1.0;
                break;
            case 2:
                weightRatio = 0.5;
                break;
            case 3:
                weightRatio = 0.2;
                break;
            case 4:
                weightRatio = 0.1;
                break;
            case 5:
                weightRatio = 0.05;
                break;
            case 6:
                weightRatio = 0.02;
                break;
            case 7:
                weightRatio = 0.01;
                break;
            default:
                weightRatio = 0;
                break;
        }
        return weightRatio;
    }


    /**
     * Copies the fields one to one, except gender, which is recoded, and age, which comes from
     * bleUser.calcAge rather than a stored field.
     */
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
        return userInfo;
    }

    /**
     * The two models use opposite gender codes: 0 becomes 1 and 1 becomes 0. Any other input is
     * logged and falls through to the initial 0.
     */
    private static int transBleUserGenderToUserInfoGender(int bleUserGender) {
        int userInfoGender = 0;
        if (bleUserGender == 0) {
            userInfoGender = 1;
        } else if (bleUserGender == 1) {
            userInfoGender = 0;
        } else {
            QNLogUtils.logAndWrite("BleUser 传入的性别错误，设置默认为男");
        }
        return userInfoGender;
    }

    /**
     * A ratio of 0 from an unknown status makes the result 0. Values of 250 or less, including
     * negatives, are returned unchanged.
     */
    public static double decodeWeight(int weight, double ratio) {
        // 体重
        double tempWeight = weight * ratio;
        // 超过250时逐次缩小十倍
        while (tempWeight > 250.0) {
            // Trace: raw 30000 with ratio 0.1 gives 3000, then 300, then 30.0, which stops the
            // loop.
            tempWeight /= 10;
        }
        return tempWeight;
    }

}
