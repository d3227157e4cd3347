package it.valrador.pizzaboyscpro.retroachievements;

import android.util.Log;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Client of the RetroAchievements web API (dorequest.php). The server address is read from the
 * system property "retroachievements.server" at each request, the real service by default.
 */
public class RetroAchievementsAPI {
    private static final String TAG = "PizzaRetroAchievements";
    private static final String DEFAULT_SERVER = "https://retroachievements.org";

    private static String user;
    private static String password;
    private static boolean hardcore;
    private static String token;

    public static void init(String user, String password, boolean hardcore, String token) {
        RetroAchievementsAPI.user = user;
        RetroAchievementsAPI.password = password;
        RetroAchievementsAPI.hardcore = hardcore;
        RetroAchievementsAPI.token = token;
    }

    /**
     * Sends r=login with the user and password given to init. Returns the server's answer, null
     * when no usable answer comes back.
     */
    public static RALogin login() {
        try {
            URL url = new URL(System.getProperty("retroachievements.server", DEFAULT_SERVER) + "/dorequest.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String body = "r=login&u=" + URLEncoder.encode(user, "UTF-8") + "&p=" + URLEncoder.encode(password, "UTF-8");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // A refused login comes back with an error status and its JSON answer in the body.
            InputStream is = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                RALogin login = new Gson().fromJson(reader, RALogin.class);
                if (login != null && login.Success)
                    token = login.Token;
                return login;
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot login to RetroAchievements", e);
            return null;
        }
    }
}
