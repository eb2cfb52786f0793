/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding, using the key and IV bytes held in
 * AppConfig, and returns the ciphertext bytes.
 */
package app.buoy;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesCipher
{
    public static byte[] encrypt(String plainText)
    {
        byte[] encrypted = null;

        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            IvParameterSpec iv = new IvParameterSpec(AppConfig.aesIv);

            SecretKeySpec skeySpec = new SecretKeySpec(AppConfig.aesKey, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            encrypted = cipher.doFinal(plainText.getBytes());
        } catch (Exception ex) {
            System.out.println("[Exception]:" + ex.getMessage());
        }

        // Stays null when any step throws, for example when AppConfig.aesKey or aesIv is null or
        // not a length AES accepts, so callers must check for null.
        return encrypted;
    }
}
