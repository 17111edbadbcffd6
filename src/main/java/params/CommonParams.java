package params;

import android.accounts.Account;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fields put on every log record: where it comes from, app version, device, region and account.
 */
public class CommonParams {
    private final Map<String, String> mParams;

    private CommonParams(Map<String, String> params) {
        mParams = params;
    }

    /**
     * The name of the running process, so records of the app's processes can be told apart; empty
     * below API 28, which cannot tell it.
     */
    public static String source() {
        return Build.VERSION.SDK_INT >= 28 ? Application.getProcessName() : "";
    }

    public static Map<String, String> wrap(Context context, String source) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("source", source);
        try {
            params.put("version", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            params.put("version", "unknown");
        }
        params.put("model", Build.MODEL);
        return params;
    }

    /**
     * account is null while nobody is signed in or before init; only a hash of its name is kept.
     */
    public static CommonParams create(Context context, Account account, Map<String, String> params) {
        Map<String, String> all = new LinkedHashMap<>(params);
        all.put("region", context.getResources().getConfiguration().getLocales().get(0).getCountry());
        all.put("account", account == null ? "none" : Integer.toHexString(account.name.hashCode()));
        return new CommonParams(all);
    }

    @Override
    public String toString() {
        return mParams.toString();
    }
}
