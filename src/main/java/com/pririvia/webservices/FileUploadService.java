/*
 * Declares a Retrofit endpoint that posts one multipart image to the relative path uploadImage and
 * returns a call for the reply.
 */
package com.pririvia.webservices;

import com.pririvia.models.UserAvatarResponse;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface FileUploadService {
    @Multipart
    @POST("uploadImage")
    Call<UserAvatarResponse> uploadImageToServer (@Part MultipartBody.Part image);

}
