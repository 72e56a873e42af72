/*
 * Builds a random string of the given length from upper- and lower-case ASCII letters and digits.
 */
package app.gun;

import java.util.Random;

public class RandomStrings {
    /**
     * 生成制定长度的任意字符串。
     *
     * @param length 字符串长度
     * @return 随机字符串
     */
    public static String randomString(int length) {
        String base = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // nextInt(62) returns 0 to 61, so each of the 62 characters is equally likely; a
            // length of zero or less gives an empty string.
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }
}
