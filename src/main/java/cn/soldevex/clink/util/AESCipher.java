/*
 * Decrypts Base64 text with AES in CBC mode and PKCS5 padding, using the UTF-8 bytes of a key
 * string and an IV string, and returns the plaintext or null on any failure. A small main method
 * runs decrypt on built-in sample values and prints the result.
 */
package cn.soldevex.clink.util;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCipher {
    public static void main(String[] args) {
        String src = "UkX/JsqhC5xOzt5v6zW4ZNwVB7e+C9RcFqk3Ocp/sGYD3PVOEcc2bqM0DrsbeIOjYzbZjrx03Qy7SPp6qOrw5ZE1IqjcV80WCSjj+1g5bb6lihM09nBgLjFlz5sEgiVwNvSqM9PSbp3gbj2PDY3nsnc66EQMfvDotMuI6ik0SK9dL8X+PuIlMkHOHp3LeTwDQ0z9dQaNr2kkPqx88fY+gHhj0a4JchC6O7FD2eq2/TwCceK3ztY1O1ax0oxGZRlye60V/oenYpGgHp63UyZK9Na7SVDWLdKP+oUG6Q0Nen2ykZFM4Rz2W/Q2dva8PW41AgEnZd/nITrJ0KiHnaFJgd4Y6rP3nHsKwsvw8aet2LxAE8P6Kyi9I8+Bs4GzOlyFC4qDR3O7Tt0PnRXNRtGRm7kAZYxV/0a3kDjF1cpMvR0zwHGoCpaR2oaDK+6lDOkrHQurYl5uLLqj3BMtNNwXOKwq4p5Is8bWLz7PEFCHdy9pZmpAS4v82Ljrp7Osk2etjbATStiB0/00yXp/E6T626Qw/hi6mBk5e9C+nEPmDMU=";
        String key = "YOUR_AES_KEY_16B";
        String iv = "0102030405060708";
        String decrypt = decrypt(src, key, iv);

        System.out.println(decrypt);

    }

    public static String decrypt(String cSrc, String cKey, String cIv) {
        String strDec = null;

        try {
            // Turns spaces back into '+', so Base64 whose plus signs became spaces, as URL form
            // decoding does, still decodes.
            cSrc = cSrc.replaceAll(" ", "+") ;
            if (cKey.length() > 16) {
                cKey = cKey.substring(0, 16);
            }
            // Key length is counted in characters: longer keys are cut to their first 16, and
            // shorter ones give null.
            if (cKey.length() != 16){
                return null;
            }
            // These patterns are the two-character text sequences backslash-n and backslash-r, not
            // real line breaks.
            cSrc = cSrc.replace("\\n\\r", "").replace("\\r","").replace("\\n","");
            Key key = new SecretKeySpec(cKey.getBytes("utf-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(cIv.getBytes("utf-8"));
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // 使用BASE64对密文进行解码
            byte[] buffer = Base64.decode(cSrc, Base64.NO_WRAP);
            // 解密
            try {
                byte[] dResult = cipher.doFinal(buffer);
                // The decrypted bytes are turned into text with the platform default charset.
                strDec = new String(dResult);
            } catch (Exception ex) {
                System.out.println(ex.toString());
                return null;
            }

        } catch (Exception ex) {
            System.out.println(ex.toString());
            return null;
        }

        return strDec;
    }
}
