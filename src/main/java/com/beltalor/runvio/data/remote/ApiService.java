/*
 * Declares the Retrofit endpoints the app calls. Each method returns a Call, which must be
 * executed or enqueued to get the parsed model. GET methods send their parameters as query
 * strings, while the FormUrlEncoded POST methods send theirs as form fields, which Retrofit
 * requires for @Field. Paths are relative and resolve against the base URL of the Retrofit
 * instance that builds this interface.
 */
package com.beltalor.runvio.data.remote;

import com.beltalor.runvio.data.model.AdDialogResponse;
import com.beltalor.runvio.data.model.AppConfig;
import com.beltalor.runvio.data.model.AppInfoResponse;
import com.beltalor.runvio.data.model.BuyPaidPackResponse;
import com.beltalor.runvio.data.model.Category;
import com.beltalor.runvio.data.model.ChannelCategory;
import com.beltalor.runvio.data.model.ChannelItem;
import com.beltalor.runvio.data.model.ChannelStreamResponse;
import com.beltalor.runvio.data.model.CompleteAdResponse;
import com.beltalor.runvio.data.model.GoogleLoginResponse;
import com.beltalor.runvio.data.model.HighlightItem;
import com.beltalor.runvio.data.model.LoginResponse;
import com.beltalor.runvio.data.model.MatchItem;
import com.beltalor.runvio.data.model.PremiumPackResponse;
import com.beltalor.runvio.data.model.SignupResponse;
import com.beltalor.runvio.data.model.StreamSource;
import com.beltalor.runvio.data.model.UpdateConfig;
import com.beltalor.runvio.data.model.WatchAdProgressResponse;
import com.beltalor.runvio.ui.home.model.MovieHomeResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {

    @GET("v1/config.php")
    Call<AppConfig> getConfig();

    @GET("v1/update_config.php")
    Call<UpdateConfig> getUpdateConfig();

    @GET("v1/app_info.php")
    Call<AppInfoResponse> getAppInfo();

    @GET("v1/channel_categories.php")
    Call<List<ChannelCategory>> getChannelCategories();

    /**
     * categoryId is a boxed Integer so it can be null, and Retrofit leaves a null query parameter
     * out of the URL, which drops the category filter. A null status is likewise omitted.
     */
    @GET("v1/channels.php")
    Call<List<ChannelItem>> getChannels(
            @Query("status") String status,
            @Query("category_id") Integer categoryId
    );

    /**
     * channelId is a primitive int and is always sent. This reply wraps its list with a status
     * flag, while getStreams returns a bare list.
     */
    @GET("v1/channel_streams.php")
    Call<ChannelStreamResponse> getChannelStreams(
            @Query("channel_id") int channelId
    );

    /**
     * Has the same query shape as getChannels: a null status or categoryId is left out of the URL.
     */
    @GET("v1/matches.php")
    Call<List<MatchItem>> getMatches(
            @Query("status") String status,
            @Query("category_id") Integer categoryId
    );


    @GET("v1/streams.php")
    Call<List<StreamSource>> getStreams(
            @Query("match_id") int matchId
    );

    @GET("v1/adstra/ad_dialog.php")
    Call<AdDialogResponse> getAdDialog(
            @Query("user_id") int userId);

    @FormUrlEncoded
    @POST("v1/adstra/complete_ad_watch.php")
    Call<CompleteAdResponse> completeAdWatch(
            @Field("user_id") int userId,
            @Field("ad_id") int adId
    );

    /**
     * Retrofit omits a null String argument from the form body, so a missing phone, for example,
     * sends no phone field at all.
     */
    @FormUrlEncoded
    @POST("v1/signup.php")
    Call<SignupResponse> signup(
            @Field("full_name") String fullName,
            @Field("email") String email,
            @Field("phone") String phone,
            @Field("password") String password
    );

    @FormUrlEncoded
    @POST("v1/login.php")
    Call<LoginResponse> login(
            @Field("identity") String identity,
            @Field("password") String password
    );

    @FormUrlEncoded
    @POST("v1/google_login.php")
    Call<GoogleLoginResponse> googleLogin(
            @Field("full_name") String fullName,
            @Field("email") String email,
            @Field("google_id") String googleId,
            @Field("profile_image") String profileImage
    );

    /**
     * Returns paid and ad packs together for one user. watchAdProgress and buyPaidPack each take
     * the user id plus a pack id, and return the updated ad counts or the new premium expiry.
     */
    @GET("v1/premium/get_premium_packs.php")
    Call<PremiumPackResponse> getPremiumPacks(
            @Query("user_id") int userId
    );

    @FormUrlEncoded
    @POST("v1/premium/watch_ad_progress.php")
    Call<WatchAdProgressResponse> watchAdProgress(
            @Field("user_id") int userId,
            @Field("ad_pack_id") int adPackId
    );

    @FormUrlEncoded
    @POST("v1/premium/buy_paid_pack.php")
    Call<BuyPaidPackResponse> buyPaidPack(
            @Field("user_id") int userId,
            @Field("pack_id") int packId
    );

    @GET("v1/highlights.php")
    Call<List<HighlightItem>> getHighlights();


    @GET("v1/categories.php")
    Call<List<Category>> getCategories();

    @GET("v1/movies_home.php")
    Call<MovieHomeResponse> getMoviesHome();

}
