/*
 * Builds four Retrofit REST interfaces when the class loads and hands them out through static
 * getters. initServices creates one header interceptor and one error handler and shares them
 * across four RestAdapters. Each adapter points at its own AppConfig endpoint and uses an OkHttp
 * client from HttpClientFactory: the legacy and V2 services share the media client, V3 uses the
 * cached client and auth uses the default client. Only V2 and V3 get the Gson instance with the
 * content-model deserializers; the other two fall back to Retrofit's default Gson converter. The
 * nested static classes are the response shapes Gson fills, by field name or by @SerializedName.
 */
package com.ralmetec.dailycuriosity;

import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.ContentGroupApi;
import com.ralmetec.dailycuriosity.model.client.DigestApi;
import com.ralmetec.dailycuriosity.model.client.FeedApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.model.client.VideoApi;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.LongSerializationPolicy;
import com.google.gson.annotations.SerializedName;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Holds only static state. The static block below runs initServices during class initialization,
 * which Java completes before any static method can run, so the getters return built services on
 * first use.
 */
public class CuriosityClient {

    public static final String LOG_TAG = "CuriosityClient";

    // Retrofit logging is disabled.
    private static final RestAdapter.LogLevel logLevel =
            RestAdapter.LogLevel.NONE;

    /**
     * These four service fields are written only by initServices and read only through the
     * getters; a second initServices call replaces all four.
     */
    private static ApiService apiService;
    private static ApiV2Service apiV2Service;
    private static ApiV3Service apiV3Service;
    private static AuthService authService;
    /**
     * null means not yet computed. getTimezoneOffset fills it on its first call and reuses it
     * afterwards, so a zone or daylight-saving change later in the process does not alter the
     * value sent in request headers.
     */
    private static String timezoneOffset=null;

    /**
     * The private constructor stops instances from being created; every member is used statically.
     */
    private CuriosityClient() {
    }

    public static ApiService getApiService() {
        return apiService;
    }

    public static ApiV2Service getApiV2Service() {
        return apiV2Service;
    }

    public static ApiV3Service getApiV3Service() {
        return apiV3Service;
    }

    public static AuthService getAuthService() {
        return authService;
    }

    /**
     * Used to determine time offset.
     *
     * @return the number of seconds that this TimeZone is offset from GMT
     */
    public static String getTimezoneOffset () {

        // Cached after the first call.

        if (timezoneOffset == null) {
            // Samples the offset at the current instant, so daylight saving in force right now is
            // included.
            Date now = new Date();
            TimeZone tzDefault = TimeZone.getDefault();
            if (tzDefault.inDaylightTime(now)) {
                tzDefault.useDaylightTime(); // Result is unused.
            }
            // getOffset returns milliseconds east of GMT for that instant, so dividing by 1000
            // gives seconds. For example, a zone five and a half hours ahead gives 19800000 / 1000
            // = "19800", and one four hours behind gives "-14400".
            timezoneOffset = String.valueOf(tzDefault.getOffset(now.getTime()) / 1000);
        }

        // Returns the cached string on every call after the first, with no further time zone
        // lookup.
        return timezoneOffset;
    }


    /**
     * Calls against AppConfig.getAuthUrl(). Each method returns void and delivers its result
     * asynchronously through the Callback. This adapter sets no converter, so AuthResponse,
     * UserApi and ObjectResponse are parsed by Retrofit's default Gson, without the custom
     * deserializers.
     */
    public interface AuthService {

        // POST /api_v2/auth/login
        //
        // Authenticate with login/password.
        @FormUrlEncoded
        @POST("/api_v2/auth/login")
        void login(@Field("login") String login, @Field("password") String password,
                   Callback<AuthResponse> callback);

        // GET /api_v2/auth/logout
        //
        // Terminate current session.
        @GET("/api_v2/auth/logout")
        void logout(Callback<UserApi> callback);

        // GET /api_v2/auth/user
        //
        // Return user data of current session.
        @GET("/api_v2/auth/user")
        void getUser(Callback<ObjectResponse<UserApi>> callback);

        // POST /api_v2/auth/register
        //
        // Register with username, email, password.
        @FormUrlEncoded
        @POST("/api_v2/auth/register")
        void register(@Field("username") String username, @Field("email") String email,
                      @Field("password") String password, Callback<AuthResponse> callback);

        // POST /api_v2/auth/merge
        //
        // Merge a user account given username, email and password.
        @FormUrlEncoded
        @POST("/api_v2/auth/merge")
        void mergeUserAccount(@Field("username") String username, @Field("email") String email,
                              @Field("password") String password, Callback<AuthResponse> callback);

        // POST /api_v2/auth/nonreg
        //
        // Skip login/registration.
        @FormUrlEncoded
        @POST("/api_v2/auth/nonreg")
        void skipLogin(@Field("user_id") String user_id, Callback<AuthResponse> callback);

        // POST /api_v2/auth/forgot-password
        //
        // Request password recovery for the specified email address.
        @FormUrlEncoded
        @POST("/api_v2/auth/forgot-password")
        void forgotPassword(@Field("email") String email, Callback<AuthResponse> callback);

        // GET /facebook/sign-in
        //
        // Authenticate with facebook.
        // Requires an authorize token as a header.
        @GET("/facebook/sign-in")
        void signinWithFacebook(@Header("FB-Auth-Token") String fbToken, Callback<AuthResponse> callback);

        // POST /facebook/sign-in
        //
        // Register with facebook.
        @FormUrlEncoded
        @POST("/facebook/sign-in")
        void registerWithFacebook(@Field("email") String email, @Field("uid") String facebookId,
                      Callback<AuthResponse> callback);

        // GET /twitter/sign-in
        //
        // Authenticate with twitter.
        // Requires an authorize token as a header.
        @GET("/twitter/sign-in")
        void signinWithTwitter(@Header("TW-Auth-Token") String twToken, Callback<AuthResponse> callback);

        // POST /twitter/sign-in
        //
        // Register with twitter.
        @FormUrlEncoded
        @POST("/twitter/sign-in")
        void registerWithTwitter(@Field("email") String email, @Field("uid") String twitterId,
                      Callback<AuthResponse> callback);

        // GET /google/sign-in
        //
        // Authenticate with google.
        // Requires an authorize token as a header.
        @GET("/google/sign-in")
        void signinWithGoogle(@Header("Google-Auth-Token") String gToken, Callback<AuthResponse> callback);

        // POST /google/sign-in
        //
        // Register with google.
        @FormUrlEncoded
        @POST("/google/sign-in")
        void registerWithGoogle(@Field("email") String email, @Field("uid") String googleId,
                      Callback<AuthResponse> callback);

    }

    /**
     * Paths are relative to AppConfig.getApiUrl(). Responses are parsed by field name.
     */
    public interface ApiService {

        // GET /digests/{date}/memes
        //
        // Get the memes of a day's digest
        @GET("/digests/{date}/memes")
        void getDigest(@Path("date") String date, Callback<DigestResult> callback);
    }

    public interface ApiV2Service {

        // POST /subscriptions/3.12/email/subscribe
        //
        // Subscribe for email updates
        @POST("/subscriptions/3.12/email/subscribe")
        void subscribeToEmail(@Body HashMap<String, Object> data, Callback<EmailSubscriptionResponse> callback);

        // POST /subscriptions/push/subscribe
        //
        // Subscribe for push notification updates
        @POST("/subscriptions/push/subscribe")
        void subscribeToPush(@Body HashMap<String, Object> data, Callback<SubscriptionResponse> callback);

        /**
         * The category argument fills the {id} path segment. The body object is serialized with
         * the V2 Gson and sent as the request's JSON body.
         */
        @POST("/subscriptions/byid/{id}")
        void optInToPushById(@Body Object object, @Path("id") String category, Callback<SubscriptionsResponse> callback);

        /**
         * The DELETE counterpart of optInToPushById: it sends no body and is addressed only by the
         * category in the path.
         */
        @DELETE("/subscriptions/byid/{id}")
        void optOutOfPushById(@Path("id") String category, Callback<SubscriptionsResponse> callback);

        /**
         * Subscriptions arrive as raw JsonObjects inside SubscriptionsResponse, so callers must
         * read each field by name themselves.
         */
        @GET("/subscriptions/list")
        void getPushSubscriptions(Callback<SubscriptionsResponse> callback);

        @GET("/paths/video/{id}")
        void getVideoPath(@Path("id") String id, @Query("content") String content, @Query("filter") String filter,
                          @Query("limit") int limit, @Query("fields") String fields, Callback<ObjectsResponse<VideoApi>> callback);

        /**
         * The response list is read from the "results" key, as ResultsResponse defines, not from
         * "objects".
         */
        @GET("/trending/{type}/{period}")
        void getTrendingContent(@Path("type") String type, @Path("period") String period,
                                @Query("fields") String fields, @Query("offset") int offset,
                                Callback<ResultsResponse<ContentApi.TrendingItem>> callback);
    }

    public interface ApiV3Service {

        /* TAGS */

        // GET /tags/namespaces/{namespace}/{name}
        //
        // Get a tag given its namespace and name
        @GET("/tags/namespaces/{namespace}/{name}?view=app_3.0")
        void getTag(@Path("namespace") String namespace, @Path("name") String tag, Callback<TagApi> callback);

        // GET /tags/namespaces/subject
        //
        // Get root subject tags
        @GET("/tags/namespaces/subject?view=app_3.0")
        void getRootTags(@Query("offset") int offset, @Query("limit") int limit, Callback<ObjectsResponse<TagApi>> callback);

        // GET /tags/namespaces/{namespace}/{name}/content/topic
        //
        // Get topic content for a tag.
        @GET("/tags/namespaces/{namespace}/{name}/content/topic?view=app_3.0")
        void getTopicsByTag(@Path("namespace") String namespace, @Path("name") String name,
                            @Query("offset") int offset, @Query("limit") int limit, Callback<ObjectsResponse<TopicApi>> callback);

        // GET /tags/namespaces/{namespace}/{name}/content/video
        //
        // Get video content for a tag.
        @GET("/tags/namespaces/{namespace}/{name}/content/video?view=app_3.0")
        void getVideosByTag(@Path("namespace") String namespace, @Path("name") String name,
                            @Query("offset") int offset, @Query("limit") int limit, Callback<ObjectsResponse<VideoApi>> callback);

        /* FEEDS */

        // GET /feeds/tags/search/subject
        //
        // Get a subject tags feed.
        @GET("/feeds/tags/search/subject?view=app_3.0&order_by=name")
        void getSubjectsFeed(@Query("offset") int offset, @Query("limit") int limit, Callback<FeedApi> callback);

        // GET /feeds/search/terms
        //
        // Get search terms
        @GET("/feeds/search/terms?view=app_3.0")
        void getContentSearchTerms(@Query("offset") int offset, @Query("limit") int limit, Callback<String[]> callback);

        // GET /feeds/search/{content_type}
        //
        // Get a search feed
        @GET("/feeds/search/{content_type}?view=app_3.0")
        void getContentSearchFeed(@Path("content_type") String content_type, @Query("q") String searchTerm,
                                  @Query("sort") String sort, @Query("offset") int offset, @Query("limit") int limit, Callback<FeedApi> callback);

        // GET /{search_path}
        //
        // The path is passed through without encoding.
        @GET("/{search_path}?view=app_3.0")
        void getDynamicSearchFeed(@Path(value = "search_path", encode = false) String search_path, @Query("fields") String fields,
                                  @Query("order_by") String order_by, @Query("offset") int offset, @Query("limit") int limit,  Callback<ContentGroupApi> callback);

        // GET /feeds/tags/{namespace}/{tag}
        //
        // Get a tag feed
        @GET("/feeds/tags/{namespace}/{tag}?view=app_3.0")
        void getTagFeed(@Path("namespace") String namespace, @Path("tag") String tag,
                        @Query("offset") int offset, @Query("limit") int limit, Callback<TagApi> callback);

        // GET /feeds/tags/{tag_id}/content/{content_type}
        //
        // Get a content based tag feed
        @GET("/feeds/tags/{tag_id}/content/{content_type}?view=app_3.0")
        void getTagContentFeed(@Path("tag_id") String tag_id, @Path("content_type") String content_type,
                               @Query("sort") String sort, @Query("offset") int offset, @Query("limit") int limit, Callback<FeedApi> callback);

        // GET /feeds/tags/{tag_id}/tags/related
        //
        // Get a related tag feed of a given tag
        @GET("/feeds/tags/{tag_id}/tags/related?view=app_3.0")
        void getTagRelatedFeed(@Path("tag_id") String tag_id, @Query("offset") int offset, @Query("limit") int limit, Callback<FeedApi> callback);

        // GET /feeds/daily/{date}
        //
        // Get the daily feed
        @GET("/feeds/daily/{date}?view=app_3.0")
        void getDailyFeed(@Path("date") String date, @Query("offset") int offset, @Query("limit") int limit, Callback<FeedApi> callback);

        // GET /feeds/discover
        //
        // Get the discover feed
        @GET("/feeds/discover?view=app_3.0")
        void getDiscoverFeed(@Query("offset") int offset, @Query("limit") int limit, Callback<FeedApi> callback);

        // GET /feeds/profile/{user_id}/actions/followed/tag/{namespace}
        @GET("/feeds/profile/{user_id}/actions/followed/tag/{namespace}?view=app_3.0")
        void getProfileTagFollowedFeed(@Path("user_id") String user_id, @Path("namespace") String namespace,
                                       @Query("offset") int offset, @Query("limit") int limit, Callback<FeedApi> callback);

        // GET /feeds/profile/{user_id}/actions/liked/content/{content_type}
        @GET("/feeds/profile/{user_id}/actions/liked/content/{content_type}?view=app_3.0")
        void getProfileContentLikedFeed(@Path("user_id") String user_id, @Path("content_type") String type,
                                         @Query("offset") int offset, @Query("limit") int limit, Callback<FeedApi> callback);

        /* CONTENT */

        // GET /content/{id}
        @GET("/content/{id}&view=app_3.0")
        void getContentById(@Path("id") String content_id, Callback<ObjectsResponse<ContentApi>> callback);

        // GET /content/types/video/{id_or_slug}
        //
        // Get a video given its slug or id
        @GET("/content/types/video/{id_or_slug}?view=app_3.0")
        void getVideo(@Path("id_or_slug") String idOrSlug, Callback<VideoApi> callback);

        // GET /content/types/topic/{id_or_slug}
        //
        // Get a topic given its slug or id
        @GET("/content/types/topic/{id_or_slug}?view=app_3.0")
        void getTopic(@Path("id_or_slug") String idOrSlug, Callback<TopicApi> callback);

        /**
         * The page of liked topics is selected by offset and limit and returned under the
         * "objects" key. The element type is TopicApi, so the registered TopicDeserializer parses
         * each one.
         */
        @GET("/users/{id}/content/likes/topic?view=app_3.0")
        void getUserTopicLikes(@Path("id") String id, @Query("offset") int offset, @Query("limit") int limit, Callback<ObjectsResponse<TopicApi>> callback);

        /**
         * The same paging as getUserTopicLikes, but for liked videos, with each element parsed by
         * VideoDeserializer.
         */
        @GET("/users/{id}/content/likes/video?view=app_3.0")
        void getUserVideoLikes(@Path("id") String id, @Query("offset") int offset, @Query("limit") int limit, Callback<ObjectsResponse<VideoApi>> callback);

        /**
         * Unlike its neighbours, this path carries no view parameter. The response holds only a
         * number, read into CountResponse.count.
         */
        @GET("/users/{id}/content/likes/{type}/count")
        void getUserContentLikesCount(@Path("id") String id, @Path("type") String type, Callback<CountResponse> callback);

        /**
         * Here the view comes from the caller as a query parameter rather than being fixed in the
         * path. The DigestApi result goes through DigestDeserializer.
         */
        @GET("/content/types/digest/{date}")
        void getTopicDigest(@Path("date") String date, @Query("view") String view, Callback<DigestApi> callback);

        /* ACTIONS */

        // GET /likes/{type}
        //
        // Get content likes for content and user ids.
        @GET("/likes/{type}?view=app_3.0")
        void getContentLikesForIds(@Path("type") String type, @Query("content_id") String content_id,
                                     @Query("user_id") String user_id, Callback<ObjectsResponse<ContentApi.RecommendCountItem>> callback);


        // GET /actions/followed/tag
        //
        // Get follow items for tag and user ids.
        @GET("/actions/followed/tag?view=app_3.0")
        void getContentFollowsForIds(@Query("tag_id") String tag_id, @Query("user_id") String user_id, Callback<ObjectsResponse<ContentApi.FollowingItem>> callback);


        // POST /likes/{type}/{id}
        @POST("/likes/{type}/{id}?view=app_3.0")
        void createContentLikeForUser(@Body Object data, @Path("type") String type, @Path("id") String content_id, @Query("user_id") String user_id, Callback<?> callback);


        // DELETE /likes/{type}/{id}
        @DELETE("/likes/{type}/{id}?view=app_3.0")
        void removeContentLikeForUser(@Path("type") String type, @Path("id") String content_id, @Query("user_id") String user_id, Callback<?> callback);


        // POST /actions/followed/tag/{tag_id}
        @POST("/actions/followed/tag/{tag_id}?view=app_3.0")
        void createContentFollowForUser(@Body Object data, @Path("tag_id") String tag_id, @Query("user_id") String user_id, Callback<?> callback);


        // DELETE /actions/followed/tag/{tag_id}
        @DELETE("/actions/followed/tag/{tag_id}?view=app_3.0")
        void removeContentFollowForUser(@Path("tag_id") String tag_id, @Query("user_id") String user_id, Callback<?> callback);

        // POST /paid_subscriptions/verify_receipt/android
        @POST("/paid_subscriptions/verify_receipt/android?view=app_3.0")
        void validatePurchase(@Body Object body, @Query("user_id") String user_id, Callback<?> callback);

    }

    /**
     * Gson sets success and message from the JSON keys of the same names. The constructor lets
     * code build a result directly without a network response.
     */
    public static class AuthResponse {
        public boolean success;
        public String message;
        public AuthResponse(boolean _success, String _message) {
            success = _success;
            message = _message;
        }
    }

    /**
     * The JSON key user_id is mapped to userId. Subscriptions stay as raw JsonObjects, so their
     * contents are not type-checked during parsing.
     */
    public static class SubscriptionsResponse {
        @SerializedName("user_id")
        public String userId;

        public JsonObject[] subscriptions;
    }

    /**
     * The result entries are kept as untyped JsonElements, so they can be objects, arrays or
     * primitives.
     */
    public static class SubscriptionResponse {
        public JsonElement[] result;
    }

    /**
     * The entries are raw JsonObjects, read from the JSON key named emailSubscription.
     */
    public static class EmailSubscriptionResponse {
        public JsonObject[] emailSubscription;
    }

    /**
     * Wraps a single value found under the JSON key "result"; getUser uses it with UserApi.
     */
    public static class ObjectResponse<T> {
        public T result;
        public ObjectResponse(T result) {
            this.result = result;
        }
    }

    /**
     * Wraps a list found under the JSON key "objects". Gson resolves T from the callback's
     * declared type, so an element type with a registered deserializer (TagApi, VideoApi,
     * TopicApi, ContentApi) is parsed by that deserializer.
     */
    public static class ObjectsResponse<T> {
        public ObjectsResponse(List<T> results) {
            this.objects = results;
        }
        public List<T> objects;
    }

    /**
     * The same idea as ObjectsResponse, but the list is read from the JSON key "results";
     * getTrendingContent uses it.
     */
    public static class ResultsResponse<T> {
        public ResultsResponse(List<T> results) {
            this.results = results;
        }
        public List<T> results;
    }

    /**
     * A day's digest: its memes, in the order they are shown.
     */
    public static class DigestResult {
        /**
         * Parsed by the legacy adapter's default Gson. The value is null if the response has no
         * memes key.
         */
        public List<Meme> memes;
    }

    /**
     * One digest item: a short video with its summary, key facts, places, wiki articles and
     * references.
     */
    public static class Meme {
        /**
         * Plain fields are read from JSON keys of the same name. Any key missing from the response
         * leaves its field null.
         */
        public String id;
        public String slug;
        public String title;
        public String description;
        public String provider;
        public String link;

        @SerializedName("call_to_action")
        public String callToAction;

        @SerializedName("content_name")
        public String contentName;

        @SerializedName("app_image")
        public String appImage;

        @SerializedName("meme_image")
        public String memeImage;

        @SerializedName("source_url")
        public String sourceUrl;

        @SerializedName("source_type")
        public String sourceType;

        /**
         * The video's length in seconds.
         */
        public int duration;

        /**
         * These arrays stay null, not empty, when the response leaves them out, and duration stays
         * 0, so callers must check before using them.
         */
        public Fact[] facts;
        public Location[] locations;

        @SerializedName("wiki_articles")
        public WikiArticle[] wikiArticles;

        public Reference[] references;

        /**
         * These getters return the raw fields as they are, with no defaults applied, so a missing
         * JSON key comes back as null, or 0 for getDuration.
         */
        public String getAppImage() {
            return appImage;
        }

        public String getMemeImage() {
            return memeImage;
        }

        public String getSourceUrl() {
            return sourceUrl;
        }

        public String getSourceType() {
            return sourceType;
        }

        public int getDuration() {
            return duration;
        }
    }

    /**
     * A key fact of a meme's video, shown from start for duration seconds.
     */
    public static class Fact {
        public String fact;
        /**
         * start and duration are floats, so facts can begin and last fractional seconds, for
         * example start 12.5 and duration 4.0.
         */
        public float start;
        public float duration;
    }

    /**
     * name is read by field name; mapUrl comes from the JSON key map_url and is exposed through
     * getMapURL.
     */
    public static class Location {
        public String name;

        @SerializedName("map_url")
        public String mapUrl;

        public String getMapURL() {
            return mapUrl;
        }
    }

    /**
     * Every field here matches its JSON key directly; getURL simply returns url as it is.
     */
    public static class WikiArticle {
        public String name;
        public String summary;
        public String url;

        public String getURL() {
            return url;
        }
    }

    /**
     * type is "image" for an image credit, anything else for a source.
     */
    public static class Reference {
        /**
         * Any value of type other than "image", including null, is treated as a source.
         */
        public String type;
        public String publisher;
        public String title;
        public String url;
    }

    /**
     * Filled by getUserContentLikesCount. It stays 0 when the count key is missing, so a missing
     * count looks the same as zero.
     */
    public static class CountResponse {
        public int count;
    }

    static {
        // Runs once when the class is initialized, so the four services exist before any getter
        // can return them.
        initServices();
    }

    /**
     * Reads the AppConfig endpoints at the moment it runs. Each call builds new clients and
     * adapters and overwrites the static services; references that callers obtained earlier keep
     * pointing at the old instances.
     */
    public static void initServices() {

        // A single factory instance supplies the three different OkHttp clients used below: media,
        // cached and default.
        HttpClientFactory httpClientFactory = HttpClientFactory.getInstance();
        // Shared by all four adapters, so every service maps failures the same way.
        ErrorHandler errorHandler = new ErrorHandler() {

            // Wraps unauthorized (401) responses in a plain exception.
            @Override
            public Throwable handleError(RetrofitError cause) {
                Response r = cause.getResponse();
                // A failure without an HTTP response, such as a network error, gives a null
                // Response. Mapping it to 0 avoids calling getStatus on null and lets it fall
                // through. For example, status 401 returns a new Exception wrapping the
                // RetrofitError, while 404 or 0 returns the original RetrofitError unchanged.
                switch(r != null ? r.getStatus() : 0) {
                    case 401:
                        return new Exception(cause);
                }
                return cause;
            }
        };
        // Runs on every request of all four services, adding the same headers each time.
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // Locale.toString separates language and country with an underscore, so "en_US"
                // becomes "en-US"; a language-only locale such as "fr" passes through unchanged.
                request.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
                request.addHeader("User-Agent", "CuriosityAndroid215");
                request.addHeader("X-Curiosity-Access-Token", "YOUR_ACCESS_TOKEN");
                request.addHeader("X-Curiosity-Client", "android");
                // This header carries the same number that appears in the User-Agent string above,
                // sent as a string.
                request.addHeader("X-Curiosity-Client-Version", String.valueOf(215));
                // The first request triggers the offset computation, and every later request
                // reuses the cached value.
                request.addHeader("X-Curiosity-User-Tz", getTimezoneOffset());
            }
        };


        /* Legacy api (media client) */

        OkClient legacyRetrofitClient = new OkClient(httpClientFactory.createMediaClient());
        // This adapter sets no converter, so Meme and its parts are parsed by Retrofit's default
        // Gson and rely only on field names and @SerializedName.
        apiService = new RestAdapter.Builder()
                .setEndpoint(AppConfig.getApiUrl())
                .setRequestInterceptor(requestInterceptor)
                .setErrorHandler(errorHandler)
                .setLogLevel(logLevel)
                .setClient(legacyRetrofitClient)
                .build()
                .create(ApiService.class);

        /* Api V2 service (shares the media client) */

        // Custom deserializers for the content model types.
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Registers a dedicated deserializer for each of five content model types. serializeNulls
        // keeps null fields in request bodies, and LongSerializationPolicy.STRING writes longs as
        // JSON strings, so 42L is sent as "42".
        Gson gson = gsonBuilder
                        .registerTypeAdapter(ContentApi.class, new ContentApi.ContentDeserializer())
                        .registerTypeAdapter(TagApi.class, new TagApi.TagDeserializer())
                        .registerTypeAdapter(VideoApi.class, new VideoApi.VideoDeserializer())
                        .registerTypeAdapter(TopicApi.class, new TopicApi.TopicDeserializer())
                        .registerTypeAdapter(DigestApi.class, new DigestApi.DigestDeserializer())
                        .serializeNulls()
                        .setLongSerializationPolicy(LongSerializationPolicy.STRING)
                        .create();

        // Two converters wrap the same Gson instance, one given to V2 and one to V3, so both parse
        // with identical rules.
        GsonConverter converter = new GsonConverter(gson);
        GsonConverter cachedConverter = new GsonConverter(gson);

        // Reuses legacyRetrofitClient, so the legacy and V2 services share one OkHttp client and
        // its settings.
        apiV2Service = new RestAdapter.Builder()
                .setConverter(converter)
                .setEndpoint(AppConfig.getApiV2Url())
                .setRequestInterceptor(requestInterceptor)
                .setErrorHandler(errorHandler)
                .setLogLevel(logLevel)
                .setClient(legacyRetrofitClient)
                .build()
                .create(ApiV2Service.class);

        /* Api V3 service (cached http client) */

        OkClient cachedRetrofitClient = new OkClient(httpClientFactory.createCachedClient(true));
        // Only this adapter uses the client from createCachedClient. It is combined with the
        // custom-Gson converter, so all V3 content types go through their deserializers.
        apiV3Service = new RestAdapter.Builder()
                .setConverter(cachedConverter)
                .setEndpoint(AppConfig.getApiV3Url())
                .setRequestInterceptor(requestInterceptor)
                .setErrorHandler(errorHandler)
                .setLogLevel(logLevel)
                .setClient(cachedRetrofitClient)
                .build()
                .create(ApiV3Service.class);

        /* Auth service (default http client) */

        OkClient defaultRetrofitClient = new OkClient(httpClientFactory.createDefaultClient());
        // Uses the default HTTP client and Retrofit's default converter, the same parsing the
        // legacy service uses.
        authService = new RestAdapter.Builder()
                .setEndpoint(AppConfig.getAuthUrl())
                .setRequestInterceptor(requestInterceptor)
                .setErrorHandler(errorHandler)
                .setLogLevel(logLevel)
                .setClient(defaultRetrofitClient)
                .build()
                .create(AuthService.class);

    }
}
