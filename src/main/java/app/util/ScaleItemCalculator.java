/*
 * Derives extra body indices from a scale measurement and a user profile, one index per call.
 * `calcScaleItemWithMode` switches on an item id: it sets a display name and a value type (0 for a
 * plain amount, 1 for the integer levels and indices from the helper methods), and fills the
 * value. The special-mode flag swaps the standard-weight-based formulas for ones built on a BMI
 * target weight (22 for men, 21 for women) and on measured water, protein and bone. After the
 * switch, the value of every item is forced to 0 when the measurement has no body-fat reading.
 */
package app.util;

import com.dravanex.scale.model.BleScaleData;
import com.qn.device.out.QNScaleItemData;
import com.qn.device.out.QNUser;

/**
 * 秤附属指标计算工具类
 * 负责计算各种身体指标
 */
public class ScaleItemCalculator {

    /**
     * 计算单个身体指标项
     * 
     * @param qnUser 用户信息
     * @param data 秤测量数据
     * @param item 指标类型ID
     * @return 计算后的指标数据
     */
    public static QNScaleItemData calcScaleItem(QNUser qnUser, BleScaleData data, int item) {
        // Uses the default formulas, never the BMI-based special ones.
        return calcScaleItemWithMode(qnUser, data, item, false);
    }

    /**
     * 计算单个身体指标项（支持特殊模式）
     * 
     * @param qnUser 用户信息
     * @param data 秤测量数据
     * @param item 指标类型ID
     * @param specialMode 是否使用特殊计算模式
     * @return 计算后的指标数据
     */
    public static QNScaleItemData calcScaleItemWithMode(QNUser qnUser, BleScaleData data, int item, boolean specialMode) {
        QNScaleItemData itemData = new QNScaleItemData();
        // The type is set before the switch, so an unknown item id still returns an item with this
        // type, no name, and the object's default value.
        itemData.setType(item);

        switch (item) {
            case 21: // 脂肪量
                itemData.setName("fat mass");
                itemData.setValueType(0);
                itemData.setValue(data.getWeight() * data.getBodyfat() / 100);
                break;
            case 22: // 肥胖度
                itemData.setValueType(0);
                itemData.setName("obesity degree");
                // The special-mode ratio is not clamped. A male user who is 170 cm and weighs 70
                // kg has a target of 1.7² × 22 ≈ 63.58 kg, giving ≈ 110.1.
                if (specialMode) {
                    double bmiStandardWeight = calcBmiWeight(qnUser, data);
                    itemData.setValue(data.getWeight() / bmiStandardWeight * 100);
                } else {
                    double standardWeight = calcStandardWeight(qnUser);
                    // Excess weight over the standard weight, as a percentage clamped to 0..100.
                    // At 170 cm (male), the standard is 63, so 70 kg gives (70 − 63) × 100 / 63 ≈
                    // 11.1.
                    double value = (data.getWeight() - standardWeight) * 100.0 / standardWeight;
                    if (value > 100.0) {
                        value = 100;
                    }
                    if (value < 0.0) {
                        value = 0;
                    }
                    itemData.setValue(value);
                }
                break;
            case 23: // 含水量
                itemData.setName("water content");
                itemData.setValueType(0);
                itemData.setValue(data.getWeight() * data.getWater() / 100);
                break;
            case 24: // 蛋白质量
                itemData.setName("protein mass");
                itemData.setValueType(0);
                itemData.setValue(data.getWeight() * data.getProtein() / 100);
                break;
            case 25: // 矿物盐
                itemData.setName("mineral salt");
                itemData.setValueType(1);
                itemData.setValue(getMineralLevel(qnUser, data));
                break;
            case 26: // 最佳视觉体重
                itemData.setName("best visual weight");
                itemData.setValueType(0);
                itemData.setValue(calcBestVisualWeight(qnUser));
                break;
            case 27: // 标准体重
                itemData.setName("stand weight");
                itemData.setValueType(0);
                if (specialMode) {
                    itemData.setValue(calcStandardWeightWithData(qnUser, data));
                } else {
                    itemData.setValue(calcStandardWeight(qnUser));
                }
                break;
            case 28: // 体重控制
                itemData.setName("weight control");
                itemData.setValueType(0);
                if (specialMode) {
                    itemData.setValue(calcWeightControlTotal(qnUser, data));
                } else {
                    itemData.setValue(calcWeightControl(qnUser, data));
                }
                break;
            case 29: // 脂肪量控制
                itemData.setName("fat control");
                itemData.setValueType(0);
                if (specialMode) {
                    itemData.setValue(calcTargetFatMass(qnUser, data));
                } else {
                    itemData.setValue(calcFatControl(qnUser, data));
                }
                break;
            case 30: // 肌肉控制
                itemData.setName("muscle control");
                itemData.setValueType(0);
                if (specialMode) {
                    itemData.setValue(calcMuscleResidual(qnUser, data));
                } else {
                    itemData.setValue(calcMuscleControl(qnUser, data));
                }
                break;
            case 31: // 肌肉率
                itemData.setName("muscle mass rate");
                itemData.setValueType(0);
                // Muscle mass is already in kilograms here, unlike the percentage used for
                // skeletal muscle in item 112.
                itemData.setValue(data.getMuscleMass() / data.getWeight() * 100);
                break;
            case 32: // 脂肪肝风险
                itemData.setName("fatty liver risk");
                itemData.setValueType(1);
                itemData.setValue(getFattyLiverRisk(data.getVisfat()));
                break;
            case 33: // 50Khz电阻
                itemData.setName("resistance 50khz");
                itemData.setValueType(1);
                itemData.setValue(calcResistanceIndex(0, data.getResistance50(), data.getResistance500()));
                break;
            case 34: // 500Khz电阻
                itemData.setName("resistance 500khz");
                itemData.setValueType(1);
                itemData.setValue(calcResistanceIndex(1, data.getResistance50(), data.getResistance500()));
                break;
            case 111: // 矿物盐率
                itemData.setName("mineral salt rate");
                itemData.setValueType(0);
                // Whatever percentage is not protein, fat or water is counted as mineral: 18 + 20
                // + 55 leaves 7.
                itemData.setValue(100 - data.getProtein() - data.getBodyfat() - data.getWater());
                break;
            case 112: // 骨骼肌量
                itemData.setName("skeletal muscle mass");
                itemData.setValueType(0);
                itemData.setValue(data.getMuscle() * data.getWeight() / 100);
                break;
            case 113: // 右上肢脂肪量
                itemData.setName("right upper limb fat mass");
                itemData.setValueType(0);
                // Segment fat values are percentages of total weight. For example, 2.5 at 70 kg
                // gives 1.75.
                itemData.setValue(percentOf(data.getFatRH(), data.getWeight()));
                break;
            case 114: // 左上肢脂肪量
                itemData.setName("left upper limb fat mass");
                itemData.setValueType(0);
                itemData.setValue(percentOf(data.getFatLH(), data.getWeight()));
                break;
            case 115: // 躯干脂肪量
                itemData.setName("trunk fat mass");
                itemData.setValueType(0);
                itemData.setValue(percentOf(data.getFatT(), data.getWeight()));
                break;
            case 116: // 右下肢脂肪量
                itemData.setName("right leg fat mass");
                itemData.setValueType(0);
                itemData.setValue(percentOf(data.getFatRF(), data.getWeight()));
                break;
            case 117: // 左下肢脂肪量
                itemData.setValueType(0);
                itemData.setName("left leg fat mass");
                itemData.setValue(percentOf(data.getFatLF(), data.getWeight()));
                break;
        }

        // This zeroing also applies to items that do not use body fat, such as standard weight or
        // best visual weight. All of them report 0 when body fat is 0.
        boolean hasBodyfat = data.getBodyfat() != 0;

        if (hasBodyfat) {
            return itemData;
        }
        itemData.setValue(0);
        return itemData;
    }

    private static double percentOf(double percent, double weight) {
        return (percent * weight) / 100;
    }

    /**
     * Integer division truncates each part. With r50 = 500 and r500 = 450, type 0 gives 166 + 450
     * = 616 and type 1 gives 250 + 225 = 475.
     */
    private static int calcResistanceIndex(int type, int resistance50, int resistance500) {
        // resistance500 为 0 时用 resistance50 代替
        if (resistance500 == 0) {
            resistance500 = resistance50;
        }
        if (type == 0) {
            return resistance50 / 3 + resistance500;
        }
        return (resistance50 / 2) + (resistance500 / 2);

    }

    /**
     * The bands are half-open: 0–7 → 0, 8–9 → 1, 10–12 → 2, 13–14 → 3, and 15 or more → 4. A
     * negative level falls through to 0.
     */
    private static int getFattyLiverRisk(int fatLevel) {
        if (fatLevel >= 0 && fatLevel < 8) {
            return 0;
        } else if (fatLevel >= 8 && fatLevel < 10) {
            return 1;
        } else if (fatLevel >= 10 && fatLevel < 13) {
            return 2;
        } else if (fatLevel >= 13 && fatLevel < 15) {
            return 3;
        } else if (fatLevel >= 15) {
            return 4;
        }
        return 0;
    }

    private static double calcBmiWeight(QNUser qnUser, BleScaleData data) {
        int bmi = 22;
        // Any gender string other than "female" is treated as male here, as it is in
        // `calcStandardWeight`.
        if ("female".equals(qnUser.getGender())) {
            bmi = 21;
        }
        // 获取身高
        double height = (double) qnUser.getHeight() / 100;
        return height * height * bmi;
    }

    private static double calcLeanBase(QNUser qnUser, BleScaleData data) {
        double percent = 0.62406;
        if ("female".equals(qnUser.getGender())) {
            percent = 0.56705;
        }
        // `calcLeanBase`, `calcMuscleBase` and `calcOrganBase` each scale the BMI weight by a
        // fixed share. Together they give 0.84973 of it for men and 0.772 for women.
        return calcBmiWeight(qnUser, data) * percent;
    }

    private static double calcMuscleBase(QNUser qnUser, BleScaleData data) {
        double percent = 0.16785;
        if ("female".equals(qnUser.getGender())) {
            percent = 0.1526;
        }
        return calcBmiWeight(qnUser, data) * percent;
    }

    private static double calcOrganBase(QNUser qnUser, BleScaleData data) {
        double percent = 0.05782;
        if ("female".equals(qnUser.getGender())) {
            percent = 0.05235;
        }
        return calcBmiWeight(qnUser, data) * percent;
    }

    private static double calcMuscleResidual(QNUser qnUser, BleScaleData data) {
        // 标准体重四个指标（MS、ME、MO、W：单位KG）
        double lean = calcLeanBase(qnUser, data);
        double muscle = calcMuscleBase(qnUser, data);
        double organ = calcOrganBase(qnUser, data);
        double standardWeight = lean + muscle + organ;
        //  测量值（W：单位KG）
        double value = data.getWeight() * data.getWater() / 100 + data.getWeight() * data.getProtein()
                / 100 + data.getBone();
        // Returns the shortfall only. Measured values at or above the standard give 0, never a
        // negative number.
        if (value - standardWeight > 0) {
            return 0;
        }
        return standardWeight - value;
    }

    private static double calcTargetFatMass(QNUser qnUser, BleScaleData data) {
        double percent = 0.15;
        if ("female".equals(qnUser.getGender())) {
            percent = 0.23;
        }

        double targetResidualMuscle = calcMuscleResidual(qnUser, data);
        double fatMass = data.getWeight() * data.getBodyfat() / 100;

        if (targetResidualMuscle == 0) {
            // Solves for the fat change that would bring fat to the target share of the new
            // weight. For a male at 70 kg with 25% fat, this gives (10.5 − 17.5) / 0.85 ≈ −8.24
            // kg, where a negative result means fat to lose.
            return (percent * data.getWeight() - fatMass) / (1 - percent);
        } else {
            return (percent * data.getWeight() + percent * targetResidualMuscle - fatMass) / (1 - percent);
        }
    }

    private static double calcWeightControlTotal(QNUser qnUser, BleScaleData data) {
        double targetFatWeight = calcTargetFatMass(qnUser, data);
        double targetResidualMuscle = calcMuscleResidual(qnUser, data);
        // Total change is the fat change plus any muscle shortfall, so it can be negative (lose
        // fat) or positive.
        return targetFatWeight + targetResidualMuscle;
    }

    private static double calcMuscleControl(QNUser qnUser, BleScaleData data) {
        double standardWeight = calcStandardWeight(qnUser);
        double weight = data.getWeight();
        double fatRate = data.getBodyfat();
        // 调整范围 +1
        double adjustRange = 1.0;
        double idealBodyfatRate = getIdealBodyfatRate(qnUser);
        // Overweight branch: one third of the excess fat mass. A male at 170 cm and 70 kg with 20%
        // fat (ideal 15) gives 0.05 × 70 / 3 ≈ 1.17 kg.
        if (weight > standardWeight && fatRate > idealBodyfatRate + adjustRange) {
            return ((fatRate - idealBodyfatRate) / 100) * weight * 1.0 / 3.0;
        }
        // The underweight branch needs weight more than 1 kg below standard and fat under the
        // ideal. Other combinations return 0.
        if (weight < standardWeight - adjustRange && fatRate < idealBodyfatRate) {
            return (standardWeight - weight) * 2.0 / 3.0;
        }
        return 0;
    }

    private static double calcFatControl(QNUser qnUser, BleScaleData data) {
        double standardWeight = calcStandardWeight(qnUser);
        double weight = data.getWeight();
        double fatRate = data.getBodyfat();
        // 调整范围 +1
        double adjustRange = 1.0;
        double idealBodyfatRate = getIdealBodyfatRate(qnUser);
        if (weight > standardWeight && fatRate > idealBodyfatRate + adjustRange) {
            // The same two conditions as the muscle control. The overweight case returns the whole
            // excess fat as a negative number: 0.05 × 70 gives −3.5.
            return -((fatRate - idealBodyfatRate) / 100) * weight;
        } else if (weight < standardWeight - adjustRange && fatRate < idealBodyfatRate) {
            return (standardWeight - weight) * 1.0 / 3;
        } else {
            return 0;
        }
    }

    private static double calcWeightControl(QNUser qnUser, BleScaleData data) {
        double standardWeight = calcStandardWeight(qnUser);
        double weight = data.getWeight();
        double fatRate = data.getBodyfat();
        // 调整范围 +1
        double adjustRange = 1.0;
        double idealBodyfatRate = getIdealBodyfatRate(qnUser);

        if (weight > standardWeight && fatRate > idealBodyfatRate + adjustRange) {
            // Two thirds of the excess fat mass, negated: the 70 kg, 20% fat example gives −2.33.
            // An underweight user is told the full gap to the standard weight.
            return -((fatRate - idealBodyfatRate) / 100 * weight) * 2.0 / 3;
        } else if (weight < standardWeight - adjustRange && fatRate < idealBodyfatRate) {
            return standardWeight - weight;
        } else {
            return 0;
        }
    }


    private static double getIdealBodyfatRate(QNUser qnUser) {
        // Only the exact string "male" gets 15. Every other value, including unexpected ones, gets
        // the female ideal of 22.
        return qnUser.getGender().equals("male") ? 15 : 22;
    }

    private static double calcBestVisualWeight(QNUser qnUser) {
        if (qnUser.getGender().equals("male")) {
            // Male 170 cm gives 70 × 0.9 = 63. A non-"male" user at 160 cm gives 60 × 0.8 = 48.
            return (qnUser.getHeight() - 100) * 0.9f;
        }
        return (qnUser.getHeight() - 100) * 0.8f;
    }

    private static int getMineralLevel(QNUser qnUser, BleScaleData iBodyItem) {
        double weight = iBodyItem.getWeight();
        // Bone mass in kilograms is compared with the kilogram bands; the float literals widen
        // to slightly inexact doubles, so exact edge values may land in a neighbouring band.
        double mineral = iBodyItem.getBone();
        // Returns 2 when bone is below the band for the user's weight class, 1 inside the
        // inclusive band, and 0 above it. For example, a 70 kg male with 2.5 kg bone is below 2.7
        // and gets 2.
        if (qnUser.getGender().equals("male")) {
            if (weight <= 60.0) {
                if (mineral < 2.3f) {
                    return 2;
                }

                if (mineral >= 2.3f && mineral <= 2.7f) {
                    return 1;
                }
                return 0;
            }
            // Weight classes for males are ≤60, 60–75 (exclusive) and ≥75 kg. For everyone else
            // they are ≤45, 45–60 and ≥60 kg.
            if (weight < 75.0) {
                if (mineral < 2.7f) {
                    return 2;
                }
                if (mineral >= 2.7f && mineral <= 3.1f) {
                    return 1;
                }
                return 0;
            }
            if (mineral < 3.0f) {
                return 2;
            }
            if (mineral >= 3.0f && mineral <= 3.4f) {
                return 1;
            }
            return 0;

        } else {
            if (weight <= 45.0) {
                if (mineral < 1.6f) {
                    return 2;
                }
                if (mineral >= 1.6f && mineral <= 2.0f) {
                    return 1;
                }
                return 0;
            }
            if (weight < 60.0) {
                if (mineral < 2.0f) {
                    return 2;
                }
                if (mineral >= 2.0f && mineral <= 2.4f) {
                    return 1;
                }
                return 0;
            }
            if (mineral < 2.3f) {
                return 2;
            }
            if (mineral >= 2.3f && mineral <= 2.7f) {
                return 1;
            }
            return 0;
        }
    }

    private static double calcStandardWeightWithData(QNUser qnUser, BleScaleData data) {
        double weightControl = calcWeightControlTotal(qnUser, data);
        // The special-mode standard weight is current weight plus the total control. For example,
        // 70 kg with a −8.24 kg total gives about 61.76 kg.
        return data.getWeight() + weightControl;
    }

    private static double calcStandardWeight(QNUser qnUser) {
        if (qnUser.getGender().equals("female")) {
            // For females, (height × 1.37 − 110) × 0.45: 160 cm gives 109.2 × 0.45 ≈ 49.14. Others
            // use (height − 80) × 0.7, so 170 cm gives 63.
            return (qnUser.getHeight() * 1.37f - 110) * 0.45f;
        }
        return (qnUser.getHeight() - 80) * 0.7f;
    }
}
