package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Reglas de Encry de las que dependen los nombres y el contenido de los .dat
 *
 */
public class EncryTest {

    @Test
    public void cifraSiempreIgualEnUnaLineaYRecuperaElTexto() throws Exception {
        Encry enc = new Encry();
        String cifrado = enc.encrypt("127001" + "8080w");
        assertEquals(cifrado, new Encry().encrypt("127001" + "8080w"));
        assertTrue(cifrado.matches("[0-9a-zA-Z_-]+"));

        String trama = "\u0002L123.4\u0003\u0000\u0000";
        assertEquals(trama, enc.decrypt(enc.encrypt(trama)));
        assertEquals("", enc.decrypt(enc.encrypt("")));
        assertNull(enc.decrypt(null));
    }
}
