package core;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Clase encargada de cifrar y descifrar los nombres y el contenido de los
 * archivos .dat que se comparten con el programa de control
 *
 */
public class Encry {

    /**
     * Sixteen bytes make an AES-128 key.
     */
    private final SecretKeySpec clave = new SecretKeySpec("CoreLineaPrueba1".getBytes(StandardCharsets.UTF_8), "AES");

    /**
     * ECB has no IV, so equal text always gives equal hex and file names can be recomputed.
     */
    public String encrypt(String texto) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, clave);
        // en hexadecimal, para servir como nombre de archivo y como una sola linea
        return HexFormat.of().formatHex(cipher.doFinal(texto.getBytes(StandardCharsets.UTF_8)));
    }

    public String decrypt(String texto) throws Exception {
        // A null line, as readLine gives on an empty file, comes back null.
        if (texto == null) {
            return null;
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, clave);
        return new String(cipher.doFinal(HexFormat.of().parseHex(texto)), StandardCharsets.UTF_8);
    }
}
