/*
 * Builds one line from the device maker and model, Android release and SDK level, package name and
 * version, and the default locale. It then logs that line and writes it to the diagnostics log on
 * a new named thread, so execute returns at once.
 */
package app.communication.tasks;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

import app.communication.logging.AppLogger;
import shared.MobileVoip.Diagnostics;
import shared.MobileVoip.Diagnostics.DiagnosticCategory;
import shared.MobileVoip.MobileApplication;

/**
 * Writes the fingerprint of this installation (device, system and app version) to the
 * diagnostics log, in the background; AppUserControl runs it each time the user is logged on.
 */
public class FingerprintTask {
    private final MobileApplication app;

    public FingerprintTask(MobileApplication app) {
        this.app = app;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String fingerprint = getFingerprint();
                AppLogger.info("FINGERPRINT", fingerprint);
                Diagnostics.instance.write(DiagnosticCategory.User, fingerprint);
            }
        }, "FingerprintTask").start();
    }

    String getFingerprint() {
        // Stays empty when the package info cannot be read, so the line is still written.
        String sVersion = "";
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            sVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.error("FINGERPRINT", "no package info", e);
        }
        // Locale.US keeps the SDK number in ASCII digits whatever the device language; the default
        // locale is printed through its toString, such as en_US.
        return String.format(Locale.US, "Fingerprint: device=%s %s, android=%s (sdk %d), app=%s %s, locale=%s",
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                app.getPackageName(), sVersion, Locale.getDefault());
    }
}
