/*
 * Converts text to and from hex-encoded AES ciphertext using one key fixed at class load. The
 * static initializer asks EncryptUtils for the key; that call also triggers loading the native
 * library. jiam encodes a string to bytes, encrypts, and renders uppercase hex; jiem parses the
 * hex, decrypts, and rebuilds the string. Both return null instead of throwing on any failure.
 */
package com.torvavio.ble.utils;

import com.dravanex.qnble.utils.QNLogUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class NewUtils {
    private static final String MY_ENCRY_ALGORITHM = "AES";
    private static final SecretKeySpec secretKey;

    static {
        String keyStr = "error";
        try {
            keyStr = EncryptUtils.getSoEncryptkey();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("NewUtils", "获取SO文件 key异常:" + e.getLocalizedMessage());
        }
        // The key bytes come from the platform default charset encoding of the key string, so
        // encrypting and decrypting sides must agree on that encoding.
        secretKey = new SecretKeySpec(keyStr.getBytes(), MY_ENCRY_ALGORITHM);
    }

    private NewUtils() {
    }

    private static byte[] encrypt(byte[] byteString) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A new Cipher is created per call, so the methods share no cipher state across threads.
        Cipher cipher = Cipher.getInstance(MY_ENCRY_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return cipher.doFinal(byteString);
    }

    private static byte[] decrypt(byte[] byteString) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(MY_ENCRY_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        return cipher.doFinal(byteString);
    }

    private static byte[] hexToBytes(String hex) {
        // Two hex characters per byte: "0A1F" gives {10, 31}. An odd-length input drops its last
        // character, and a non-hex pair throws NumberFormatException.
        byte[] byteOut = new byte[hex.length() / 2];
        for (int count = 0; count < byteOut.length; count++) {
            // Integer.valueOf of "FF" is 255, which byteValue narrows to -1, so values above 127
            // come out as the matching negative bytes.
            byteOut[count] = Integer.valueOf(hex.substring(count * 2, count * 2 + 2), 16).byteValue();
        }
        return byteOut;
    }

    private static void appendHexByte(StringBuffer stringBuffer, byte byteBunch) {
        String hexString = "0123456789ABCDEF";
        // The mask after the shift undoes sign extension: byte -1 shifted right by 4 is still -1,
        // masked to 15, giving "F", and the low nibble is also 15, so -1 becomes "FF".
        stringBuffer.append(hexString.charAt((byteBunch >> 4) & 0xf)).append(hexString.charAt(byteBunch & 0xf));
    }

    private static String bytesToHex(byte[] byteString) {
        if (byteString == null) {
            // A null array yields an empty string rather than null.
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer(byteString.length * 2);
        for (byte byteBunch : byteString) {
            appendHexByte(stringBuffer, byteBunch);
        }
        return stringBuffer.toString();
    }

    public static String jiam(String str) {
        try {
            // A null str throws inside the try and is caught, so jiam returns null for null input
            // as well as for cipher failures.
            byte[] byteRet = encrypt(str.getBytes());
            return bytesToHex(byteRet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String jiem(String secretStr) {
        if (secretStr == null) {
            return null;
        }
        try {
            // Non-hex text, wrong ciphertext length or padding errors are all caught below and
            // reported as null.
            byte[] byteRet = decrypt(hexToBytes(secretStr));
            return new String(byteRet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
