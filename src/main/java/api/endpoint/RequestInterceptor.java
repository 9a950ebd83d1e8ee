package api.endpoint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import digest.ShakeDigest;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

/**
 * Marks every request with a fresh request id and a request key: the SHAKE256 digest (32 bytes,
 * hex) of the method, the full url and the body, with the algorithm named in its own header.
 */
public class RequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        return chain.proceed(request.newBuilder()
                .header(TaxophoneApiParamsKeeper.requestIdHeader(), UUID.randomUUID().toString())
                .header(TaxophoneApiParamsKeeper.requestAlgHeader(), TaxophoneApiParamsKeeper.requestAlgHeaderValue())
                .header(TaxophoneApiParamsKeeper.requestKeyHeader(), requestKey(request))
                .build());
    }

    private static String requestKey(Request request) throws IOException {
        Buffer buffer = new Buffer();
        buffer.writeString(request.method() + " " + request.url(), StandardCharsets.UTF_8);
        if (request.body() != null)
            request.body().writeTo(buffer);
        byte[] input = buffer.readByteArray();

        ShakeDigest digest = new ShakeDigest(256);
        digest.update(input, 0, input.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0, out.length);

        StringBuilder hex = new StringBuilder();
        for (byte b : out)
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
