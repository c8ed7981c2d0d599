/*
 * Stand-in del programa de control que maneja core.Core por archivos cifrados
 * con core.Encry: no es ese programa, solo lo que core necesita para correr.
 * Se corre con las clases del proyecto en el classpath, en el directorio de
 * trabajo de core.Core:
 *
 *   java -cp target/classes stubs/Controlador.java orden 'open|captador|capelec|127.0.0.1|5000'
 *   java -cp target/classes stubs/Controlador.java leer 127.0.0.1 5000
 *   java -cp target/classes stubs/Controlador.java cerrar 127.0.0.1 5000
 */
import core.Encry;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;

public class Controlador {

    public static void main(String[] args) throws Exception {
        Encry enc = new Encry();
        if ("orden".equals(args[0])) {
            escribir(enc.encrypt("finit").concat(".dat"), enc.encrypt(args[1]));
        } else {
            String base = args[1].replace(".", "").concat(args[2]);
            if ("leer".equals(args[0])) {
                try (BufferedReader br = new BufferedReader(new FileReader(enc.encrypt(base.concat("w")).concat(".dat")))) {
                    System.out.println(enc.decrypt(br.readLine()));
                }
            }
            if ("cerrar".equals(args[0])) {
                escribir(enc.encrypt(base.concat("r")).concat(".dat"), enc.encrypt("close"));
            }
        }
    }

    private static void escribir(String file, String val) throws Exception {
        try (BufferedWriter wr = new BufferedWriter(new FileWriter(file, false))) {
            wr.write(val);
        }
    }
}
