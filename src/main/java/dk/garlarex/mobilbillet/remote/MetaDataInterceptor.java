/*
 * Adds a platform header and an app-version header to each request that passes through any OkHttp
 * client this interceptor is installed in.
 */
package dk.garlarex.mobilbillet.remote;

import dk.garlarex.mobilbillet.BuildConfig;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class MetaDataInterceptor implements Interceptor {

    private static final String TAG_ANDROID = "Android";

    private static final String HEADER_PLATFORM = "X-Mobilbillet-Platform";
    private static final String HEADER_VERSION = "X-Mobilbillet-Version";


    @Override
    public Response intercept(Chain chain) throws IOException {
        Request raw = chain.request();

        // addHeader appends rather than replaces, so a request that already carries either header
        // ends up with two values for it.
        Request modified = raw.newBuilder()
                .addHeader(HEADER_PLATFORM, TAG_ANDROID)
                .addHeader(HEADER_VERSION, BuildConfig.VERSION_NAME)
                .build();

        return chain.proceed(modified);
    }
}
