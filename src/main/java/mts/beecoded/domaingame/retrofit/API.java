/*
 * Declares the game server's Retrofit endpoints. Each one is a form-encoded POST that sends a key
 * field and returns its payload wrapped in BaseResponse. Registration, authentication and password
 * reset return a UserInfo. The question, answer and stats calls send email plus passHash, the same
 * fields UserInfo carries. Each method only builds a Call, so nothing is sent until that Call is
 * executed or enqueued.
 */
package mts.beecoded.domaingame.retrofit;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface API {

    /**
     * Paths begin with a slash, so Retrofit resolves them against the host of the base URL and
     * drops any path the base URL has.
     */
    @FormUrlEncoded
    @POST("/game/registration")
    Call<BaseResponse<UserInfo>> registration(@Field("key") String key,
                                                @Field("fullName") String fullName,
                                                @Field("email") String email,
                                                @Field("password") String password,
                                                @Field("confirmPassword") String confirmPassword,
                                                @Field("identifier") String identifier
    );

    @FormUrlEncoded
    @POST("/game/authentication")
    Call<BaseResponse<UserInfo>> authentication(@Field("key") String key,
                                                @Field("email") String email,
                                                @Field("password") String password
    );

    /**
     * Shares /game/password with passwordGetCode. The two differ only in the fields sent and in
     * expecting a UserInfo rather than a String payload.
     */
    @FormUrlEncoded
    @POST("/game/password")
    Call<BaseResponse<UserInfo>> passwordReset(@Field("key") String key,
                                                   @Field("email") String email,
                                                   @Field("resetCode") String resetCode,
                                                   @Field("password") String password,
                                                   @Field("confirmPassword") String confirmPassword
    );

    @FormUrlEncoded
    @POST("/game/password")
    Call<BaseResponse<String>> passwordGetCode(@Field("key") String key,
                                                   @Field("email") String email
    );

    @FormUrlEncoded
    @POST("/game/gameTypes")
    Call<BaseResponse<List<GameTypesResponse>>> getGameTypes(@Field("key") String key);

    @FormUrlEncoded
    @POST("/game/question")
    Call<BaseResponse<Question>> getQuestion(@Field("key") String key,
                                                @Field("email") String email,
                                                @Field("passHash") String passHash
    );

    /**
     * The questionId and gameTypeId values match the fields of the same names in Question and
     * GameTypesResponse.
     */
    @FormUrlEncoded
    @POST("/game/answer")
    Call<BaseResponse<Answer>> getAnswer(@Field("key") String key,
                                                @Field("email") String email,
                                                @Field("passHash") String passHash,
                                                @Field("questionId") String questionId,
                                                @Field("userAnswer") String userAnswer,
                                                @Field("gameTypeId") String gameTypeId
    );

    @FormUrlEncoded
    @POST("/game/userStats")
    Call<BaseResponse<UserStats>> getUserStats(@Field("key") String key,
                                             @Field("email") String email,
                                             @Field("passHash") String passHash
    );
}
