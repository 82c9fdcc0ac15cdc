/*
 * Maps small state numbers onto a zero-based index or a single-bit mask.
 */
package com.yolanda.health.qnblesdk.mapping;

/**
 * 将部分公有值直接做一下转换
 */
public class CodeMapper {
    /**
     * 1 to 4 become 0 to 3; any other value also gives 0, the same as 1.
     */
    public static int toIndex(int state) {
        switch (state) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
        }
        return 0;
    }

    /**
     * 1, 2 and 3 give 2, 4 and 8; any other value gives 1.
     */
    public static int toBitMask(int state) {
        switch (state) {
            case 1:
                return 1 << 1;
            case 2:
                return 1 << 2;
            case 3:
                return 1 << 3;
        }
        return 1;
    }
}
