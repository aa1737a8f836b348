/*
 * Produces one device id per install and keeps it in the "tocoopcelebrity" preferences under
 * "did". It tries, in order, the cached value, the hardware serial, the Android ID, an id stored
 * in an INSTALLATION file, and finally a random UUID. Whatever it gets is turned into a name-based
 * UUID with hyphens removed. It only saves and returns the result if the preference commit
 * succeeds, and returns "" on any failure.
 */
package com.rensabex.celebrity;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Generates a device id and keeps it in the shared preferences.
 */
public class DeviceIdGenerator {
    /**
     * an id that tied to the installation itself.
     */
    private static class SoftInstallationId {
        /**
         * Cached for the life of the process after the first read.
         */
        private static String softInstallationId;

        /**
         * Returns a unique ID for the current unique installation of the app.
         */
        public synchronized static String id(Context context) {
            // Synchronized so two threads cannot both find the file missing and write different
            // ids.
            if (softInstallationId == null) {
                try {
                    File installation = new File(context.getFilesDir(), "INSTALLATION");

                    // The file is written once with a random id; every later read returns that
                    // same id.
                    if (!installation.exists()) {
                        writeInstallationFile(installation);
                    }

                    softInstallationId = readInstallationFile(installation);
                } catch (Exception e) {
                    // Wraps I/O errors, which getDeviceId's catch then turns into an empty result.
                    throw new RuntimeException(e);
                }
            }

            return softInstallationId;
        }

        private static String readInstallationFile(File installation) throws IOException {
            RandomAccessFile f = new RandomAccessFile(installation, "r");
            try {
                // The buffer is sized to the whole file, which holds the 32 characters written
                // below.
                byte[] bytes = new byte[(int) f.length()];
                f.readFully(bytes);
                f.close();

                return new String(bytes);
            } finally {
                f.close();
            }
        }

        private static void writeInstallationFile(File installation) throws IOException {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(installation);
                // A random UUID without hyphens, giving 32 hex characters.
                String id = UUID.randomUUID().toString().replaceAll("-", "");
                out.write(id.getBytes());
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    /**
     * An Android ID equal to this value is rejected as bad.
     */
    private static final String EMULATOR_ANDROID_ID = "9774d56d682e549c";
    /**
     * A serial containing any of these substrings, compared after lowercasing, is rejected.
     */
    private static final String[] BAD_SERIAL_PATTERNS = {
            "1234567",
            "abcdef",
            "dead00beef"
    };

    public static String getDeviceId(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE);
            // Null until a first successful call has stored an id.
            String deviceId = sharedPreferences.getString("did", null);

            if (!Util.isNull(deviceId)) {
                // Return the previous valid generated device id.
                return deviceId;
            }

            // 1. get the hardware serial
            try {
                // If the field is missing, the NoSuchFieldError is swallowed and deviceId stays
                // null, which moves on to the Android ID; the "unknown" check covers builds that
                // report that value.
                deviceId = Build.SERIAL;
            } catch (NoSuchFieldError e) {
            }

            if (Util.isNull(deviceId) || TextUtils.isEmpty(deviceId) || deviceId.equalsIgnoreCase("unknown") || isBadSerial(deviceId)) {
                // 2. check android id
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                boolean badAndroidId = false;
                if (Util.isNull(deviceId) || TextUtils.isEmpty(deviceId)) {
                    badAndroidId = true;
                } else {
                    String stripped = deviceId.replace('0', ' ');
                    stripped = stripped.replace('-', ' ');
                    stripped = stripped.trim();
                    // Zeros and hyphens are replaced with spaces and trimmed, so an id made only
                    // of them, such as "0000000000000000", becomes empty and counts as bad.
                    badAndroidId = TextUtils.isEmpty(stripped);
                    // Any Android ID that is not exactly 16 characters is also rejected.
                    if (deviceId.equalsIgnoreCase(EMULATOR_ANDROID_ID) || deviceId.length() != 16) {
                        badAndroidId = true;
                    }
                }

                if (badAndroidId) {
                    // 3. find or create a pseudo device-local ID
                    deviceId = SoftInstallationId.id(context);
                    if (Util.isNull(deviceId) || TextUtils.isEmpty(deviceId)) {
                        // Last resort: a random id that is kept only through the preference write
                        // below.
                        deviceId = UUID.randomUUID().toString().replaceAll("-", "");
                    }
                }
            }

            // nameUUIDFromBytes is deterministic, so the same source id always gives the same 32
            // hex characters once hyphens are removed.
            deviceId = UUID.nameUUIDFromBytes(deviceId.getBytes()).toString().replaceAll("-", "");

            // If the commit fails, nothing is returned here and the method falls through to "", so
            // the next call starts over.
            if (context.getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).edit().putString("did", deviceId).commit()) {
                // Tells the backup service that preferences changed so the stored id can be
                // included in a backup.
                new BackupManager(context).dataChanged();
                return deviceId;
            }
        } catch (Exception exception) {
        }
        return "";
    }

    private static boolean isBadSerial(String serial) {
        if (TextUtils.isEmpty(serial)) {
            return true;
        }

        serial = serial.toLowerCase();
        // Matching is by substring, so "ABCDEF12" becomes "abcdef12", contains "abcdef", and is
        // rejected.
        for (String pat : BAD_SERIAL_PATTERNS) {
            if (serial.contains(pat)) {
                return true;
            }
        }

        return false;
    }
}
