/*
 * Maps a small mode number to three related encodings: a power-of-two bit flag, a zero-based array
 * index, and a code value. Each method is a pure lookup with no shared state, and each handles
 * numbers outside its table in its own way.
 */
package app.config;

public class CodeConverter {
    /**
     * 工况模式，转换为位标志值 2^n : 例：n=0的时候，返回1；n=3的时候，返回8；其他值原样返回
     *
     * @param n 工况模式
     * @return 1, 2, 4, 8, 16
     */
    public static int toBitFlag(int n) {
        int result;
        switch (n) {
            case 0:
                result = 1;
                break;
            case 1:
                result = 2;
                break;
            case 2:
                result = 4;
                break;
            case 3:
                result = 8;
                break;
            case 4:
                result = 16;
                break;
            // Numbers outside 0..4 come back unchanged, so the result alone can't tell which input
            // produced it; for example, both toBitFlag(3) and toBitFlag(8) return 8.
            default:
                result = n;
                break;
        }
        return result;
    }

    /**
     * 工况模式转换为数组的索引位置：n=1..4 返回 n-1，其他返回 0
     *
     * @param n 工况模式
     * @return 0, 1, 2, 3
     */
    public static int toIndex(int n) {
        int result;
        switch (n) {
            case 1:
                result = 0;
                break;
            case 2:
                result = 1;
                break;
            case 3:
                result = 2;
                break;
            case 4:
                result = 3;
                break;
            // Any unmapped input, including 0 and negatives, gives 0, the same result as n=1, so
            // an out-of-range mode silently selects the first slot.
            default:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * 转换成编码中实际的编码值
     *
     * @param n int
     * @return 工况所对应的实际值
     */
    public static int toCodeValue(int n) {
        int result;
        switch (n) {
            // Modes 1..5 map to n+9 (for example, 3 gives 12); any other input gives 0.
            case 1:
                result = 10;
                break;
            case 2:
                result = 11;
                break;
            case 3:
                result = 12;
                break;
            case 4:
                result = 13;
                break;
            case 5:
                result = 14;
                break;
            default:
                result = 0;
                break;
        }

        return result;
    }
}
