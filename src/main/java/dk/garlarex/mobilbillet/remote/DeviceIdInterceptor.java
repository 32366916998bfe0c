package dk.garlarex.mobilbillet.remote;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds this device's id to every request; the first request is the one that asks the server for
 * it.
 */
public class DeviceIdInterceptor implements Interceptor {

    private static final String HEADER_DEVICE_ID = "X-Mobilbillet-DeviceId";

    private final DeviceIdController deviceIdController;

    public DeviceIdInterceptor(DeviceIdController deviceIdController) {
        this.deviceIdController = deviceIdController;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Blocks until the server hands out an id on first use.
        String deviceId = deviceIdController.getPlain();
        // Without an id yet the request goes out without it; the next one asks again.
        if (deviceId != null) {
            // addHeader adds rather than replaces, so a device id header set earlier on the
            // request stays alongside this one.
            request = request.newBuilder().addHeader(HEADER_DEVICE_ID, deviceId).build();
        }
        return chain.proceed(request);
    }
}
