/*
 * Builds one display item for a body-composition index from a user profile and a scale reading.
 * buildScaleItem picks the formula by index type and fills in the name, value type and value,
 * calling private helpers for the reference figures. The helpers derive a standard weight from
 * height and gender and a standard body-fat rate from gender. From these they compute weight, fat
 * and muscle control amounts, whose branches are built so that weight control equals fat control
 * plus muscle control, up to floating-point rounding. A reading with zero body fat yields 0 for
 * every type.
 */
package com.yolanda.health.qnblesdk.support;

import com.dravanex.scale.model.BleScaleData;
import com.yolanda.health.qnblesdk.constant.QNIndicator;
import com.yolanda.health.qnblesdk.out.QNScaleItemData;
import com.yolanda.health.qnblesdk.out.QNUser;

public class BodyIndexCalculator {

    /**
     * 获取秤相关的数据
     */
    public static QNScaleItemData buildScaleItem(QNUser user, BleScaleData data, int indexType) {
        QNScaleItemData qnItem = new QNScaleItemData();
        qnItem.setType(indexType);
        // For a type not listed, the switch sets no name, value type or value, so only the type is
        // filled in; the zero-body-fat check below can still set the value to 0.
        switch (indexType) {
            case QNIndicator.TYPE_FAT_MASS_INDEX:
                qnItem.setName("fat mass");
                qnItem.setValueType(0);
                // Percentages are turned into masses against the current weight: 70 kg at 20% body
                // fat gives 14 kg. Water and protein below follow the same rule.
                double fatMass = data.getWeight() * data.getBodyfat() / 100;
                qnItem.setValue(fatMass);
                break;
            case QNIndicator.TYPE_OBESITY_DEGREE_INDEX:
                qnItem.setName("obesity degree");
                qnItem.setValueType(0);
                // The degree is the percent above standard weight, clamped to 0..100. A male of
                // height 170 has a standard weight of 63, so 70 kg gives (70 − 63) × 100 / 63 ≈
                // 11.1, and anyone under the standard weight reads 0.
                double standardWeight = getStandardWeight(user);
                double obesity = (data.getWeight() - standardWeight) * 100 / standardWeight;
                if (obesity > 100) {
                    obesity = 100;
                }
                if (obesity < 0) {
                    obesity = 0;
                }
                qnItem.setValue(obesity);
                break;
            case QNIndicator.TYPE_WATER_CONTENT_INDEX:
                qnItem.setName("water content");
                qnItem.setValueType(0);
                double water = data.getWeight() * data.getWater() / 100;
                qnItem.setValue(water);
                break;
            case QNIndicator.TYPE_PROTEIN_MASS_INDEX:
                qnItem.setName("protein mass");
                qnItem.setValueType(0);
                double protein = data.getWeight() * data.getProtein() / 100;
                qnItem.setValue(protein);
                break;
            case QNIndicator.TYPE_MINERAL_SALT_INDEX:
                qnItem.setName("mineral salt");
                // A value type of 1 is used only here and for the case labelled 32, both of which
                // report a level from a table; every other type uses 0 and reports an amount.
                qnItem.setValueType(1);
                qnItem.setValue(getMineralSaltLevel(user, data));
                break;
            case QNIndicator.TYPE_BEST_VISUAL_WEIGHT_INDEX:
                qnItem.setName("best visual weight");
                qnItem.setValueType(0);
                qnItem.setValue(getBestVisualWeight(user));
                break;
            case QNIndicator.TYPE_STAND_WEIGHT_INDEX:
                qnItem.setName("stand weight");
                qnItem.setValueType(0);
                qnItem.setValue(getStandardWeight(user));
                break;
            case QNIndicator.TYPE_WEIGHT_CONTROL_INDEX:
                qnItem.setName("weight control");
                qnItem.setValueType(0);
                qnItem.setValue(getWeightControl(user, data));
                break;
            case QNIndicator.TYPE_FAT_CONTROL_INDEX:
                qnItem.setName("fat control");
                qnItem.setValueType(0);
                qnItem.setValue(getFatControl(user, data));
                break;
            case QNIndicator.TYPE_MUSCLE_CONTROL_INDEX:
                qnItem.setName("muscle control");
                qnItem.setValueType(0);
                qnItem.setValue(getMuscleControl(user, data));
                break;
            case QNIndicator.TYPE_MUSCLE_MASS_RATE_INDEX:
                qnItem.setName("muscle mass rate");
                qnItem.setValueType(0);
                qnItem.setValue(data.getMuscleMass() / data.getWeight() * 100);
                break;
            // This type is matched by its literal value and reports the band index from
            // getVisceralFatLevel.
            case 32:
                qnItem.setName("fatty liver risk");
                qnItem.setValueType(1);
                qnItem.setValue(getVisceralFatLevel(data.getVisfat()));
                break;
            default:
                break;
        }
        // Runs after the switch, so it overrides every computed value, including standard weight
        // and best visual weight, which do not depend on body fat.
        boolean hasBodyfat = data.getBodyfat() != 0;
        if (!hasBodyfat) {
            qnItem.setValue(0.0);
        }

        return qnItem;
    }

    /**
     * 获取内脏脂肪等级 fatty liver risk
     */
    private static int getVisceralFatLevel(int visfat) {
        // The bands are half-open: 0–7 gives 0, 8–9 gives 1, 10–12 gives 2, 13–14 gives 3, and 15
        // and up gives 4. Negative values fall through to 0.
        if (visfat >= 0 && visfat < 8) {
            return 0;
        } else if (visfat >= 8 && visfat < 10) {
            return 1;
        } else if (visfat >= 10 && visfat < 13) {
            return 2;
        } else if (visfat >= 13 && visfat < 15) {
            return 3;
        } else if (visfat >= 15) {
            return 4;
        }
        return 0;
    }


    private static double getMuscleControl(QNUser user, BleScaleData data) {
        final double S3 = getStandardWeight(user);
        final double W = data.getWeight();
        final double BFR = data.getBodyfat();
        final double deltaBFR = 1;
        final double deltaW = 1;
        final double BFS = getStandardBodyFatRate(user);
        // 肌肉控制
        double mc;
        // The two branches match getFatControl and getWeightControl. Over-fat example: a male of
        // height 170 (S3 63, BFS 15) at 80 kg and 25% gives (25 − 15) / 100 × 80 / 3 ≈ 2.67.
        // Under-weight example: 55 kg at 10% gives (63 − 55) × 2 / 3 ≈ 5.33. The 1-point and 1-kg
        // margins put readings close to the standard into the zero branch.
        if ((W > S3) && (BFR > (BFS + deltaBFR))) {
            mc = ((BFR - BFS) / 100) * W * 1.0 / 3;
        } else if ((W < (S3 - deltaW)) && (BFR < BFS)) {
            mc = ((S3 - W) * 2) / 3;
        } else {
            mc = 0;
        }
        return mc;
    }

    /**
     * 脂肪控制
     *
     * @return 脂肪控制，负数表示要减小
     */
    private static double getFatControl(QNUser user, BleScaleData data) {
        final double S3 = getStandardWeight(user);
        final double W = data.getWeight();
        final double BFR = data.getBodyfat();
        final double deltaBFR = 1;
        final double deltaW = 1;
        final double BFS = getStandardBodyFatRate(user);
        double f;
        // Over-fat gives the whole excess fat mass as a negative number: 80 kg at 25% gives −(25 −
        // 15) / 100 × 80 = −8. Under-weight gives one third of the shortfall: 8 / 3 ≈ 2.67.
        if ((W > S3) && (BFR > (BFS + deltaBFR))) {
            f = -(1.0 * (BFR - BFS) / 100) * W;
        } else if ((W < (S3 - deltaW)) && (BFR < BFS)) {
            f = (S3 - W) * 1.0 / 3;
        } else {
            f = 0;
        }
        return f;
    }

    /**
     * 减重控制
     *
     * @return 为了更健康，体重要控制的重量
     */
    private static double getWeightControl(QNUser user, BleScaleData data) {
        final double S3 = getStandardWeight(user);
        final double W = data.getWeight();
        final double BFR = data.getBodyfat();
        final double deltaBFR = 1;
        final double deltaW = 1;
        final double BFS = getStandardBodyFatRate(user);

        double WC;
        // Over-fat gives two thirds of the negative fat excess, −8 × 2/3 ≈ −5.33. Under-weight
        // gives the whole shortfall, 8. Each of these equals the fat control plus the muscle
        // control computed from the same inputs.
        if ((W > S3) && (BFR > (BFS + deltaBFR))) {
            double f = -((1.0 * (BFR - BFS) / 100) * W);
            WC = f * 2.0 / 3;
        } else if ((W < (S3 - deltaW)) && (BFR < BFS)) {
            WC = S3 - W;
        } else {
            WC = 0;
        }
        return WC;
    }


    /**
     * 获取标准的体脂肪率
     * <p>
     * 仅有 男/女 两种情况
     */
    private static double getStandardBodyFatRate(QNUser user) {
        // Only the exact string "male" gets 15; every other gender value gets 22.
        double standardBodyFat = 0;
        if (user.getGender().equals("male")) {
            standardBodyFat = 15;
        } else {
            standardBodyFat = 22;
        }
        return standardBodyFat;
    }

    /**
     * 获取最佳体重
     */
    private static double getBestVisualWeight(QNUser user) {
        // Height 170 gives 0.9 × 70 = 63 for "male", and 0.8 × 70 = 56 for any other gender value.
        double weight = 0;
        if (user.getGender().equals("male")) {
            weight = 0.9f * (user.getHeight() - 100);
        } else {
            weight = 0.8f * (user.getHeight() - 100);
        }
        return weight;
    }

    /**
     * 获取无机盐等级 mineral salt
     */
    private static int getMineralSaltLevel(QNUser user, BleScaleData data) {
        int level = 0;
        // Within each weight band, a value below the range gives 2, inside it (both ends
        // inclusive) gives 1, and above it gives 0.
        double bone = data.getBone();
        double weight = data.getWeight();
        // Only "male" uses the first table, and every other value uses the second. The weight
        // bands are: male ≤ 60, below 75, otherwise; female ≤ 45, below 60, otherwise. For
        // example, a 70 kg male with 2.9 kg bone is inside 2.7–3.1 and gets 1.
        if (user.getGender().equals("male")) {
            if (weight <= 60) {
                if (bone < 2.3f) {
                    level = 2;
                } else if (bone >= 2.3f && bone <= 2.7f) {
                    level = 1;
                } else {
                    level = 0;
                }
            } else if (weight < 75) {
                if (bone < 2.7f) {
                    level = 2;
                } else if (bone >= 2.7f && bone <= 3.1f) {
                    level = 1;
                } else {
                    level = 0;
                }
            } else {
                if (bone < 3.0f) {
                    level = 2;
                } else if (bone >= 3.0f && bone <= 3.4f) {
                    level = 1;
                } else {
                    level = 0;
                }
            }
        } else {
            if (weight <= 45) {
                if (bone < 1.6f) {
                    level = 2;
                } else if (bone >= 1.6f && bone <= 2.0f) {
                    level = 1;
                } else {
                    level = 0;
                }
            } else if (weight < 60) {
                if (bone < 2.0f) {
                    level = 2;
                } else if (bone >= 2.0f && bone <= 2.4f) {
                    level = 1;
                } else {
                    level = 0;
                }
            } else {
                if (bone < 2.3f) {
                    level = 2;
                } else if (bone >= 2.3f && bone <= 2.7f) {
                    level = 1;
                } else {
                    level = 0;
                }
            }
        }
        return level;
    }

    /**
     * 获取标准体重
     */
    private static double getStandardWeight(QNUser user) {
        double standardWeight = 0;

        // Only "female" takes the first formula; every other value takes the height − 80 formula,
        // while getStandardBodyFatRate tests for "male" instead. Female 160: (160 × 1.37 − 110) ×
        // 0.45 ≈ 49.1. Male 170: 90 × 0.7 = 63.
        if (user.getGender().equals("female")) {
            standardWeight = (user.getHeight() * 1.37f - 110.0f) * 0.45f;
        } else {
            standardWeight = ((user.getHeight() - 80) * 0.7f);
        }
        return standardWeight;
    }
}
