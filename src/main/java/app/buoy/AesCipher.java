package app.buoy;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesCipher
{
    public static byte[] encrypt(String s)
    {
        byte[] encrypted = null;

        Cipher c;
        try {
            c = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            IvParameterSpec iv = new IvParameterSpec(AppConfig.aesIv);

            SecretKeySpec skeySpec = new SecretKeySpec(AppConfig.aesKey, "AES");
            c.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            encrypted = c.doFinal(s.getBytes());
        } catch (Exception ex) {
            System.out.println("[Exception]:" + ex.getMessage());
        }

        return encrypted;
    }
}
