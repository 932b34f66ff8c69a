package net;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the Wi-Fi networks the phone sees and the one it is connected to.
 */
public class WiFiAdmin {
    private final WifiManager wifiManager;

    public WiFiAdmin(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    // Networks of the last scan, one entry per scan result.
    public ArrayList<WiFiModel> getWiFiModels(Context context) {
        ArrayList<WiFiModel> models = new ArrayList<>();
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                models.add(new WiFiModel(result.SSID, result.frequency));
            }
        }
        return models;
    }

    /**
     * Returns the connected network's name without the quotes the platform puts around it, or ""
     * when not connected.
     */
    public static String getCurrentSsid(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return "";
        }
        String ssid = info.getSSID();
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static class WiFiModel {
        public String ssid;
        public int frequency;

        public WiFiModel(String ssid, int frequency) {
            this.ssid = ssid;
            this.frequency = frequency;
        }

        // 5 GHz channels lie above 4900 MHz.
        public boolean is5G() {
            return frequency > 4900;
        }
    }
}
