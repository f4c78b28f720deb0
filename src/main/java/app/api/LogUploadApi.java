/*
 * Declares a Retrofit endpoint that posts one multipart file part to a URL built from vendor,
 * site, dong and ho path segments, and expects no response body.
 */
package app.api;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface LogUploadApi {

    @Multipart
    @POST("event/applogging/upload/{vendor}/{site}/{dong}/{ho}")
    Call<Void> uploadLog(@Path("vendor") String vendor, @Path("site") String site, @Path("dong") String dong, @Path("ho") String ho, @Part MultipartBody.Part filePart);
}
