/*
 * Downloads url into update.apk in the app cache on the calling thread, replacing any earlier
 * copy. It then has the UI thread start a package-archive viewer on the file through a
 * FileProvider content URI. A failed download is logged, and nothing starts.
 */
package unnamed;

import android.content.Intent;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import p4d.stev.apk_otp.MainActivity;

public final class UpdateChecker implements Runnable {
    private final String url;
    private final MainActivity activity;

    public UpdateChecker(String url, MainActivity activity, int unused) {
        this.url = url;
        this.activity = activity;
    }

    @Override
    public void run() {
        File apk = new File(activity.getCacheDir(), "update.apk");
        // InitTask.open throws on any status other than 200, so such answers end here too.
        try (InputStream body = InitTask.open(url)) {
            Files.copy(body, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Log.e("UpdateChecker", "Update download failed", e);
            return;
        }
        // The read grant lets the installer open the content URI. NEW_TASK lets it start as its
        // own task.
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(activity, "p4d.stev.apk_otp.fileprovider", apk),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.runOnUiThread(() -> activity.startActivity(install));
    }
}
