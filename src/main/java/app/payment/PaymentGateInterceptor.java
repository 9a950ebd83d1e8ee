package app.payment;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * The payment gateway speaks JSON:API: bodies go out and answers are asked for as
 * application/vnd.api+json. The access token and app type headers are set per call by
 * PaymentGateService.
 */
public class PaymentGateInterceptor implements Interceptor {
    private static final String JSON_API = "application/vnd.api+json";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder().header("Accept", JSON_API);

        RequestBody body = request.body();
        if (body != null) {
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            builder.method(request.method(), RequestBody.create(MediaType.get(JSON_API), buffer.readByteArray()));
        }
        return chain.proceed(builder.build());
    }
}
