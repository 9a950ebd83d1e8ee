package interceptors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;

import app.garlavex.GarlaVexManager;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

/**
 * Adds the taxi server's client headers to every request: user agent, platform, application id,
 * client type and the key of the selected taxi company. The header names come from
 * TaxophoneApiParamsKeeper. The company is read on each request, so a change of company applies to
 * the next call.
 */
public class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Context context = TaxophoneApplication.instance();
        String groupName = GarlaVexManager.getInstance().getSelectedGroupName();

        Request request = chain.request().newBuilder()
                .header(TaxophoneApiParamsKeeper.userAgentHeader(), buildUserAgent(context))
                .header(TaxophoneApiParamsKeeper.platformIdHeader(), TaxophoneApiParamsKeeper.platformIdHeaderValue())
                .header(TaxophoneApiParamsKeeper.applicationIdHeader(), context.getPackageName())
                .header(TaxophoneApiParamsKeeper.clientTypeIdHeader(), TaxophoneApiParamsKeeper.clientTypeTaxophoneValue())
                // No company selected yet sends an empty key, so the header is always present.
                .header(TaxophoneApiParamsKeeper.keyHeader(), groupName == null ? "" : groupName)
                .build();
        return chain.proceed(request);
    }

    private static String buildUserAgent(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        return TaxophoneApiParamsKeeper.buildUserAgent(version, Build.MANUFACTURER, Build.MODEL,
                Build.VERSION.RELEASE, context.getResources().getDisplayMetrics().density);
    }
}
