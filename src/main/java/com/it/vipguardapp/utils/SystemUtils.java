/*
 * Static Android helpers that launch system intents (mail, phone call, map view, download), check
 * and request runtime permissions, show alert dialogs, hide the soft keyboard and turn an image
 * URI into a scaled JPEG temporary file. The only shared state is the pair of static lock fields:
 * acquireWakelock fills them and releaseWakeLock releases and clears them, so the two calls are
 * meant to be paired. The tryCatch wrappers run a block and log any Exception through Debug.LogE
 * instead of throwing it, and both lock methods run inside them. Each has*Permissions check has a
 * matching request* method, whose result comes back to the fragment's or activity's permission
 * callback with the given request code.
 */
package com.it.vipguardapp.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.it.vipguardapp.R;
import com.it.vipguardapp.support.CommonConstants;
import com.it.vipguardapp.support.Debug;
import com.it.vipguardapp.support.helpers.VoidMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public final class SystemUtils {

    /**
     * Log tag plus the tags given to the wake lock and the Wi-Fi lock.
     */
    private static final String
            TAG = "SystemUtils",
            POWER_LOCK = "ssg:power_lock", WIFI_LOCK = "ssg:wifi_lock";
    /**
     * Process-wide lock shared by acquireWakelock and releaseWakeLock; null when no lock is held.
     */
    private static PowerManager.WakeLock wakeLock;
    private static WifiManager.WifiLock wifiLock;

    private SystemUtils() {
    }

    /**
     * The message/rfc822 type limits the chooser to mail-capable apps, and EXTRA_EMAIL is only
     * added when at least one recipient is given. If no activity handles the chooser,
     * startActivity throws ActivityNotFoundException to the caller.
     */
    public static void sendMail(@NonNull final Context context, @NonNull final String subject, @NonNull final String message, @NonNull final String chooserTitle, @NonNull final String... recipients) throws ActivityNotFoundException {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        if (recipients.length > 0)
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        context.startActivity(Intent.createChooser(emailIntent, chooserTitle));
    }

    /**
     * Releases a wakelock after it acquired a partial wake lock
     * and a wifi lock
     */
    public static void releaseWakeLock() {
        tryCatch(TAG, () -> {
            // Each field is cleared after release, so a second call finds null and skips that
            // lock. Any exception is logged by tryCatch rather than thrown.
            if (wakeLock != null) wakeLock.release();
            wakeLock = null;
            if (wifiLock != null) wifiLock.release();
            wifiLock = null;
        });
    }

    /**
     * Both locks are acquired without a timeout and stay held until releaseWakeLock is called. Any
     * lock already held is released first, so repeated calls do not stack acquisitions. If
     * PowerManager is unavailable the method returns before the Wi-Fi lock is taken.
     */
    @SuppressLint("WakelockTimeout")
    public static void acquireWakelock(@NonNull final Context context) {
        tryCatch(TAG, () -> {
            if (wakeLock != null) wakeLock.release();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) return;
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, POWER_LOCK);
            wakeLock.acquire();

            if (wifiLock != null) wifiLock.release();
            WifiManager wifimgr = ContextCompat.getSystemService(context.getApplicationContext(), WifiManager.class);
            if (wifimgr == null) return;
            // WIFI_MODE_FULL asks the system to keep the Wi-Fi radio active while the lock is
            // held.
            wifiLock = wifimgr.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK);
            wifiLock.acquire();
        });
    }

    @RequiresPermission(Manifest.permission.CALL_PHONE)
    public static boolean makePhoneCall(@Nullable final Context context, @NonNull String number) {
        boolean success = false;
        if (context != null && !number.isEmpty()) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // A number that neither starts with 0 nor contains + gets a leading 0. For example,
            // 5551234 becomes 05551234, while +15551234 and 05551234 stay unchanged.
            if (!number.trim().startsWith("0") && !number.trim().contains("+"))
                number = "0".concat(number);
            callIntent.setData(Uri.parse("tel:" + number));
            // The call starts only when CALL_PHONE is granted. True is returned only in that case,
            // and an empty number or a null context returns false. Exceptions from startActivity
            // are not caught.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                context.startActivity(callIntent);
                success = true;
            }

        }
        return success;
    }

    public static boolean hasCapturePermissions(@Nullable final Context context) {
        // True only when storage write and camera are both granted; a null context gives false.
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWritePermissions(@Nullable final Context context) {
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The last path segment of the URL is used as the notification title, the description and the
     * file name under the public Downloads directory. For example, a URL whose path ends in
     * /files/report.pdf is saved as report.pdf. The download may use Wi-Fi or mobile data, but not
     * roaming. The returned id is the one DownloadManager assigns in enqueue.
     */
    public static long startDownload(@NonNull final DownloadManager manager, @NonNull final String url) {
        Uri downloadUri = Uri.parse(url);
        String localPath = downloadUri.getLastPathSegment();
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)
                .setTitle(localPath)
                .setDescription("Downloading " + localPath)
                .setVisibleInDownloadsUi(true)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, localPath)
                .allowScanningByMediaScanner();

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        return manager.enqueue(request);
    }

    @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    @SuppressLint("MissingPermission")
    @NonNull
    public static File handleUriForImage(@NonNull final Activity activity, @NonNull final Uri uri) throws Exception {
        // The bitmap is decoded to fit the attachment width and height limits in CommonConstants,
        // then written as JPEG at the attachment quality into a new temporary file. Any failure in
        // decoding, compressing or writing is thrown to the caller.
        File file = FileUtils.createTempFile();
        WeakReference<Bitmap> ref;
        // The stream is closed even when decoding or compressing throws.
        try (OutputStream os = new FileOutputStream(file)) {
            ref = ImageUtils.getImage(activity, uri, CommonConstants.MAX_ATTACHMENT_WIDTH, CommonConstants.MAX_ATTACHMENT_HEIGHT);
            ref.get().compress(Bitmap.CompressFormat.JPEG, CommonConstants.MAX_ATTACHMENT_QUALITY, os);
        }
        // Once the stream is closed, the bitmap's pixel memory is recycled, because the file holds
        // the only needed copy.
        ref.get().recycle();
        ref.enqueue();
        ref.clear();
        return file;
    }

    @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    @SuppressLint("MissingPermission")
    @NonNull
    public static File handleUriForImage(@NonNull final Activity activity, @NonNull final Uri uri, final int size, final int quality) throws Exception {
        // Same steps as the other overload, but the caller chooses the bounding size and the JPEG
        // quality.
        File file = FileUtils.createTempFile();
        WeakReference<Bitmap> ref;
        // The same size is passed for both width and height. The quality is handed to
        // Bitmap.compress, which takes 0 to 100. The stream is closed even when either throws.
        try (OutputStream os = new FileOutputStream(file)) {
            ref = ImageUtils.getImage(activity, uri, size, size);
            ref.get().compress(Bitmap.CompressFormat.JPEG, quality, os);
        }
        ref.get().recycle();
        ref.enqueue();
        ref.clear();
        return file;
    }

    /**
     * Catches Exception only, so Errors still propagate. The failure is logged under the caller's
     * tag.
     */
    public static void tryCatch(@NonNull final String TAG, @NonNull final VoidMethod tryMethod) {
        try {
            tryMethod.execute();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    /**
     * The catch block runs after the failure is logged, and an exception thrown inside it reaches
     * the caller.
     */
    public static void tryCatch(@NonNull final String TAG, @NonNull final VoidMethod tryMethod, @NonNull final VoidMethod catchMethod) {
        try {
            tryMethod.execute();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
            catchMethod.execute();
        }
    }

    /**
     * Unlike the previous overload, a failure inside the catch block is also logged and swallowed,
     * so this method never throws an Exception.
     */
    public static void tryCatchCatch(@NonNull final String TAG, @NonNull final VoidMethod tryMethod, @NonNull final VoidMethod catchMethod) {
        try {
            tryMethod.execute();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
            try {
                catchMethod.execute();
            } catch (Exception ex) {
                Debug.LogE(TAG, ex);
            }
        }
    }

    /**
     * Requires fine and coarse location both granted; a null context returns false.
     */
    public static boolean hasLocationPermissions(@Nullable final Context context) {
        return context != null &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The dialog cannot be cancelled, so it closes only through a button. Each button dismisses
     * the dialog first and then runs its callback, which may be null.
     */
    public static void displayAlert(@NonNull final Context context, @StringRes final int message, @StringRes final int positiveButton, @StringRes final int negativeButton, @Nullable final VoidMethod positiveMethod, @Nullable final VoidMethod negativeMethod) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(positiveButton, (dialog, which) -> {
            dialog.dismiss();
            if (positiveMethod != null) positiveMethod.execute();
        });

        builder.setNegativeButton(negativeButton, (dialog, which) -> {
            dialog.dismiss();
            if (negativeMethod != null) negativeMethod.execute();
        });

        builder.show();
    }

    public static void displayAlert(@NonNull final Context context, @NonNull final String message, @StringRes final int button, @Nullable final VoidMethod positiveMethod) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(button, (dialog, which) -> {
            dialog.dismiss();
            if (positiveMethod != null) positiveMethod.execute();
        });
        builder.show();
    }

    /**
     * The result is delivered to this fragment's onRequestPermissionsResult with REQUEST_CODE. The
     * Activity overloads below deliver it to the activity instead.
     */
    public static void requestLocationPermissions(@NonNull final Fragment fragment, final int REQUEST_CODE) {
        fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE);
    }

    public static void requestLocationPermissions(@NonNull final Activity activity, final int REQUEST_CODE) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE);
    }

    public static void requestWritePermissions(@NonNull final Fragment fragment, final int REQUEST_CODE) {
        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
    }

    public static void requestWritePermissions(@NonNull final Activity activity, final int REQUEST_CODE) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
    }

    public static void requestCapturePermissions(@NonNull final Fragment fragment, final int REQUEST_CODE) {
        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_CODE);
    }

    public static void requestCapturePermissions(@NonNull final Activity activity, final int REQUEST_CODE) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_CODE);
    }

    public static boolean hasCallPermissions(@Nullable final Context context) {
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCallPermission(@NonNull final Fragment fragment, final int REQUEST_CODE) {
        fragment.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CODE);
    }

    public static void requestCallPermission(@NonNull final Activity activity, final int REQUEST_CODE) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CODE);
    }

    public static void requestEnableLocation(@Nullable final Context context) {
        if (context == null) Debug.LogE(TAG, "requestEnableLocation context is null");
        else {
            // The negative action is an empty block, so Dismiss only closes the dialog. The
            // positive button opens the system location settings screen.
            SystemUtils.displayAlert(context, R.string.msg_gps_network_not_enabled, R.string.label_open_location_settings, R.string.label_dismiss,
                    () -> context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)),
                    () -> {
                    });
        }
    }

    public static boolean isGpsEnabled(@Nullable final Context context) {
        if (context == null) return false;
        LocationManager locationManager = ContextCompat.getSystemService(context, LocationManager.class);
        // Only the GPS provider is checked, so a device that has just network location on reports
        // false.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void hideKeyboard(@Nullable Context ctx, @Nullable View view) {
        if (ctx == null) return;
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Nothing happens without a window token, for example when the view is not attached to
            // a window.
            if (inputMethodManager == null || view == null || view.getWindowToken() == null) return;
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hideKeyboard(@Nullable Context ctx, @Nullable Dialog dialog) {
        if (ctx == null || dialog == null) return;
        InputMethodManager inputMethodManager = ContextCompat.getSystemService(ctx, InputMethodManager.class);
        // Uses the token of the dialog's focused view; nothing happens when the dialog has no
        // focus.
        if (inputMethodManager != null && dialog.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), 0);
        }
    }

    @NonNull
    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    public static String getPhoneNumber(@Nullable Context context) {
        // Returns an empty string for a null context, a missing TelephonyManager or any exception,
        // such as a SecurityException thrown when READ_PHONE_STATE is missing. The number read
        // from the device is passed through StringUtils.nonNull.
        if (context == null) return "";
        try {
            TelephonyManager telephonyManager = ContextCompat.getSystemService(context, TelephonyManager.class);
            return telephonyManager != null ? StringUtils.nonNull(telephonyManager.getLine1Number()) : "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void viewInGoogleMaps(@NonNull final Context context, @NonNull final LatLng origin, @NonNull final LatLng destination) {
        // Origin and destination are written as latitude,longitude pairs, so an origin of (1.5,
        // 2.5) gives saddr=1.5,2.5. Any app registered for this URL, such as a browser or a maps
        // app, may open it.
        String uri = "http://maps.google.com/maps?saddr=" + origin.latitude + "," + origin.longitude + "&daddr=" + destination.latitude + "," + destination.longitude;
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
}
