/*
 * Maps small position numbers to derived codes through switch tables. The three conversions are a
 * bit number to its single-bit mask, a 1-based key to a mode code, and a 1-based key to a 0-based
 * index.
 */
package com.yolanda.health.qnblesdk.mapping;

/**
 * 数据转换辅助类
 */
public class ValueConverter {
    /**
     * 将位编号(0~3) 转为位掩码
     */
    public static int toBitMask(int position) {
        switch (position) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 8;
            default:  // 默认仍然返回原位置
                // Example: 5 returns 5, not 32, so callers cannot tell a mask from a
                // passed-through position.
                return position;
        }
    }


    /**
     * 键位置转换成模式代码
     *
     * @param position 1-4键
     * @return 10 -13 模式代码
     */
    public static int toModeCode(int position) {
        switch (position) {
            case 1:
                return 10;
            case 2:
                return 11;
            case 3:
                return 12;
            case 4:
                return 13;
            default:
                // Any other key gives 0, which lies outside the 10-13 code range.
                return 0;
        }
    }

    /**
     * Keys 1-4 become 0-3. Any other value, including 0, also maps to 0, so an invalid key looks
     * the same as key 1.
     */
    public static int toZeroBasedIndex(int position) {
        switch (position) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            default:
                return 0;
        }
    }
}
