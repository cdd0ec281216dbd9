package com.pririvia.webservices;

import android.os.Handler;
import android.os.Looper;

import com.pririvia.constants.LinksAndKeys;
import com.google.gson.Gson;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SignalProvider {

    private FileUploadService signalRetrofitServiceProviders;

    public SignalProvider() {

        // Connect, write and read each wait up to 100 seconds, so slow image uploads are not cut
        // off at OkHttp's default limits.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .writeTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS).build();
        // Retrofit requires the base URL to end with a slash for relative paths like
        // "uploadImage".
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(LinksAndKeys.BASE_API_URL)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                // Callbacks touch views, so they run on the main thread; Retrofit does this by
                // itself only where it detects the Dalvik VM.
                .callbackExecutor(new Executor() {
                    final Handler mainHandler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable runnable) {
                        mainHandler.post(runnable);
                    }
                })
                .build();
        signalRetrofitServiceProviders = retrofit.create(FileUploadService.class);
    }

    public FileUploadService getServices() {
        return signalRetrofitServiceProviders;
    }
}
