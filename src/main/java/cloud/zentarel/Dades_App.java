package cloud.zentarel;

// 0 email, 1 contactes desats, 2 dia de l'últim Desar, 3 "1" si encara no s'ha desat res,
// 4 nbd, 5 dia de l'últim desat correcte, 7 cinc estrelles acceptat, 8 Facebook acceptat
public class Dades_App {
    public String[] Data = {"0", "0", "0", "1", "0", "0", "0", "0", "0"};
}
