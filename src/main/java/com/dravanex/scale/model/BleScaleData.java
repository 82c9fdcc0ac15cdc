/*
 * Holds one measurement and works out its indicators in place. A decoder sets weight and
 * resistances through setters, then calls init, initHeightScale, initWithSecAthlete,
 * calcSpecialtyBodyData or an eight-electrode call, and these write bmi and the composition
 * fields. Every resistance path ends in calcFromResistance and then fillFromLeanMass, which turns
 * lean and skeletal muscle mass into the percentages, BMR, visceral level, body age, shape and
 * score. The weight-only path skips resistance and feeds fillFromLeanMass an estimated lean mass.
 * The public-resistance helpers, calcHeartIndex and calcBmi return values without storing them.
 * Parcel reading and writing must keep one field order.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.utils.QNLogUtils;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One body-composition measurement: what the scale sent (weight, resistances, heart rate, the
 * time, the algorithm code in {@code method}) and the indicators worked out from it for a user.
 * <p>
 * The indicators come from bioelectrical impedance with published equations: lean mass from
 * height²/R (Sun et al. 2003), skeletal muscle from height²/R (Janssen et al. 2000), BMR from lean
 * mass (Katch-McArdle), body fat from BMI alone where no resistance is given (Deurenberg et al.
 * 1991). Heights are in cm, weights in kg, resistances in ohm, percentages of body weight.
 * A weight of 0 or less, or a resistance outside {@link #MIN_RESISTANCE}..{@link #MAX_RESISTANCE},
 * leaves the composition indicators at 0.
 */
public class BleScaleData implements Parcelable, Cloneable {

    private static final String TAG = "BleScaleData";
    /** Whole-body resistances (50 kHz foot to foot) outside this window are not measurements. */
    private static final int MIN_RESISTANCE = 200;
    private static final int MAX_RESISTANCE = 1500;
    /** Segment resistances (one limb or the trunk) outside this window are not measurements. */
    private static final double MIN_SEGMENT_RESISTANCE = 10;
    private static final double MAX_SEGMENT_RESISTANCE = 1000;

    /** The app id the SDK was started with; some apps get their own rules (see BleUser.calcAge). */
    public static String NOW_APP_ID = "";

    /**
     * Class-wide and shared by every instance; initWithAthlete passes it on as the protein-floor
     * switch.
     */
    private static boolean adjustProtein;

    private double weight;
    private double bmi;
    private double bodyfat;
    private double subfat;
    private int visfat;
    private double water;
    private double muscle;
    private double bone;
    private int bmr;
    private int bodyShape;
    private double protein;
    private double lbm;
    private double muscleMass;
    private int bodyAge;
    private double score;
    private int heartRate;
    /**
     * Set only through setHeartIndex or a parcel; calcHeartIndex returns its value without storing
     * it.
     */
    private double heartIndex;
    /**
     * A measured height kept with the record; the calculations take height as a parameter and
     * never read or write this field.
     */
    private double height;
    private int heightMode;
    private String mac;
    private Date measureTime;
    /**
     * Every init variant sets this before any validity check, so it holds the new code even when
     * no indicator could be worked out.
     */
    private int method;
    /**
     * resistance50 is the only stored resistance the whole-body path reads, and calcBody holds it
     * to 200..1500 ohm.
     */
    private int resistance50;
    private int resistance500;
    private int trueResistance50;
    private int trueResistance500;
    private boolean hasMeasured;
    private double leftWeight;
    private int lbPrecision;
    private String originResistances;
    private boolean pregnantWoman;
    private boolean bathroom;
    private boolean holdBaby;
    /**
     * Not read by the calculations, which take gender from BleUser or a parameter; there, 1
     * selects the male coefficients.
     */
    private int gender;
    /**
     * Segment resistances at 20 and 100 kHz: RH and LH are the arms, T the trunk, RF and LF the
     * legs. Only the 20 kHz values enter calcEight.
     */
    private double resistanceRH20;
    private double resistanceRH100;
    private double resistanceLH20;
    private double resistanceLH100;
    private double resistanceT20;
    private double resistanceT100;
    private double resistanceRF20;
    private double resistanceRF100;
    private double resistanceLF20;
    private double resistanceLF100;
    /**
     * Segment outputs in kg, written only by calcEight or a parcel; they have no setters.
     */
    private double fatRH;
    private double fatLH;
    private double fatT;
    private double fatRF;
    private double fatLF;
    private double muscleRH;
    private double muscleLH;
    private double muscleT;
    private double muscleRF;
    private double muscleLF;

    public BleScaleData() {
    }

    public static boolean getAdjustProtein() {
        return adjustProtein;
    }

    /**
     * True when the scale sent the ten segment resistances of an eight-electrode measurement.
     */
    public boolean isEightData() {
        // Only the five 20 kHz values are tested; the 100 kHz ones may still be 0 when this
        // returns true.
        return resistanceRH20 > 0 && resistanceLH20 > 0 && resistanceT20 > 0
                && resistanceRF20 > 0 && resistanceLF20 > 0;
    }

    public void init(int method, BleUser user) {
        // Protocol type 0 only changes the log line.
        init(method, user, 0);
    }

    /**
     * Works out all indicators from weight and resistance50 for the user, with the user's height.
     * The protocol type only goes to the log.
     */
    public void init(int method, BleUser user, int protocolType) {
        QNLogUtils.logAndWrite(TAG, "init method " + method + " protocol " + protocolType);
        // method is stored before the null check, so a null user still records it while every
        // indicator keeps its earlier value.
        this.method = method;
        if (user == null) {
            return;
        }
        calcBody(user.getHeight(), user.calcAge(), user.getGender(), user.getAthleteType());
    }

    /**
     * Like init, with the height the height scale measured in place of the user's.
     */
    public void initHeightScale(int method, BleUser user, double height) {
        this.method = method;
        if (user == null) {
            return;
        }
        // Same flow as init, but the height comes from the argument and no log line is written;
        // the user's own height is ignored.
        calcBody(height, user.calcAge(), user.getGender(), user.getAthleteType());
    }

    /**
     * Indicators of a professional user (athlete type from the user) from resistance50.
     */
    public void calcSpecialtyBodyData(BleUser user) {
        // Unlike init, there is no null check and method is not updated; a null user throws here.
        calcBody(user.getHeight(), user.calcAge(), user.getGender(), user.getAthleteType());
    }

    public void initWithAthlete(int method, int height, int age, int gender, int athleteType) {
        // Delegates with the class-wide adjustProtein flag instead of a choice made per call.
        initWithSecAthlete(method, height, age, gender, athleteType, adjustProtein);
    }

    /**
     * Physique estimate from weight alone (no resistance): body fat from BMI, age and gender, the
     * rest from the lean mass that leaves. Athletes (type 1) carry a tenth less fat. With
     * adjustProtein the protein share keeps at least 16% of the lean mass.
     */
    public void initWithSecAthlete(int method, int height, int age, int gender, int athleteType, boolean adjustProtein) {
        this.method = method;
        // When weight or height is not positive, the indicators keep their earlier values; this
        // path needs no resistance.
        if (weight <= 0 || height <= 0) {
            return;
        }
        // bmi is rounded before use, so the rounding carries into the fat estimate; e.g. 175 cm
        // and 70 kg give 22.857, stored and used as 22.9.
        bmi = calcBmi(height, weight);
        // Worked example for a man (gender 1) aged 30 with bmi 22.9: 27.48 + 6.9 - 10.8 - 5.4 =
        // 18.18% fat.
        double fat = 1.2 * bmi + 0.23 * age - 10.8 * (gender == 1 ? 1 : 0) - 5.4;
        if (athleteType == 1) {
            // The athlete reduction comes before the clamp, so a 4% estimate becomes 3.6% and is
            // then raised back to 5%.
            fat = fat * 0.9;
        }
        fat = clamp(fat, 5, 75);
        // In the example, lean mass is 70 x (1 - 0.1818) = 57.274 kg and skeletal muscle 57.274 x
        // 0.56 = 32.07 kg; women use 0.50.
        double ffm = weight * (1 - fat / 100);
        double smm = ffm * (gender == 1 ? 0.56 : 0.50);
        fillFromLeanMass(ffm, smm, age, gender);
        // fillFromLeanMass has already rounded protein. In the example the floor is 57.274 x 16 /
        // 70 = 13.1, against a protein of 17.8, so protein stays.
        if (adjustProtein && protein < round1(ffm * 0.16 * 100 / weight)) {
            protein = round1(ffm * 0.16 * 100 / weight);
        }
    }

    /**
     * Whole-body indicators from resistance50; all stay 0 when weight, height or resistance50 is
     * out of range.
     */
    private void calcBody(double height, int age, int gender, int athleteType) {
        // An early return does not reset the composition fields: a fresh object shows 0, a reused
        // one its last results.
        if (weight <= 0 || height <= 0) {
            QNLogUtils.logAndWrite(TAG, "weight or height not valid: " + weight + " " + height);
            return;
        }
        // bmi is set before the resistance check, so a resistance outside the window still leaves
        // a valid bmi.
        bmi = calcBmi(height, weight);
        // Both ends of the window are inclusive: 200 and 1500 are used, 199 and 1501 are not.
        if (resistance50 < MIN_RESISTANCE || resistance50 > MAX_RESISTANCE) {
            QNLogUtils.logAndWrite(TAG, "resistance not valid, only bmi: " + resistance50);
            return;
        }
        calcFromResistance(height, age, gender, athleteType, resistance50);
    }

    private void calcFromResistance(double height, int age, int gender, int athleteType, double resistance) {
        // height squared over resistance, in cm²/ohm; e.g. 175 cm and 500 ohm give 30625 / 500 =
        // 61.25.
        double index = height * height / resistance;
        double ffm;
        if (gender == 1) {
            // Example for a man of 70 kg: -10.68 + 0.65 x 61.25 + 0.26 x 70 + 0.02 x 500 = 57.33
            // kg of lean mass.
            ffm = -10.68 + 0.65 * index + 0.26 * weight + 0.02 * resistance;
        } else {
            ffm = -9.53 + 0.69 * index + 0.17 * weight + 0.02 * resistance;
        }
        if (athleteType == 1) {
            // The athlete boost is applied before the clamp, so it can never lift lean mass above
            // 95% of weight.
            ffm = ffm * 1.03;
        }
        // Keeping lean mass between 25% and 95% of body weight means body fat always comes out
        // between 5% and 75%.
        ffm = clamp(ffm, weight * 0.25, weight * 0.95);
        // Same example, aged 30: 0.401 x 61.25 + 3.825 - 2.13 + 5.102 = 31.36 kg, then held
        // between 0 and the lean mass.
        double smm = 0.401 * index + 3.825 * (gender == 1 ? 1 : 0) - 0.071 * age + 5.102;
        fillFromLeanMass(ffm, clamp(smm, 0, ffm), age, gender);
    }

    /**
     * Lean mass ffm and skeletal muscle smm in kg give everything else: water is 73.2% of the lean
     * mass, bone 5% of it, protein what is left of it besides water and bone.
     */
    private void fillFromLeanMass(double ffm, double smm, int age, int gender) {
        // The caller must already have set bmi, because visfat and score read it; every caller in
        // this class sets bmi first.
        double fatMass = weight - ffm;
        lbm = round1(ffm);
        // Each percentage is of body weight; with weight 70 and lean mass 57.274, fat is 12.726
        // kg, that is 18.18%, stored as 18.2.
        bodyfat = round1(fatMass * 100 / weight);
        // Subcutaneous fat is 85% of the already rounded body fat: 18.2 gives 15.47, stored as
        // 15.5.
        subfat = round1(bodyfat * 0.85);
        double tbw = ffm * 0.732;
        water = round1(tbw * 100 / weight);
        bone = round1(ffm * 0.05);
        // Muscle mass is lean mass less the unrounded bone, so lbm can differ from bone +
        // muscleMass by one rounding step; the example gives 57.3 = 2.9 + 54.4.
        muscleMass = round1(ffm - ffm * 0.05);
        muscle = round1(smm * 100 / weight);
        // Protein always works out to 21.8% of lean mass (100 - 73.2 - 5), taken over weight; the
        // example gives 12.49 kg, that is 17.8.
        protein = round1((ffm - tbw - ffm * 0.05) * 100 / weight);
        // Example: 370 + 21.6 x 57.274 = 1607.1, rounded to 1607.
        bmr = (int) Math.round(370 + 21.6 * ffm);
        double standardFat = gender == 1 ? 15 : 22;
        // Level 1..30. Example with bmi 22.9, age 30, a man: 11.45 + 3 + 2 - 10 = 6.45, rounded to
        // 6.
        visfat = (int) clamp(Math.round(bmi * 0.5 + age * 0.1 + (gender == 1 ? 2 : 0) - 10), 1, 30);
        // Body age moves one year for every 2 points of fat above or below the standard, within 10
        // years either way and never under 3. Example: (18.2 - 15) / 2 = 1.6, rounded to 2, gives
        // 32.
        bodyAge = (int) clamp(age + Math.round((bodyfat - standardFat) / 2), Math.max(age - 10, 3), age + 10);
        // Levels 0, 1 and 2 mean under, within and over the standard plus or minus 5 points; for a
        // man that is under 10, 10 to 20, and over 20.
        int fatLevel = bodyfat < standardFat - 5 ? 0 : (bodyfat <= standardFat + 5 ? 1 : 2);
        double standardMuscle = gender == 1 ? 40 : 32;
        int muscleLevel = muscle < standardMuscle - 5 ? 0 : (muscle <= standardMuscle + 5 ? 1 : 2);
        // bodyShape runs 1..9 as 3 x fatLevel + muscleLevel + 1; in the example fat level 1 and
        // muscle 45.8 (over 45, level 2) give 6.
        bodyShape = fatLevel * 3 + muscleLevel + 1;
        // Example: 100 - 0.9 x 2 - 3.2 = 95.0; the floor of 50 applies before rounding.
        score = round1(clamp(100 - Math.abs(bmi - 22) * 2 - Math.abs(bodyfat - standardFat), 50, 100));
    }

    /**
     * Eight-electrode indicators: the whole-body ones from the sum of one arm, the trunk and one
     * leg at 20 kHz (both sides averaged), the segment ones (fat and muscle of each limb and the
     * trunk) from each segment's share. The measured resistances are kept.
     */
    public void calcEightData(BleUser user, boolean bleMode) {
        QNLogUtils.logAndWrite(TAG, "calcEightData ble " + bleMode);
        // Only the 20 kHz resistances are passed on; bleMode only reaches the log.
        calcEight(user, resistanceRH20, resistanceLH20, resistanceT20, resistanceRF20, resistanceLF20);
    }

    /**
     * calcEightData with another record's segment resistances (a visitor's last ones), leaving
     * this record's resistances as they are.
     */
    public void calcEightDataNotChangeRes(BleUser user, EightResistanceData data, boolean bleMode) {
        QNLogUtils.logAndWrite(TAG, "calcEightDataNotChangeRes ble " + bleMode);
        // A null data leaves every field as it was. Otherwise this record's indicators are
        // overwritten, even though its resistances are not.
        if (data == null) {
            return;
        }
        calcEight(user, data.getResistanceRH20(), data.getResistanceLH20(), data.getResistanceT20(),
                data.getResistanceRF20(), data.getResistanceLF20());
    }

    /**
     * Sets the segment resistances (20 kHz "low", 100 kHz otherwise) in the order the calibrator
     * hands them, then works out the eight-electrode indicators. The waist value is not a
     * segment of this model and is only logged.
     */
    public void calcSingleSpecialtyBodyData(BleUser user, double trunkLow, double rightLeg, double rightArm,
                                            double rightLegLow, double leftLeg, double leftArm, double leftArmLow,
                                            double trunk, double leftLegLow, double rightArmLow, double waist) {
        QNLogUtils.logAndWrite(TAG, "calcSingleSpecialtyBodyData waist " + waist);
        // The assignments follow the parameter order, not the field order, so an argument moved in
        // a call lands in another segment without any error.
        resistanceT20 = trunkLow;
        resistanceRF100 = rightLeg;
        resistanceRH100 = rightArm;
        resistanceRF20 = rightLegLow;
        resistanceLF100 = leftLeg;
        resistanceLH100 = leftArm;
        resistanceLH20 = leftArmLow;
        resistanceT100 = trunk;
        resistanceLF20 = leftLegLow;
        resistanceRH20 = rightArmLow;
        // Runs through the same validity checks as a scale record, so a 20 kHz value outside
        // 10..1000 ohm sets only bmi.
        calcEightData(user, true);
    }

    private void calcEight(BleUser user, double rh, double lh, double t, double rf, double lf) {
        // The order RH, LH, T, RF, LF is shared by share, part, fat and mus below and by the field
        // writes at the end.
        double[] seg = {rh, lh, t, rf, lf};
        // Returns before touching bmi when the user, weight or height is missing; a bad segment
        // further down still sets bmi.
        if (user == null || weight <= 0 || user.getHeight() <= 0) {
            return;
        }
        for (double r : seg) {
            if (r < MIN_SEGMENT_RESISTANCE || r > MAX_SEGMENT_RESISTANCE) {
                QNLogUtils.logAndWrite(TAG, "segment resistance not valid: " + r);
                bmi = calcBmi(user.getHeight(), weight);
                return;
            }
        }
        // Whole-body resistance is one averaged arm, the trunk and one averaged leg; e.g. arms
        // 300, trunk 25 and legs 250 give 300 + 25 + 250 = 575. This sum is not held to the
        // 200..1500 window used for resistance50, and it is not stored.
        double whole = ((rh + lh) / 2) + t + ((rf + lf) / 2);
        int age = user.calcAge();
        bmi = calcBmi(user.getHeight(), weight);
        // Must run before the share-out, which reads the muscleMass and bodyfat this call writes.
        calcFromResistance(user.getHeight(), age, user.getGender(), user.getAthleteType(), whole);
        // Each segment's lean mass is shared out by its conductance (1/R), weighted by the segment's
        // usual share of lean mass: arms 5%, trunk 50%, legs 20% each.
        double[] share = {0.05, 0.05, 0.5, 0.2, 0.2};
        double[] fat = new double[5];
        double[] mus = new double[5];
        double sum = 0;
        for (int i = 0; i < 5; i++) {
            // sum normalises the weighted conductances; e.g. arms 300, trunk 25 and legs 250 give,
            // in units of 1/30000, 5 + 5 + 600 + 24 + 24 = 658.
            sum += share[i] * (1 / seg[i]);
        }
        // Takes the rounded muscleMass and bodyfat just written, so the segments share out the
        // values that are shown.
        double leanMuscle = muscleMass;
        double fatMass = weight * bodyfat / 100;
        double[] part = new double[5];
        double[] fatWeight = new double[5];
        double fatSum = 0;
        for (int i = 0; i < 5; i++) {
            // part is the segment's fraction of muscle; in the example the trunk takes 600 / 658 =
            // 91.2%, each arm 0.8% and each leg 3.6%.
            part[i] = share[i] * (1 / seg[i]) / sum;
            // A segment that conducts less than its share holds more of the fat.
            fatWeight[i] = share[i] * share[i] / part[i];
            // share squared over part reduces to share x R x sum, and sum cancels in the division
            // below. Fat is therefore split in proportion to share x R: in the example 15, 15,
            // 12.5, 50 and 50 out of 142.5, which gives each leg 35.1%.
            fatSum += fatWeight[i];
        }
        for (int i = 0; i < 5; i++) {
            mus[i] = round1(leanMuscle * part[i]);
            // Each value is rounded on its own, so the five may not add up exactly to muscleMass
            // or to the fat mass; e.g. 12.74 kg of fat gives each leg 4.5.
            fat[i] = round1(fatMass * fatWeight[i] / fatSum);
        }
        muscleRH = mus[0];
        muscleLH = mus[1];
        muscleT = mus[2];
        muscleRF = mus[3];
        muscleLF = mus[4];
        fatRH = fat[0];
        fatLH = fat[1];
        fatT = fat[2];
        fatRF = fat[3];
        fatLF = fat[4];
    }

    /**
     * Cardiac index (l/min/m²) from heart rate, a stroke volume of 70 ml for men and 60 ml for
     * women, and the Mosteller body surface; rounded to a whole number. 0 without a heart rate.
     */
    public int calcHeartIndex(double height, int age, int gender, double weight, int heartRate) {
        // The parameters shadow the weight and heartRate fields; the stored values are not read
        // unless the caller passes them in.
        if (heartRate <= 0 || height <= 0 || weight <= 0) {
            return 0;
        }
        // Body surface in m²; e.g. 175 cm and 70 kg give the square root of 3.403, which is 1.845.
        double bsa = Math.sqrt(height * weight / 3600);
        // Stroke volume, in litres, drops 0.2 ml for each year past 30; e.g. a woman of 50 gets
        // 0.060 - 0.004 = 0.056.
        double strokeVolume = (gender == 1 ? 0.070 : 0.060) - Math.max(0, age - 30) * 0.0002;
        // Example for a man at 60 bpm: 60 x 0.070 / 1.845 = 2.28, returned as 2; the result is not
        // stored in heartIndex.
        return (int) Math.round(heartRate * strokeVolume / bsa);
    }

    /**
     * A public (uploaded) resistance: the resistance times ten plus a check digit made of the
     * resistance and the weight in tenths of a kg.
     */
    public int calcEncryptPublicResistance(double weight, int resistance) {
        // A resistance of 0 or less gives 0, which calcCalibrationPublicResistance also rejects.
        if (resistance <= 0) {
            return 0;
        }
        // Example: 500 ohm at 65.3 kg gives the check digit (3500 + 1959) mod 10 = 9, so the
        // public value is 5009.
        return resistance * 10 + checkDigit(weight, resistance);
    }

    /**
     * The resistance inside a public resistance; check it first with
     * calcCalibrationPublicResistance.
     */
    public double calcDecryptPublicResistance(double weight, int publicResistance) {
        // weight is not read. The division is on ints before widening, so 5009 gives 500.0 and the
        // check digit is dropped instead of becoming a fraction.
        return publicResistance / 10;
    }

    /**
     * 1 when the public resistance belongs to this weight (its check digit fits), else 0.
     */
    public int calcCalibrationPublicResistance(Double weight, int publicResistance) {
        if (weight == null || publicResistance <= 0) {
            return 0;
        }
        int resistance = publicResistance / 10;
        // Example: 5009 at 65.3 kg matches and gives 1; at 65.4 kg the check digit is (3500 +
        // 1962) mod 10 = 2, so the result is 0.
        return publicResistance % 10 == checkDigit(weight, resistance) ? 1 : 0;
    }

    /**
     * "public50,public500" for the two resistances.
     */
    public String encryptResistance(double weight, int resistance50, int resistance500) {
        // A non-positive resistance appears as 0, e.g. "5009,0".
        return calcEncryptPublicResistance(weight, resistance50) + "," + calcEncryptPublicResistance(weight, resistance500);
    }

    private static int checkDigit(double weight, int resistance) {
        // Weight is rounded to tenths first, so 65.34 and 65.3 give the same digit; the long
        // arithmetic keeps the sum from overflowing int.
        long w = Math.round(weight * 10);
        return (int) ((resistance * 7L + w * 3L) % 10);
    }

    /**
     * Height in cm; rounded half up to one decimal, e.g. 170 cm and 65 kg give 22.5.
     */
    public double calcBmi(double height, double weight) {
        // A height of 0 divides by zero; round1 turns the resulting infinity or NaN into 0.
        double h = height / 100;
        return round1(weight / (h * h));
    }

    private static double round1(double value) {
        // A BigDecimal cannot be built from "NaN" or "Infinity", so these map to 0 first.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 0;
        }
        // Going through String.valueOf rounds the value as printed: 2.45 becomes 2.5, while the
        // exact binary value just under 2.45 would round to 2.4.
        return new BigDecimal(String.valueOf(value)).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    private static double clamp(double value, double min, double max) {
        // When min exceeds max, the result is min.
        return Math.max(min, Math.min(max, value));
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getBmi() {
        return bmi;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    public double getBodyfat() {
        return bodyfat;
    }

    public void setBodyfat(double bodyfat) {
        this.bodyfat = bodyfat;
    }

    public double getSubfat() {
        return subfat;
    }

    public void setSubfat(double subfat) {
        this.subfat = subfat;
    }

    public int getVisfat() {
        return visfat;
    }

    public void setVisfat(int visfat) {
        this.visfat = visfat;
    }

    public double getWater() {
        return water;
    }

    public void setWater(double water) {
        this.water = water;
    }

    public double getMuscle() {
        return muscle;
    }

    public void setMuscle(double muscle) {
        this.muscle = muscle;
    }

    public double getBone() {
        return bone;
    }

    public void setBone(double bone) {
        this.bone = bone;
    }

    public int getBmr() {
        return bmr;
    }

    public void setBmr(int bmr) {
        this.bmr = bmr;
    }

    public int getBodyShape() {
        return bodyShape;
    }

    public void setBodyShape(int bodyShape) {
        this.bodyShape = bodyShape;
    }

    public double getProtein() {
        return protein;
    }

    public void setProtein(double protein) {
        this.protein = protein;
    }

    public double getLbm() {
        return lbm;
    }

    public void setLbm(double lbm) {
        this.lbm = lbm;
    }

    public double getMuscleMass() {
        return muscleMass;
    }

    public void setMuscleMass(double muscleMass) {
        this.muscleMass = muscleMass;
    }

    public int getBodyAge() {
        return bodyAge;
    }

    public void setBodyAge(int bodyAge) {
        this.bodyAge = bodyAge;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public double getHeartIndex() {
        return heartIndex;
    }

    public void setHeartIndex(double heartIndex) {
        this.heartIndex = heartIndex;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public int getHeightMode() {
        return heightMode;
    }

    public void setHeightMode(int heightMode) {
        this.heightMode = heightMode;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public int getResistance50() {
        return resistance50;
    }

    public void setResistance50(int resistance50) {
        this.resistance50 = resistance50;
    }

    public int getResistance500() {
        return resistance500;
    }

    public void setResistance500(int resistance500) {
        this.resistance500 = resistance500;
    }

    public int getTrueResistance50() {
        return trueResistance50;
    }

    public void setTrueResistance50(int trueResistance50) {
        this.trueResistance50 = trueResistance50;
    }

    public int getTrueResistance500() {
        return trueResistance500;
    }

    public void setTrueResistance500(int trueResistance500) {
        this.trueResistance500 = trueResistance500;
    }

    public boolean isHasMeasured() {
        return hasMeasured;
    }

    public void setHasMeasured(boolean hasMeasured) {
        this.hasMeasured = hasMeasured;
    }

    public void setLeftWeight(double leftWeight) {
        this.leftWeight = leftWeight;
    }

    public void setLbPrecision(int lbPrecision) {
        this.lbPrecision = lbPrecision;
    }

    public String getOriginResistances() {
        return originResistances;
    }

    public void setOriginResistances(String originResistances) {
        this.originResistances = originResistances;
    }

    public void setPregnantWoman(boolean pregnantWoman) {
        this.pregnantWoman = pregnantWoman;
    }

    public void setBathroom(boolean bathroom) {
        this.bathroom = bathroom;
    }

    public void setHoldBaby(boolean holdBaby) {
        this.holdBaby = holdBaby;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public double getResistanceRH20() {
        return resistanceRH20;
    }

    public void setResistanceRH20(double resistanceRH20) {
        this.resistanceRH20 = resistanceRH20;
    }

    public double getResistanceRH100() {
        return resistanceRH100;
    }

    public void setResistanceRH100(double resistanceRH100) {
        this.resistanceRH100 = resistanceRH100;
    }

    public double getResistanceLH20() {
        return resistanceLH20;
    }

    public void setResistanceLH20(double resistanceLH20) {
        this.resistanceLH20 = resistanceLH20;
    }

    public double getResistanceLH100() {
        return resistanceLH100;
    }

    public void setResistanceLH100(double resistanceLH100) {
        this.resistanceLH100 = resistanceLH100;
    }

    public double getResistanceT20() {
        return resistanceT20;
    }

    public void setResistanceT20(double resistanceT20) {
        this.resistanceT20 = resistanceT20;
    }

    public double getResistanceT100() {
        return resistanceT100;
    }

    public void setResistanceT100(double resistanceT100) {
        this.resistanceT100 = resistanceT100;
    }

    public double getResistanceRF20() {
        return resistanceRF20;
    }

    public void setResistanceRF20(double resistanceRF20) {
        this.resistanceRF20 = resistanceRF20;
    }

    public double getResistanceRF100() {
        return resistanceRF100;
    }

    public void setResistanceRF100(double resistanceRF100) {
        this.resistanceRF100 = resistanceRF100;
    }

    public double getResistanceLF20() {
        return resistanceLF20;
    }

    public void setResistanceLF20(double resistanceLF20) {
        this.resistanceLF20 = resistanceLF20;
    }

    public double getResistanceLF100() {
        return resistanceLF100;
    }

    public void setResistanceLF100(double resistanceLF100) {
        this.resistanceLF100 = resistanceLF100;
    }

    public double getFatRH() {
        return fatRH;
    }

    public double getFatLH() {
        return fatLH;
    }

    public double getFatT() {
        return fatT;
    }

    public double getFatRF() {
        return fatRF;
    }

    public double getFatLF() {
        return fatLF;
    }

    public double getMuscleRH() {
        return muscleRH;
    }

    public double getMuscleLH() {
        return muscleLH;
    }

    public double getMuscleT() {
        return muscleT;
    }

    public double getMuscleRF() {
        return muscleRF;
    }

    public double getMuscleLF() {
        return muscleLF;
    }

    @Override
    public Object clone() {
        try {
            // super.clone copies every field; the primitives and Strings need nothing more.
            BleScaleData copy = (BleScaleData) super.clone();
            // Date is mutable, so the copy gets its own, and changing one record's time leaves the
            // other as it was.
            copy.measureTime = measureTime == null ? null : new Date(measureTime.getTime());
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "BleScaleData{" +
                "weight=" + weight +
                ", bmi=" + bmi +
                ", bodyfat=" + bodyfat +
                ", subfat=" + subfat +
                ", visfat=" + visfat +
                ", water=" + water +
                ", muscle=" + muscle +
                ", bone=" + bone +
                ", bmr=" + bmr +
                ", bodyShape=" + bodyShape +
                ", protein=" + protein +
                ", lbm=" + lbm +
                ", muscleMass=" + muscleMass +
                ", bodyAge=" + bodyAge +
                ", score=" + score +
                ", heartRate=" + heartRate +
                ", heartIndex=" + heartIndex +
                ", height=" + height +
                ", heightMode=" + heightMode +
                ", mac=" + mac +
                ", measureTime=" + measureTime +
                ", method=" + method +
                ", resistance50=" + resistance50 +
                ", resistance500=" + resistance500 +
                ", trueResistance50=" + trueResistance50 +
                ", trueResistance500=" + trueResistance500 +
                ", hasMeasured=" + hasMeasured +
                ", leftWeight=" + leftWeight +
                ", lbPrecision=" + lbPrecision +
                ", originResistances=" + originResistances +
                ", pregnantWoman=" + pregnantWoman +
                ", bathroom=" + bathroom +
                ", holdBaby=" + holdBaby +
                ", gender=" + gender +
                ", resistanceRH20=" + resistanceRH20 +
                ", resistanceRH100=" + resistanceRH100 +
                ", resistanceLH20=" + resistanceLH20 +
                ", resistanceLH100=" + resistanceLH100 +
                ", resistanceT20=" + resistanceT20 +
                ", resistanceT100=" + resistanceT100 +
                ", resistanceRF20=" + resistanceRF20 +
                ", resistanceRF100=" + resistanceRF100 +
                ", resistanceLF20=" + resistanceLF20 +
                ", resistanceLF100=" + resistanceLF100 +
                ", fatRH=" + fatRH +
                ", fatLH=" + fatLH +
                ", fatT=" + fatT +
                ", fatRF=" + fatRF +
                ", fatLF=" + fatLF +
                ", muscleRH=" + muscleRH +
                ", muscleLH=" + muscleLH +
                ", muscleT=" + muscleT +
                ", muscleRF=" + muscleRF +
                ", muscleLF=" + muscleLF +
                "}";
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or moving a field
     * means changing both methods, or every later value shifts.
     */
    protected BleScaleData(Parcel in) {
        weight = in.readDouble();
        bmi = in.readDouble();
        bodyfat = in.readDouble();
        subfat = in.readDouble();
        visfat = in.readInt();
        water = in.readDouble();
        muscle = in.readDouble();
        bone = in.readDouble();
        bmr = in.readInt();
        bodyShape = in.readInt();
        protein = in.readDouble();
        lbm = in.readDouble();
        muscleMass = in.readDouble();
        bodyAge = in.readInt();
        score = in.readDouble();
        heartRate = in.readInt();
        heartIndex = in.readDouble();
        height = in.readDouble();
        heightMode = in.readInt();
        mac = in.readString();
        long tmeasureTime = in.readLong();
        // -1 stands for no date, so a Date of exactly -1 ms also reads back as null.
        measureTime = tmeasureTime == -1 ? null : new Date(tmeasureTime);
        method = in.readInt();
        resistance50 = in.readInt();
        resistance500 = in.readInt();
        trueResistance50 = in.readInt();
        trueResistance500 = in.readInt();
        // Booleans travel as one byte each, and any non-zero byte reads as true.
        hasMeasured = in.readByte() != 0;
        leftWeight = in.readDouble();
        lbPrecision = in.readInt();
        originResistances = in.readString();
        pregnantWoman = in.readByte() != 0;
        bathroom = in.readByte() != 0;
        holdBaby = in.readByte() != 0;
        gender = in.readInt();
        resistanceRH20 = in.readDouble();
        resistanceRH100 = in.readDouble();
        resistanceLH20 = in.readDouble();
        resistanceLH100 = in.readDouble();
        resistanceT20 = in.readDouble();
        resistanceT100 = in.readDouble();
        resistanceRF20 = in.readDouble();
        resistanceRF100 = in.readDouble();
        resistanceLF20 = in.readDouble();
        resistanceLF100 = in.readDouble();
        fatRH = in.readDouble();
        fatLH = in.readDouble();
        fatT = in.readDouble();
        fatRF = in.readDouble();
        fatLF = in.readDouble();
        muscleRH = in.readDouble();
        muscleLH = in.readDouble();
        muscleT = in.readDouble();
        muscleRF = in.readDouble();
        muscleLF = in.readDouble();
    }

    public static final Creator<BleScaleData> CREATOR = new Creator<BleScaleData>() {
        @Override
        public BleScaleData createFromParcel(Parcel in) {
            return new BleScaleData(in);
        }

        @Override
        public BleScaleData[] newArray(int size) {
            return new BleScaleData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(weight);
        dest.writeDouble(bmi);
        dest.writeDouble(bodyfat);
        dest.writeDouble(subfat);
        dest.writeInt(visfat);
        dest.writeDouble(water);
        dest.writeDouble(muscle);
        dest.writeDouble(bone);
        dest.writeInt(bmr);
        dest.writeInt(bodyShape);
        dest.writeDouble(protein);
        dest.writeDouble(lbm);
        dest.writeDouble(muscleMass);
        dest.writeInt(bodyAge);
        dest.writeDouble(score);
        dest.writeInt(heartRate);
        dest.writeDouble(heartIndex);
        dest.writeDouble(height);
        dest.writeInt(heightMode);
        dest.writeString(mac);
        // A null time is written as -1, matching the reader.
        dest.writeLong(measureTime == null ? -1 : measureTime.getTime());
        dest.writeInt(method);
        dest.writeInt(resistance50);
        dest.writeInt(resistance500);
        dest.writeInt(trueResistance50);
        dest.writeInt(trueResistance500);
        dest.writeByte(hasMeasured ? (byte) 1 : (byte) 0);
        dest.writeDouble(leftWeight);
        dest.writeInt(lbPrecision);
        dest.writeString(originResistances);
        dest.writeByte(pregnantWoman ? (byte) 1 : (byte) 0);
        dest.writeByte(bathroom ? (byte) 1 : (byte) 0);
        dest.writeByte(holdBaby ? (byte) 1 : (byte) 0);
        dest.writeInt(gender);
        dest.writeDouble(resistanceRH20);
        dest.writeDouble(resistanceRH100);
        dest.writeDouble(resistanceLH20);
        dest.writeDouble(resistanceLH100);
        dest.writeDouble(resistanceT20);
        dest.writeDouble(resistanceT100);
        dest.writeDouble(resistanceRF20);
        dest.writeDouble(resistanceRF100);
        dest.writeDouble(resistanceLF20);
        dest.writeDouble(resistanceLF100);
        dest.writeDouble(fatRH);
        dest.writeDouble(fatLH);
        dest.writeDouble(fatT);
        dest.writeDouble(fatRF);
        dest.writeDouble(fatLF);
        dest.writeDouble(muscleRH);
        dest.writeDouble(muscleLH);
        dest.writeDouble(muscleT);
        dest.writeDouble(muscleRF);
        dest.writeDouble(muscleLF);
    }
}
