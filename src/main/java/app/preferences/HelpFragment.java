/*
 * Help page whose three entries share one click listener, keyed by preference key: a
 * getting-started article in a custom tab, the open-source licence list, and a feedback email. For
 * feedback, device and account details are written to a text file in the external cache and
 * exposed through a FileProvider URI. Read access is granted to every app that can take the mailto
 * intent, and the email app is then started with that file attached. If the file can't be written,
 * the email is sent without an attachment.
 */
package app.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.util.AppLog;
import app.util.AppUtils;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import io.gong.mobileapp.GongApplication;
import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import io.sentry.instrumentation.file.SentryFileWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class HelpFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.help_pref_page, rootKey);

        findPreference("getting_started").setOnPreferenceClickListener(this);
        findPreference("acknowledgements").setOnPreferenceClickListener(this);
        findPreference("send_feedback").setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // An unknown key does nothing but still returns true, so the click is treated as consumed.
        switch (preference.getKey()) {
            case "getting_started":
                AppUtils.openCustomTabUrl(getContext(), "https://help.vendor.example/hc/en-us/articles/360045896432");
                break;
            case "acknowledgements":
                startActivity(new Intent(getContext(), OssLicensesMenuActivity.class));
                break;
            case "send_feedback":
                sendFeedbackEmail();
                break;
        }
        return true;
    }

    public void sendFeedbackEmail() {
        // The application context serves the package-manager query and the URI grants. The
        // fragment's own startActivity and context are used for launching and for the toast.
        Context context = GongApplication.getContext();
        Uri attachment = createInfoAttachment();

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: URI limits the matches to email apps. The recipient
        // and subject travel as extras.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@vendor.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Hey, I had a thought!");
        emailIntent.putExtra(Intent.EXTRA_STREAM, attachment);

        // Besides the grant flag on the intent, each matching app gets explicit read permission on
        // the attachment URI. When createInfoAttachment returned null, no grants are made and
        // EXTRA_STREAM carries null.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (attachment != null) {
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, attachment, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        // this ensures that there is an available activity to handle the intent
        if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
            startActivity(emailIntent);
        } else {
            Toast.makeText(getContext(), "Can't send email, no suitable app found", Toast.LENGTH_SHORT).show();
            AppLog.logException(new RuntimeException("No email activity found - user can't send feedback"));
        }
    }

    /**
     * Returns null on any IOException. The file name is fixed, so each call overwrites the
     * previous info.txt. Try-with-resources closes the writer before the URI is built.
     * FileProvider throws if the authority string doesn't match a declared provider.
     */
    private Uri createInfoAttachment() {
        Uri emailAttachUri = null;
        try {
            File externalCacheDir = GongApplication.getContext().getExternalCacheDir();
            File infoFile = new File(externalCacheDir, "info.txt");

            try (OutputStreamWriter fileWriter = new SentryFileWriter(infoFile)) {
                fileWriter.append(buildDeviceInfo());
                fileWriter.flush();
            }

            emailAttachUri = FileProvider.getUriForFile(GongApplication.getContext(), "io.gong.mobileapp.provider", infoFile);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            AppLog.logException(new RuntimeException("Could not create attachment:" + ioException.getLocalizedMessage()));
        }
        return emailAttachUri;
    }

    /**
     * Builds one "label: value" line per property, for example "API version: 30". Only the final
     * timezone line has no trailing newline.
     */
    private String buildDeviceInfo() {
        StringBuilder buf = new StringBuilder();
        buf.append("Device Brand: ").append(Build.BRAND).append('\n');
        buf.append("Device Model: ").append(Build.MODEL).append('\n');
        buf.append("Fingerprint: ").append(Build.FINGERPRINT).append('\n');
        buf.append("API version: ").append(Build.VERSION.SDK_INT).append('\n');
        buf.append("App Version: ").append(AppUtils.getAppVersionName(getContext())).append('\n');
        buf.append("User ID: ").append(AppModel.getInstance().getUser().getId()).append('\n');
        buf.append("Company ID: ").append(AppModel.getInstance().getUser().getCompanyId()).append('\n');
        buf.append("Device Locale: ").append(Locale.getDefault()).append('\n');
        buf.append("Timezone: ").append(TimeZone.getDefault());
        return buf.toString();
    }
}
