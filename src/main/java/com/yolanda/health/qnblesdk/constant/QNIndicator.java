/*
 * Catalogues body-composition indicators as triples of an integer type id, an English display name
 * and a unit string, all implicit public static final interface constants. Ids run 1–17 and then
 * 21–31, so 18–20 are unused, and a new indicator must take an id not already listed. Units are
 * percentages, masses in kg, energy in Kcal, or Chinese text.
 */
package com.yolanda.health.qnblesdk.constant;

public interface QNIndicator {


    //体重
    int TYPE_WEIGHT = 1;
    /**
     * Names are plain English literals usable directly as labels, and units are kept in separate
     * constants so a value and its unit can be formatted independently.
     */
    String TYPE_WEIGHT_NAME = "weight";
    String TYPE_WEIGHT_UNIT = "kg";

    //BMI
    int TYPE_BMI = 2;
    String TYPE_BMI_NAME = "BMI";
    String TYPE_BMI_UNIT = "";

    //脂肪率
    int TYPE_BODYFAT = 3;
    String TYPE_BODYFAT_NAME = "body fat rate";
    /**
     * Rate indicators such as this one use "%", while their mass counterparts later in the file,
     * such as TYPE_FAT_MASS_UNIT, use kg.
     */
    String TYPE_BODYFAT_UNIT = "%";

    //皮下脂肪率
    int TYPE_SUBFAT = 4;
    String TYPE_SUBFAT_NAME = "subcutaneous fat";
    String TYPE_SUBFAT_UNIT = "%";

    //内脏脂肪
    int TYPE_VISFAT = 5;
    String TYPE_VISFAT_NAME = "visceral fat";
    String TYPE_VISFAT_UNIT = "";

    //水分
    int TYPE_WATER = 6;
    String TYPE_WATER_NAME = "body water rate";
    String TYPE_WATER_UNIT = "%";

    //肌肉率
    int TYPE_MUSCLE = 7;
    String TYPE_MUSCLE_NAME = "muscle rate";
    String TYPE_MUSCLE_UNIT = "%";

    //骨量
    int TYPE_BONE = 8;
    String TYPE_BONE_NAME = "bone mass";
    String TYPE_BONE_UNIT = "kg";

    //基础代谢
    int TYPE_BMR = 9;
    String TYPE_BMR_NAME = "BMR";
    /**
     * The energy unit is spelled "Kcal" with a capital K, unlike the lowercase "kg" used for mass
     * units.
     */
    String TYPE_BMR_UNIT = "Kcal";

    //身材
    int TYPE_BODY_SHAPE = 10;
    String TYPE_BODY_SHAPE_NAME = "body type";
    String TYPE_BODY_SHAPE_UNIT = "";

    //蛋白指数
    int TYPE_PROTEIN = 11;
    String TYPE_PROTEIN_NAME = "protein";
    String TYPE_PROTEIN_UNIT = "%";

    //去脂体重
    int TYPE_LBM = 12;
    String TYPE_LBM_NAME = "lean body weight";
    String TYPE_LBM_UNIT = "kg";

    //肌肉量
    int TYPE_MUSCLE_MASS = 13;
    String TYPE_MUSCLE_MASS_NAME = "muscle mass";
    String TYPE_MUSCLE_MASS_UNIT = "kg";

    //检测的 身体年龄
    int TYPE_BODY_AGE = 14;
    String TYPE_BODY_AGE_NAME = "metabolic age";
    /**
     * Unlike the other units, this one and TYPE_HEART_RATE_UNIT are Chinese text rather than
     * ASCII, so any display must handle non-Latin characters.
     */
    String TYPE_BODY_AGE_UNIT = "岁";

    //分数
    int TYPE_SCORE = 15;
    String TYPE_SCORE_NAME = "health score";
    String TYPE_SCORE_UNIT = "";

    // 心率值
    int TYPE_HEART_RATE = 16;
    String TYPE_HEART_RATE_NAME = "heart rate";
    String TYPE_HEART_RATE_UNIT = "次/分";

    // 心率指数
    int TYPE_HEART_INDEX = 17;
    String TYPE_HEART_INDEX_NAME = "heart index";
    String TYPE_HEART_INDEX_UNIT = "";

    //脂肪量
    int TYPE_FAT_MASS_INDEX = 21;
    /**
     * From id 21 onward, the name constants keep the _INDEX suffix but the unit constants drop it,
     * so TYPE_FAT_MASS_INDEX_NAME pairs with TYPE_FAT_MASS_UNIT.
     */
    String TYPE_FAT_MASS_INDEX_NAME = "fat mass";
    String TYPE_FAT_MASS_UNIT = "kg";

    //肥胖程度
    int TYPE_OBESITY_DEGREE_INDEX = 22;
    String TYPE_OBESITY_DEGREE_INDEX_NAME = "obesity degree";
    String TYPE_OBESITY_DEGREE_UNIT = "%";

    //水含量
    int TYPE_WATER_CONTENT_INDEX = 23;
    String TYPE_WATER_CONTENT_INDEX_NAME = "water content";
    String TYPE_WATER_CONTENT_UNIT = "kg";

    //蛋白质量
    int TYPE_PROTEIN_MASS_INDEX = 24;
    String TYPE_PROTEIN_MASS_INDEX_NAME = "protein mass";
    String TYPE_PROTEIN_MASS_UNIT = "kg";

    //无机盐
    int TYPE_MINERAL_SALT_INDEX = 25;
    String TYPE_MINERAL_SALT_INDEX_NAME = "mineral salt";
    String TYPE_MINERAL_SALT_UNIT = "";

    //理想视觉体重
    int TYPE_BEST_VISUAL_WEIGHT_INDEX = 26;
    String TYPE_BEST_VISUAL_WEIGHT_INDEX_NAME = "best visual weight";
    String TYPE_BEST_VISUAL_WEIGHT_UNIT = "kg";

    //标准体重
    int TYPE_STAND_WEIGHT_INDEX = 27;
    String TYPE_STAND_WEIGHT_INDEX_NAME = "stand weight";
    String TYPE_STAND_WEIGHT_UNIT = "kg";

    //体重控制量
    int TYPE_WEIGHT_CONTROL_INDEX = 28;
    String TYPE_WEIGHT_CONTROL_INDEX_NAME = "weight control";
    String TYPE_WEIGHT_CONTROL_UNIT = "kg";

    //脂肪控制量
    int TYPE_FAT_CONTROL_INDEX = 29;
    String TYPE_FAT_CONTROL_INDEX_NAME = "fat control";
    String TYPE_FAT_CONTROL_UNIT = "kg";

    //肌肉控制量
    int TYPE_MUSCLE_CONTROL_INDEX = 30;
    String TYPE_MUSCLE_CONTROL_INDEX_NAME = "muscle control";
    String TYPE_MUSCLE_CONTROL_UNIT = "kg";

    //肌肉比率
    int TYPE_MUSCLE_MASS_RATE_INDEX = 31;
    String TYPE_MUSCLE_MASS_RATE_INDEX_NAME = "muscle mass rate";
    /**
     * Id 31 is a separate percentage from TYPE_MUSCLE (7), even though both are rates, so code
     * that matches on ids must treat them as different indicators.
     */
    String TYPE_MUSCLE_MASS_RATE_UNIT = "%";


}
