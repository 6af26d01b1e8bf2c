/*
 * Gives the device two identifiers kept in the "device" SharedPreferences: a MAC-style address and
 * a random secret of 32 hex digits. Each is created on the first call and returned unchanged
 * afterwards. Both methods are synchronized on the class, so concurrent first calls in one process
 * cannot store two different values.
 */
package br.app.uautv.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.NetworkInterface;
import java.security.SecureRandom;

/** Identidade do aparelho no painel: MAC (cabo ou Wi-Fi, ou um gerado) e um segredo. Fixos por instalação. */
public final class DeviceId {
    private static final String PREF = "device";
    private static final SecureRandom RND = new SecureRandom();

    private DeviceId() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** "xx:xx:xx:xx:xx:xx" em minúsculas; o primeiro valor é gravado e volta igual depois. */
    public static synchronized String mac(Context c) {
        String mac = sp(c).getString("mac", null);
        if (mac != null) return mac;
        mac = hardware();
        if (mac == null) {
            byte[] b = new byte[6];
            RND.nextBytes(b);
            // Administrado localmente e unicast, como os endereços que o Android inventa.
            b[0] = (byte) ((b[0] & 0xFC) | 0x02);
            mac = hex(b, ":");
        }
        // apply() writes to disk later, but the in-memory preferences hold the value at once, so
        // the next call returns it.
        sp(c).edit().putString("mac", mac).apply();
        return mac;
    }

    public static synchronized String secret(Context c) {
        String s = sp(c).getString("secret", null);
        if (s != null) return s;
        // 16 random bytes give 32 lowercase hex characters with no separator.
        byte[] b = new byte[16];
        RND.nextBytes(b);
        s = hex(b, "");
        sp(c).edit().putString("secret", s).apply();
        return s;
    }

    /** MAC real do cabo ou do Wi-Fi; o Android 6+ esconde o verdadeiro atrás de 02:00:00:00:00:00 ou null. */
    private static String hardware() {
        // The wired interface is tried first, so eth0 wins when both report a usable address.
        for (String name : new String[]{"eth0", "wlan0"}) {
            try {
                NetworkInterface ni = NetworkInterface.getByName(name);
                byte[] b = ni == null ? null : ni.getHardwareAddress();
                if (b == null || b.length != 6) continue;
                String mac = hex(b, ":");
                // The placeholder and an all-zero address are both skipped, moving on to the next
                // interface or, after the loop, to a generated address.
                if (!mac.equals("02:00:00:00:00:00") && !mac.equals("00:00:00:00:00:00")) return mac;
            } catch (Exception ignored) {}
        }
        return null;
    }

    private static String hex(byte[] b, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if (i > 0) sb.append(sep);
            // Masking with 0xFF prevents sign extension, so the byte -1 prints as "ff".
            sb.append(String.format("%02x", b[i] & 0xFF));
        }
        return sb.toString();
    }
}
