/*
 * OkHttp interceptor that copies each request with one extra header and passes the copy down the
 * chain.
 */
package com.cyvizo.pet.activity.check;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Adds the service header that every request of the practice's server carries.
 */
public final class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any TT-Service value already on the request rather than adding a
        // second one.
        return chain.proceed(chain.request().newBuilder().header("TT-Service", "HOSPITAL_US").build());
    }
}
