/*
 * Computes extra body indicators from one scale reading plus the user's gender and height.
 * buildItemData chooses a formula by indicator type, fills in name, value type and value, and then
 * zeroes the value whenever the reading carries no body fat. The weight, fat and muscle control
 * helpers share one test built on the standard weight and the standard fat percentage. Above both
 * targets their values come from excess fat mass, clearly below both they come from the weight
 * gap, and otherwise they are 0.
 */
package com.yolanda.health.qnblesdk.utils;

import com.dravanex.scale.model.BleScaleData;
import com.yolanda.health.qnblesdk.constant.QNIndicator;
import com.yolanda.health.qnblesdk.out.QNScaleItemData;
import com.yolanda.health.qnblesdk.out.QNUser;

public class QNExtraUtils {
    public static QNScaleItemData buildItemData(QNUser qnUser, BleScaleData data, int type) {
        QNScaleItemData itemData = new QNScaleItemData();
        itemData.setType(type);
        // A type with no case here yields an item with only its type set, plus a value of 0 if
        // body fat is 0. Value type 0 is used for computed amounts and 1 for the two graded
        // levels, mineral salt and fatty liver risk.
        switch (type) {
            case QNIndicator.TYPE_FAT_MASS_INDEX://脂肪量
                itemData.setName("fat mass");
                itemData.setValueType(0);
                // Turns the body-fat percent of weight into a mass: a weight of 70 at 20 percent
                // gives 14.
                itemData.setValue(data.getWeight() * data.getBodyfat() / 100);
                break;
            case QNIndicator.TYPE_OBESITY_DEGREE_INDEX://肥胖度
                itemData.setName("obesity degree");
                itemData.setValueType(0);
                double standWeight = fetchStandWeight(qnUser);
                // Percent over standard weight, clamped to 0..100: a male height of 170 gives a
                // standard of 63, so a weight of 70 gives about 11.1, and any weight at or under
                // standard gives 0.
                double value = ((data.getWeight() - standWeight) * 100) / standWeight;
                if (value > 100) {
                    value = 100;
                }
                if (value < 0) {
                    value = 0;
                }
                itemData.setValue(value);
                break;
            case QNIndicator.TYPE_WATER_CONTENT_INDEX://水分量
                itemData.setName("water content");
                itemData.setValueType(0);
                // Water and protein follow the fat-mass pattern, turning a percentage of weight
                // into a mass.
                double waterMass = data.getWeight() * data.getWater() / 100;
                itemData.setValue(waterMass);
                break;
            case QNIndicator.TYPE_PROTEIN_MASS_INDEX://蛋白质量
                itemData.setName("protein mass");
                itemData.setValueType(0);
                double protein = data.getWeight() * data.getProtein() / 100;
                itemData.setValue(protein);
                break;
            case QNIndicator.TYPE_MINERAL_SALT_INDEX://矿物质量
                itemData.setName("mineral salt");
                itemData.setValueType(1);
                itemData.setValue(fetchMineralSaltLevel(qnUser, data));
                break;
            case QNIndicator.TYPE_BEST_VISUAL_WEIGHT_INDEX://最佳视觉体重
                itemData.setName("best visual weight");
                itemData.setValueType(0);
                itemData.setValue(calcBestWeight(qnUser));
                break;
            case QNIndicator.TYPE_STAND_WEIGHT_INDEX://标准体重
                itemData.setName("stand weight");
                itemData.setValueType(0);
                itemData.setValue(fetchStandWeight(qnUser));
                break;
            case QNIndicator.TYPE_WEIGHT_CONTROL_INDEX://体重控制
                itemData.setName("weight control");
                itemData.setValueType(0);
                itemData.setValue(fetchWeightControl(qnUser, data));
                break;
            case QNIndicator.TYPE_FAT_CONTROL_INDEX://脂肪控制
                itemData.setName("fat control");
                itemData.setValueType(0);
                itemData.setValue(fetchFatControl(qnUser, data));
                break;
            case QNIndicator.TYPE_MUSCLE_CONTROL_INDEX://肌肉控制
                itemData.setName("muscle control");
                itemData.setValueType(0);
                itemData.setValue(fetchMuscleControl(qnUser, data));
                break;
            case QNIndicator.TYPE_MUSCLE_MASS_RATE_INDEX://肌肉量率
                itemData.setName("muscle mass rate");
                itemData.setValueType(0);
                double muscleRate = data.getMuscleMass() / data.getWeight() * 100;
                itemData.setValue(muscleRate);
                break;
            // Case 32 is the fatty liver risk item; its level depends only on the visceral fat
            // value.
            case 32://脂肪肝风险
                itemData.setName("fatty liver risk");
                itemData.setValueType(1);
                itemData.setValue(fetchFattyLiverRiskControl(data.getVisfat()));
                break;
        }
        // 假如脂肪率返回0，那么表明本次测量体重并未锁定脂肪率数据，那么相应的其他依赖于脂肪率数据计算的指标，都要设为0
        boolean hasBodyfat = data.getBodyfat() != 0;
        if (!hasBodyfat) {
            itemData.setValue(0);
        }
        return itemData;
    }

    /**
     * Cut points 8, 10, 13 and 15 give levels 0 to 4, so 11 gives 2; a negative value matches no
     * branch and stays 0.
     */
    private static int fetchFattyLiverRiskControl(int visfat) {
        int fattyLiverRisk = 0;
        if (visfat >= 0 && visfat < 8) {
            fattyLiverRisk = 0;
        } else if (visfat >= 8 && visfat < 10) {
            fattyLiverRisk = 1;
        } else if (visfat >= 10 && visfat < 13) {
            fattyLiverRisk = 2;
        } else if (visfat >= 13 && visfat < 15) {
            fattyLiverRisk = 3;
        } else if (visfat >= 15) {
            fattyLiverRisk = 4;
        }
        return fattyLiverRisk;
    }

    /**
     * Over target means weight above standard and body fat more than one point above standard fat.
     * Under target means weight more than afa (1) below standard and fat below standard fat.
     * Muscle gets one third of the excess fat mass when over target, and two thirds of the weight
     * gap when under.
     */
    private static double fetchMuscleControl(QNUser qnUser, BleScaleData data) {
        double muscleControl = 0;
        double standWeight = fetchStandWeight(qnUser);
        double weight = data.getWeight();
        double bodyfat = data.getBodyfat();
        double afa = 1;
        double standFat = fetchStandFat(qnUser);
        if (weight > standWeight && bodyfat > standFat + 1) {
            double dValue = (bodyfat - standFat) / 100 * weight;
            muscleControl = dValue * 1 / 3;
        } else if (weight < standWeight - afa && bodyfat < standFat) {
            double dWeight = standWeight - weight;
            muscleControl = dWeight * 2 / 3;
        } else {
            muscleControl = 0;
        }
        return muscleControl;
    }

    /**
     * Over target, the whole excess fat mass is returned as a negative amount to lose; under
     * target, one third of the weight gap is fat to gain.
     */
    private static double fetchFatControl(QNUser qnUser, BleScaleData data) {
        double fatControl = 0;
        double standWeight = fetchStandWeight(qnUser);
        double weight = data.getWeight();
        double bodyfat = data.getBodyfat();
        double afa = 1;
        double standFat = fetchStandFat(qnUser);
        if (weight > standWeight && bodyfat > standFat + 1) {
            double dValue = (bodyfat - standFat) / 100 * weight;
            fatControl = -dValue;
        } else if (weight < standWeight - afa && bodyfat < standFat) {
            double dWeight = standWeight - weight;
            fatControl = dWeight * 1 / 3;
        } else {
            fatControl = 0;
        }
        return fatControl;
    }

    /**
     * Equals fat control plus muscle control in every branch: -d + d/3 = -2d/3 over target, and
     * gap/3 + 2gap/3 = gap under. Example: a male of height 170 (standard 63, standard fat 15)
     * with weight 70 and fat 21 has excess 4.2, giving weight -2.8, fat -4.2 and muscle 1.4.
     */
    private static double fetchWeightControl(QNUser qnUser, BleScaleData data) {
        double weightControl = 0;
        double standWeight = fetchStandWeight(qnUser);
        double weight = data.getWeight();
        double bodyfat = data.getBodyfat();
        double afa = 1;
        double standFat = fetchStandFat(qnUser);
        if (weight > standWeight && bodyfat > standFat + 1) {
            double dValue = (bodyfat - standFat) / 100 * weight;
            weightControl = -dValue * 2 / 3;
        } else if (weight < standWeight - afa && bodyfat < standFat) {
            weightControl = standWeight - weight;
        } else {
            weightControl = 0;
        }
        return weightControl;
    }

    /**
     * Returns 15 for the exact string "male" and 22 for any other gender value.
     */
    private static double fetchStandFat(QNUser qnUser) {
        double result = 0;
        if (qnUser.getGender().equals("male")) {
            result = 15;
        } else {
            result = 22;
        }
        return result;
    }

    //最佳视觉体重
    private static double calcBestWeight(QNUser qnUser) {
        double result;
        if (qnUser.getGender().equals("male")) {
            result = (qnUser.getHeight() - 100) * 0.9f;
        } else {//女
            result = (qnUser.getHeight() - 100) * 0.8f;
        }
        return result;
    }

    /**
     * Returns level 2 below the band, 1 inside it with both ends included, and 0 above. Bands
     * depend on weight: for "male" they are up to 60, under 75, or heavier; otherwise up to 45,
     * under 60, or heavier. A male weight of 70 with bone 2.5 falls under 2.7 and gives 2.
     */
    private static int fetchMineralSaltLevel(QNUser qnUser, BleScaleData data) {
        int result = 0;
        double mineralValue = data.getBone();
        double weight = data.getWeight();
        if (qnUser.getGender().equals("male")) {
            if (weight <= 60) {
                if (mineralValue < 2.3f) {
                    result = 2;
                } else if (mineralValue >= 2.3f && mineralValue <= 2.7f) {
                    result = 1;
                } else if (mineralValue > 2.7f) {
                    result = 0;
                }
            } else if (weight < 75) {
                if (mineralValue < 2.7f) {
                    result = 2;
                } else if (mineralValue >= 2.7f && mineralValue <= 3.1f) {
                    result = 1;
                } else if (mineralValue > 3.1f) {
                    result = 0;
                }
            } else {
                if (mineralValue < 3.0f) {
                    result = 2;
                } else if (mineralValue >= 3.0f && mineralValue <= 3.4f) {
                    result = 1;
                } else if (mineralValue > 3.4f) {
                    result = 0;
                }
            }
        } else {
            if (weight <= 45) {
                if (mineralValue < 1.6f) {
                    result = 2;
                } else if (mineralValue >= 1.6f && mineralValue <= 2.0f) {
                    result = 1;
                } else if (mineralValue > 2.0f) {
                    result = 0;
                }
            } else if (weight < 60) {
                if (mineralValue < 2.0f) {
                    result = 2;
                } else if (mineralValue >= 2.0f && mineralValue <= 2.4f) {
                    result = 1;
                } else if (mineralValue > 2.4f) {
                    result = 0;
                }
            } else {
                if (mineralValue < 2.3f) {
                    result = 2;
                } else if (mineralValue >= 2.3f && mineralValue <= 2.7f) {
                    result = 1;
                } else if (mineralValue > 2.7f) {
                    result = 0;
                }
            }
        }
        return result;
    }

    /**
     * Female: (height × 1.37 − 110) × 0.45, so 160 gives about 49.1; any other gender: (height −
     * 80) × 0.7, so 170 gives 63.
     */
    private static double fetchStandWeight(QNUser qnUser) {
        if (qnUser.getGender().equals("female")) {
            return (qnUser.getHeight() * 1.37f - 110f) * 0.45f;
        } else {
            return (qnUser.getHeight() - 80) * 0.7f;
        }
    }
}
