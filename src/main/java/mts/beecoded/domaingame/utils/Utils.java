package mts.beecoded.domaingame.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.SecureRandom;

/**
 * Shared settings and helpers of the app: the game server's address and key, the connection
 * check, and the random values a guest account is made of.
 */
public class Utils {

    /**
     * The game's web API. The system property "domaingame.baseURL" points the app at another
     * server; the default is this machine.
     */
    public static final String baseURL = System.getProperty("domaingame.baseURL", "http://127.0.0.1:8080/");

    /**
     * The key every call to the API sends first.
     */
    public static final String API_key = "domaingame-app-key";

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * A random device-style id: 16 hexadecimal digits.
     */
    public static String generateRandomUDID() {
        return String.format("%016x", random.nextLong());
    }

    /**
     * Random letters and digits of the given length.
     */
    public static String generateRandomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return builder.toString();
    }
}
