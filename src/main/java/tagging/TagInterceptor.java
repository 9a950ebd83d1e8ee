package tagging;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Tags every request with the name of the API it belongs to, such as "taxophone_api"; the tag is
 * the name the logs use for that API and can be read back from response.request().tag().
 */
public class TagInterceptor implements Interceptor {
    private final String tag;

    public TagInterceptor(String tag) {
        this.tag = tag;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().tag(tag).build());
    }
}
