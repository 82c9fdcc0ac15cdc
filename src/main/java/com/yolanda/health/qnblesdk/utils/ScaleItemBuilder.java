/*
 * Builds one QNScaleItemData for a requested indicator type from a scale reading and the user's
 * gender and height. Mass indicators scale weight by a percentage. Obesity degree, the three
 * control values, stand weight and best visual weight come from height-based reference weights and
 * a gender-based body-fat standard. Mineral salt is a level code, marked by value type 1. Whatever
 * the type, a reading with zero body fat yields a value of 0.
 */
package com.yolanda.health.qnblesdk.utils;

import com.dravanex.scale.model.BleScaleData;
import com.yolanda.health.qnblesdk.constant.QNIndicator;
import com.yolanda.health.qnblesdk.out.QNScaleItemData;
import com.yolanda.health.qnblesdk.out.QNUser;

/**
 * 构造体脂数据建议值
 */
public class ScaleItemBuilder {

    public static QNScaleItemData buildItem(QNUser user, BleScaleData data, int type) {
        QNScaleItemData dataItem = new QNScaleItemData();
        dataItem.setType(type);
        switch (type) {
            case QNIndicator.TYPE_FAT_MASS_INDEX:
                dataItem.setName("fat mass");
                dataItem.setValueType(0);
                // For 70 kg at 20 % body fat this gives 14.0 kg; water and protein follow the same
                // pattern.
                dataItem.setValue(data.getWeight() * data.getBodyfat() / 100.0);
                break;
            case QNIndicator.TYPE_OBESITY_DEGREE_INDEX:
                dataItem.setName("obesity degree");
                dataItem.setValueType(0);
                double standWeight = standWeight(user);
                // Male, 175 cm: standard weight is about 66.5 kg, so 70 kg gives about 5.3 %;
                // results are clamped to 0..100, so underweight users read 0.
                double obesity = (data.getWeight() - standWeight) * 100.0 / standWeight;
                if (obesity > 100.0)
                    obesity = 100.0;
                if (obesity < 0.0)
                    obesity = 0.0;
                dataItem.setValue(obesity);
                break;
            case QNIndicator.TYPE_WATER_CONTENT_INDEX:
                dataItem.setName("water content");
                dataItem.setValueType(0);
                dataItem.setValue(data.getWeight() * data.getWater() / 100.0);
                break;
            case QNIndicator.TYPE_PROTEIN_MASS_INDEX:
                dataItem.setName("protein mass");
                dataItem.setValueType(0);
                dataItem.setValue(data.getWeight() * data.getProtein() / 100.0);
                break;
            case QNIndicator.TYPE_MINERAL_SALT_INDEX:
                dataItem.setName("mineral salt");
                dataItem.setValueType(1);
                dataItem.setValue(mineralLevel(user, data));
                break;
            case QNIndicator.TYPE_BEST_VISUAL_WEIGHT_INDEX:
                dataItem.setName("best visual weight");
                dataItem.setValueType(0);
                dataItem.setValue(bestVisualWeight(user));
                break;
            case QNIndicator.TYPE_STAND_WEIGHT_INDEX:
                dataItem.setName("stand weight");
                dataItem.setValueType(0);
                dataItem.setValue(standWeight(user));
                break;
            case QNIndicator.TYPE_WEIGHT_CONTROL_INDEX:
                dataItem.setName("weight control");
                dataItem.setValueType(0);
                dataItem.setValue(weightControl(user, data));
                break;
            case QNIndicator.TYPE_FAT_CONTROL_INDEX:
                dataItem.setName("fat control");
                dataItem.setValueType(0);
                dataItem.setValue(fatControl(user, data));
                break;
            case QNIndicator.TYPE_MUSCLE_CONTROL_INDEX:
                dataItem.setName("muscle control");
                dataItem.setValueType(0);
                dataItem.setValue(muscleControl(user, data));
                break;
            case QNIndicator.TYPE_MUSCLE_MASS_RATE_INDEX:
                dataItem.setName("muscle mass rate");
                dataItem.setValueType(0);
                // A ratio, not a mass: 28 kg of muscle at 70 kg gives 40.0.
                dataItem.setValue(data.getMuscleMass() / data.getWeight() * 100);
                break;
        }

        // Applies to every type, including the height-only stand and best visual weights; an
        // unknown type gets no name or value from the switch. A NaN body fat is not zeroed, since
        // NaN != 0.0 holds.
        if(!(data.getBodyfat() != 0.0)){
            dataItem.setValue(0.0);
        }

        return dataItem;
    }

    /**
     * Muscle share of the change that weightControl proposes: one third of the excess fat mass
     * when over both standards, two thirds of the weight deficit when under both, otherwise 0.
     */
    private static double muscleControl(QNUser user, BleScaleData data) {
        double standardWeight = standWeight(user);
        double weight = data.getWeight();
        double bodyfat = data.getBodyfat();
        // The 1 kg margin applies only below the standard weight; above it any excess weight
        // counts, but body fat must exceed the standard by more than one point.
        double diff = 1.0;
        double control = 0.0;

        double standardbf = bodyFatStandard(user);

        // Male, 175 cm, 80 kg at 25 %: excess fat is 80 * 0.10 = 8.0 kg, so muscle +2.67, fat -8.0
        // and weight -5.33; in each branch the fat and muscle parts add up to the weight control.
        if (weight > standardWeight && bodyfat > 1.0 + standardbf) {
            control = weight * ((bodyfat - standardbf) / 100.0) * 1.0 / 3.0;
        } else if (weight < standardWeight - diff && bodyfat < standardbf) {
            control = (standardWeight - weight) * 2.0 / 3.0;
        }
        return control;
    }

    /**
     * Fat share of the weight change: minus the whole excess fat mass when over both standards,
     * one third of the weight deficit when under both, otherwise 0.
     */
    private static double fatControl(QNUser user, BleScaleData data) {
        double standardWeight = standWeight(user);
        double weight = data.getWeight();
        double bodyfat = data.getBodyfat();
        double diff = 1.0;
        double control = 0.0;
        double standbf = bodyFatStandard(user);

        if (weight > standardWeight && bodyfat > 1.0 + standbf) {
            control = -weight * ((bodyfat - standbf) / 100.0);
        } else if (weight < standardWeight - diff && bodyfat < standbf) {
            control = 1.0 * (standardWeight - weight) / 3.0;
        }
        return control;
    }

    /**
     * Overall weight change in kg: negative two thirds of the excess fat mass when heavier than
     * standard with body fat above the standard plus one, the full deficit when more than 1 kg
     * under standard with body fat below it, and 0 in between.
     */
    private static double weightControl(QNUser user, BleScaleData data) {
        double standardWeight = standWeight(user);
        double weight = data.getWeight();
        double bodyfat = data.getBodyfat();
        double diff = 1.0;
        double control = 0.0;
        double standbf = bodyFatStandard(user);
        if (weight > standardWeight && bodyfat > 1.0 + standbf) {
            control = -weight * ((bodyfat - standbf) / 100.0) * 2.0 / 3.0;
        } else if (weight < standardWeight - diff && bodyfat < standbf) {
            control = (standardWeight - weight);
        }
        return control;
    }

    private static double bodyFatStandard(QNUser user) {
        double standbf;
        // Only the exact string "male" selects 15 %; any other gender value gets the female 22 %.
        if (user.getGender().equals("male")) {
            standbf = 15.0;
        } else {
            standbf = 22.0;
        }
        return standbf;
    }

    private static double bestVisualWeight(QNUser user) {
        double bestWeight;
        if (user.getGender().equals("male")) {
            // Male, 175 cm: (175 - 100) * 0.9 = 67.5 kg.
            bestWeight = (user.getHeight() - 100) * 0.9f;
        } else {
            bestWeight = (user.getHeight() - 100) * 0.8f;
        }
        return bestWeight;
    }

    /**
     * Returns 2 when the bone value is below the band for the weight class, 1 inside it (both
     * limits included) and 0 above it. For men, 60 kg counts as the light class and 75 kg as the
     * heavy one. For women, 45 kg counts as light and 60 kg as heavy.
     */
    private static int mineralLevel(QNUser user, BleScaleData data) {
        double minerals = data.getBone();
        double weight = data.getWeight();
        int level = 1;
        if (user.getGender().equals("male")) {
            if (weight <= 60.0) {
                if (minerals < 2.3f)
                    level = 2;
                else if (minerals >= 2.3f && minerals <= 2.7f)
                    level = 1;
                else
                    level = 0;
            } else if (weight < 75.0) {
                // A man of 70 kg with bone mass 2.9 lands in this band and gets 1; 3.2 would give
                // 0.
                if (minerals < 2.7f)
                    level = 2;
                else if (minerals >= 2.7f && minerals <= 3.1f)
                    level = 1;
                else
                    level = 0;
            } else {
                if (minerals < 3.0f)
                    level = 2;
                else if (minerals >= 3.0f && minerals <= 3.4f)
                    level = 1;
                else
                    level = 0;
            }
        } else {
            if (weight <= 45.0) {
                if (minerals < 1.6f)
                    level = 2;
                else if (minerals >= 1.6f && minerals <= 2.0f)
                    level = 1;
                else
                    level = 0;
            } else if (weight < 60.0) {
                if (minerals < 2.0f)
                    level = 2;
                else if (minerals >= 2.0f && minerals <= 2.4f)
                    level = 1;
                else
                    level = 0;
            } else {
                if (minerals < 2.3f)
                    level = 2;
                else if (minerals >= 2.3f && minerals <= 2.7f)
                    level = 1;
                else
                    level = 0;
            }
        }
        return level;
    }

    private static double standWeight(QNUser user) {
        double standWeight;
        // Unlike the other helpers this tests for "female", so a gender that is neither string
        // gets the male formula here but female standards elsewhere. Female, 160 cm: (160 * 1.37 -
        // 110) * 0.45 ≈ 49.1 kg; male, 175 cm: (175 - 80) * 0.7 = 66.5 kg.
        if (user.getGender().equals("female")) {
            standWeight = (user.getHeight() * 1.37f - 110.0f) * 0.45f;
        } else {
            standWeight = (user.getHeight() - 80) * 0.7f;
        }
        return standWeight;
    }
}
