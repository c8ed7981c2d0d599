/*
 * Runs an endless dispatcher that polls an encrypted-name command file every 50 ms. It decrypts
 * the first line and splits it into action, machine, brand, IP and port. Then it starts the
 * matching reader or command thread and clears the file. Each started thread works on its own
 * afterwards; this loop does not keep any reference to it.
 */
package core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Clase PRINCIPAL en la cual se solicitan las acciones a ejecutar
 *
 */
public class Core {

    /**
     * @param args the command line arguments
     * @throws java.lang.InterruptedException
     * @throws java.lang.Exception
     */
    public static void main(String[] args) throws InterruptedException, Exception {
        String accion = "";
        String maquina = "";
        String marca = "";
        String ip = "";
        String puerto = "";
        Encry enc = new Encry();
        // File name is the encryption of "finit" plus ".dat".
        String Finit = enc.encrypt("finit").concat(".dat");

        while (true) {
            // A missing file throws FileNotFoundException, which is caught below, so the loop just
            // retries after 50 ms.
            try (BufferedReader br = new BufferedReader(new FileReader(Finit))) {
                String st;
                if (((st = enc.decrypt(br.readLine())) != null) && !("".equals(st))) {
                    String[] trama = st.split("\\|");
                    accion = trama[0].toLowerCase();
                    maquina = trama[1].toLowerCase();
                    marca = trama[2].toLowerCase();
                    ip = trama[3];
                    puerto = trama[4];
                }

                // Unknown brands fall through every branch, and the file is still cleared below.
                if ("captador".equals(maquina) && "open".equals(accion)) {
                    if ("capelec".equals(marca)) {
                        CcaptadorCapelec cc = new CcaptadorCapelec(ip, Integer.parseInt(puerto), true);
                        cc.start();
                    }
                    if ("brainbee".equals(marca)) {
                        CcaptadorBrainbee cc = new CcaptadorBrainbee(ip, Integer.parseInt(puerto), true);
                        cc.start();
                    }
                }

                if ("sonometro".equals(maquina) && "open".equals(accion) && "extech".equals(marca)) {
                    CsonometroExtech csExtech = new CsonometroExtech(ip, Integer.parseInt(puerto), true);
                    csExtech.start();
                }
                
                if ("luxometro".equals(maquina) && "open".equals(accion) && "combi".equals(marca)) {
                    CluxometroCombi clCombi = new CluxometroCombi(ip, Integer.parseInt(puerto), true);
                    clCombi.start();
                }
                
                // The action becomes the command and is already lowercased, so the device receives
                // it in lower case.
                if ("virtual".equals(maquina)) {
                    Ccommands cmd = new Ccommands(ip, accion);
                    cmd.start();
                }
                
                if ("bt".equals(maquina)) {
                    // Name, password, UART and bind come from the action split on "?", all
                    // lowercased; fewer than four parts throws and ends main.
                    String[] trama = accion.split("\\?");
                    String at_name = trama[0];
                    String at_pswd = trama[1];
                    String at_uart = trama[2];
                    String at_bind = trama[3];
                    CcommandsBT cmT = new CcommandsBT(ip, at_name, at_pswd, at_uart, at_bind);
                    cmT.start();
                }

                // A bad port number throws NumberFormatException before this point, so the file is
                // not cleared and the same line is retried every 50 ms.
                if (!("".equals(st))) {
                    // Writes a plain empty string, not an encrypted one, and resets the fields so
                    // the next pass does not dispatch again.
                    try (BufferedWriter wr = new BufferedWriter(new FileWriter(Finit, false))) {
                        wr.write("");
                        accion = "";
                        maquina = "";
                        marca = "";
                        ip = "";
                        puerto = "";
                    }
                }

            } catch (IOException | NumberFormatException e) {
            }
            Thread.sleep(50);
        }
    }

}
