/*
 * Declares the backend's HTTP endpoints as a Retrofit interface whose annotations define each
 * request; there is no logic here. Two call styles sit side by side. RxJava 2 Observable methods
 * map replies to model classes, which needs an RxJava 2 call adapter on the Retrofit instance.
 * Call methods return raw Gson JsonObject or JsonArray, send nothing until executed or enqueued,
 * and leave parsing to the caller. The two Observable methods that wrap the reply in Response keep
 * the status code and headers and deliver non-2xx replies as values, while plain Observable
 * methods signal them as errors. Most methods take a caller-built header map, so authentication
 * headers are the caller's job; four paths are declared twice with different body or return types,
 * and each pair must stay in step. Paths without a leading slash resolve against the base URL's
 * path, while the two that start with a slash resolve from the host root.
 */
package app.api;

import app.model.ApiMessage;
import app.model.ApiStatus;
import app.model.Credentials;
import app.model.ScheduleList;
import app.message.EventInfo;
import message.date.MessageDate;
import response.ApiEnvelope;
import response.AudioEvent;

import com.dralebex.dralebex.model.RepayVo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * API 服务接口
 */
public interface ApiService {



    //计算截止指定时间段视频的数量
    @POST("v1/api/user/device/event/total/time/stamp")
    io.reactivex.Observable<List<MessageDate>> getDateList(@HeaderMap Map<String, String> headerParams, @Body Map<String, Object> params);
    //查询事件记录(选择时间分页)和视频总数(选择时间戳)
    @POST("v1/api/user/choose/event/time/stamp")
    io.reactivex.Observable<Response<List<EventInfo>>> getAudioRecords(@HeaderMap Map<String, String> headerParams, @Body Map<String, Object> params);
    //删除设备事件记录
    @DELETE("v1/api/user/devices/{id}/event_record")
    io.reactivex.Observable<ApiMessage> getUserInfoById(@HeaderMap Map<String, String> headerParams, @Path("id") long id);

    //删除云录制事件通知
    @POST("v1/api/device/cloud/event/del")
    io.reactivex.Observable<ApiMessage> deleteDeviceIds(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);

    //创建预付订单
    @POST("v1/api/app/prepay/order")
    io.reactivex.Observable<RepayVo> queryRepay(@HeaderMap Map<String, String> headerParams, @Body Map<String, Object> params);

    //删除支付订单
    @POST("v1/api/app/pay/delete/order")
    io.reactivex.Observable<ApiMessage> queryOrderStatus(@HeaderMap Map<String, String> headerParams, @Body Map<String, Object> params);

    //查询用户设备信息
    @POST("v1/api/app/user/device/info")
    io.reactivex.Observable<ApiEnvelope<ScheduleList>> getScheduleList(@HeaderMap Map<String, String> headerParams, @Body Map<String, Object> params);

    //（普通录制时长）
    @POST("v1/api/user/device/audio/total/new")
    io.reactivex.Observable<List<MessageDate>> getWeekDateList(@HeaderMap Map<String, String> headerParams, @Body Map<String, Object> params);

    //获取事件分页数据
    @POST("v1/api/user/app/event/audio/list")
    io.reactivex.Observable<Response<ApiEnvelope<AudioEvent>>> getOrderRecords(@HeaderMap Map<String, String> headerParams, @Body Map<String, Object> params);

    //更新音频功能状态
    @POST("v1/api/app/audio/func/change")
    io.reactivex.Observable<ApiMessage> changeDeviceUuid(@HeaderMap Map<String, String> headerParams, @Body Map<String, Object> params);

    //查询事件通知
    @POST("v1/api/users/event/member")
    io.reactivex.Observable<ApiMessage> addMember(@HeaderMap Map<String, String> headerParams, @Body Map<String, Object> params);


    /**
     *  ===========================登录/注册 ===========================
     */

    //用户谷歌登录
    @POST("v1/api/user/google/app/login/new")
    Call<JsonObject> googleLogin(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);
    //查询国家编号
    @GET("v1/api/app/country")
    Call<JsonObject> getArea(@Header("baseUrl") String baseUrl);
    // 用户登录接口
    @POST("v2/api/user/login")
    Call<JsonObject> userNameLogin(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);
    // 邮箱注册
    @POST("v1/api/email/register")
    Call<JsonObject> registerByEmail(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);
    //邮箱注册检查
    @GET("v1/api/email/register")
    Call<JsonObject> getEmailRegisterCode(@HeaderMap Map<String, String> headerParams
            ,@Query(value = "email", encoded = true) String email,@Query("appname") String appname,@Query("language") String language);
    //获取区域
    @GET("v1/api/area/code")
    Call<JsonArray> getCountryPhoneCodes(@HeaderMap Map<String, String> headerParams, @Query("language") String language);

    //查询服务器
    @GET("v1/api/server/uptime/list")
    Call<JsonArray> getServerNotification(@HeaderMap Map<String, String> headerParams, @Query("language") String language);

    /**
     *  ===========================用户信息 ===========================
     */
    //获取用户信息
    @GET("v1/api/user")
    Call<JsonArray> getUserInfo(@HeaderMap Map<String, String> headerParams);


    /**
     * Resets the password through an email-specific path rather than the plain password PUT. The
     * path carries neither user nor email, so whatever names the account and proves the reset must
     * travel in the headers or in the RequestBody the caller builds. Retrofit sends a RequestBody
     * as is, with the media type it was created with, so the caller alone decides whether it goes
     * out as JSON or as form data. The reply arrives as a raw JsonObject, and the caller has to
     * read it to learn whether the reset took effect.
     */
    @PUT("v1/api/user/email/reset/password")
    Call<JsonObject> modifyPasswordByEmail(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);

    /**
     * Renames the user with a PUT whose path holds no id. Like every Call method here, nothing is
     * sent until the returned Call is executed or enqueued, and one Call object can run only once,
     * so a retry needs clone(). A non-2xx reply does not throw: the Call still completes, with a
     * null body() and the server's message in errorBody(). Callers that read the JsonObject
     * without checking isSuccessful() first will hit that null.
     */
    @PUT("v1/api/user/username")
    Call<JsonObject> setUsername(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);

    /**
     * As with the username update, the target user comes from the header map alone. The new zone
     * value travels in RequestBody.
     */
    @PUT("v1/api/user/time/zone")
    Call<JsonObject> setTimezone(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);

    /**
     * This is a PUT to a fixed path with the user identified by the headers. Compare
     * modifyPasswordByEmail, which uses a separate email reset path.
     */
    @PUT("v1/api/user/password")
    Call<JsonObject> modifyPassword(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);

    /**
     * This is a PUT with a RequestBody like the password update below it, but on a separate path.
     * Which fields the server expects is decided by how the caller fills RequestBody, not by this
     * signature.
     */
    @PUT("v1/api/user/passwordcode/email")
    Call<JsonObject> getEmailCode(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);

    /**
     * This is the only user-info call whose body is MultipartBody rather than RequestBody. The JSON
     * shape is whatever the converter makes of MultipartBody, so field changes there change this
     * request.
     */
    @POST("v1/api/user/avatar/logo")
    Call<JsonObject> updateUserAvatar(@HeaderMap Map<String, String> headerParams, @Body MultipartBody avatarBody);
    //注销账户手机邮箱验证
    @POST("v1/api/app/user/apply/logoff")
    Call<JsonObject> getDeleteAccountCaptcha(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);
    //注销账户
    @POST("v1/api/app/user/confirm/logoff")
    Call<JsonObject> deleteAccountByCaptcha(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);

    /**
     * Posts a logout with a body whose fields are entirely up to the caller, since the signature
     * only fixes the RequestBody type. The declaration touches no local state, so clearing any
     * stored token or session on the device is left to whoever runs this Call. If the server
     * refuses the request, the Call still completes at the transport level, and only
     * response.isSuccessful() and the JsonObject content show that the logout did not happen.
     */
    @POST("v1/api/user/logout")
    Call<JsonObject> logout(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);

    /**
     * Cancels the account in a single POST, unlike the pair above, where getDeleteAccountCaptcha
     * asks for a verification code and deleteAccountByCaptcha confirms with it. This path uses the
     * plural v1/api/users prefix instead of v1/api/user, as addMember and getOrderList also do. A
     * change to either prefix therefore has to be made per method, not by search on one spelling.
     * Which account is removed is not in the path, so it comes from the headers or the caller's
     * body.
     */
    @POST("v1/api/users/cancel/account")
    Call<JsonObject> deleteAccountNoPhoneAndEmail(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);
    /**
     *  ===========================设备 ===========================
     */

    //查询设备列表
    @GET("v1/api/user/device")
    Call<JsonArray> getDeviceList(@HeaderMap Map<String, String> headerParams);
    //添加设备
    @POST("v1/api/user/device")
    Call<JsonObject> addDevice(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);
    //查询设备信息（统计）
    @GET("v1/api/user/device/{id}")
    Call<JsonArray> getDeviceInfo(@HeaderMap Map<String, String> headerParams, @Path("id") long id);
    //删除设备
    @DELETE("v1/api/user/device/{id}")
    Call<JsonObject> deleteDevice(@HeaderMap Map<String, String> headerParams,@Path("id") long id);

    //更新设备信息
    @PUT("v1/api/user/device/{id}")
    Call<JsonObject> updateDevice(@HeaderMap Map<String, String> headerParams,@Path("id") long id,@Body RequestBody paramBody);
    //获取设备token
    @GET("v1/api/user/device/{id}/token")
    Call<JsonObject> getDeviceToken(@HeaderMap Map<String, String> headerParams,@Path("id") long id);

    /**
     * Fetches a token for a device named by a String uid, with the literal segment all placed
     * before it. The device token call above takes a numeric {id} on a different path, so the two
     * cannot stand in for each other. This variant hands back the raw JsonObject for callers that
     * read fields themselves; getLiveTokenInfo maps the same reply to Credentials. A change in the
     * reply's field names therefore affects that model class but not this method.
     */
    @GET("v1/api/user/device/all/{uid}/token")
    Call<JsonObject> getLiveToken(@HeaderMap Map<String, String> headerParams,@Path("uid")String uid);
    /**
     * Same endpoint as getLiveToken above, with the response mapped to Credentials and
     * returned as Observable instead of a raw JsonObject Call. If the path or headers change, change both
     * methods. Retrofit URL-encodes uid as one path segment and throws IllegalArgumentException
     * when uid is null.
     */
    @GET("v1/api/user/device/all/{uid}/token")
    io.reactivex.Observable<Credentials> getLiveTokenInfo(@HeaderMap Map<String, String> headerParams, @Path("uid")String uid);
    //查询在线设备
    @GET("v1/api/device/online")
    Call<JsonArray> getDeviceLastOnlineTime(@HeaderMap Map<String, String> headerParams, @Query("uid") String uid,@Query("online_type") String online_type);

    /**
     * ===========================设备分享===========================
     */
    //查询公共分享全部设备
    @GET("v1/api/device/share/device")
    Call<JsonArray> getFriendsByUid(@HeaderMap Map<String, String> headerParams,@Query("uid") String uid);
    @GET("v1/api/shield/share/friend")
    Call<JsonArray> getFriendsFilterByUid(@HeaderMap Map<String, String> headerParams,@Query("uid") String uid);
    //公共分享
    @POST("v1/api/device/app/share")
    Call<JsonObject> agreeAddFriend(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);
    //取消公共分享
    @DELETE("v1/api/app/device/share/{uid}")
    Call<JsonObject> exitShareDevice(@HeaderMap Map<String, String> headerParams, @Path("uid") String uid);
    //转交公共分享
    @POST("v1/api/device/app/transfer")
    Call<JsonObject> transferCallToFriend(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);

    /**
     * ===========================添加好友（分享）===========================
     */
    //查询好友列表
    @GET("v1/api/add/friend/share")
    Call<JsonArray> getOtherFriendsList(@HeaderMap Map<String, String> headerParams);
    //设置设备分享
    @POST("v1/api/server/device/per")
    Call<JsonObject> getUserRecordingPer(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);

    /**
     * Posts to the same endpoint as getUserRecordingPer but sends a plain Map body instead of
     * RequestBody and maps the reply to ApiStatus. The two must keep the same path. A Map body is
     * serialized by the registered converter, so key names in the map become the JSON field names
     * as written.
     */
    @POST("v1/api/server/device/per")
    io.reactivex.Observable<ApiStatus> getDeviceStatus(@HeaderMap Map<String, String> headerParams, @Body Map<String,Object> params);

    //更新设备分享权限
    @PUT("v1/api/device/share/per/{uid}")
    Call<JsonObject> setSharePush(@HeaderMap Map<String, String> headerParams,@Path("uid") String uid,@Body RequestBody paramBody);
    //查询添加朋友列表
    @GET("v1/api/add/share/friend")
    Call<JsonArray> getSelfFriendsList(@HeaderMap Map<String, String> headerParams);
    //创建添加朋友
    @POST("v1/api/add/share/friend")
    Call<JsonObject> addFriend(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);
    //删除添加朋友
    @DELETE("/v1/api/add/share/friend/{id}")
    Call<JsonObject> deleteSelfFriend(@HeaderMap Map<String, String> headerParams,@Path("id") long id);

    /**
     *  ===========================添加好友（列表） ===========================
     */
    //查询设备分享列表（Android）
    @GET("v1/api/device/app/group/share")
    Call<JsonArray> getShareGroupList(@HeaderMap Map<String, String> headerParams);

    //更新设备分享组（Android）
    @PUT("v1/api/device/share/app/{group}")
    Call<JsonObject> modifyShareGroup(@HeaderMap Map<String, String> headerParams,@Path("group") String group,@Body RequestBody paramBody);
    //删除设备分享组（Android）
    @DELETE("v1/api/device/delete/group/share/{group}")
    Call<JsonObject> deleteShareGroup(@HeaderMap Map<String, String> headerParams,@Path("group") String group);
    //查询设备分享组（手机）
    @GET("v1/api/device/share/group")
    Call<JsonArray> getShareGroupInfo(@HeaderMap Map<String, String> headerParams,@Query("group") String group);
    //创建设备分享组（手机）
    @POST("v1/api/device/share/friend")
    Call<JsonObject> shareDeviceToFriends(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);
    //更新设备分享组（手机）
    @PUT("v1/api/device/share/group/{group_name}")
    Call<JsonObject> renameShareGroup(@HeaderMap Map<String, String> headerParams,@Path("group_name") String group_name,@Body RequestBody paramBody);
    //删除设备分享组（手机）
    @DELETE("v1/api/device/share/friend/{id}")
    Call<JsonObject> deleteBothFriend(@HeaderMap Map<String, String> headerParams,@Path("id") long id);

    //更新设备分享组名字（手机）
    @PUT("v1/api/device/share/name/{uid}")
    Call<JsonObject> renameShareDevice(@HeaderMap Map<String, String> headerParams,@Path("uid") String uid,@Body RequestBody paramBody);
    //分享朋友
    @GET("v1/api/device/share/friend")
    Call<JsonArray> getBothFriendsList(@HeaderMap Map<String, String> headerParams);
    //删除好友申请列表
    @DELETE("v1/api/add/friend/{id}/friend")
    Call<JsonObject> deleteOtherFriend(@HeaderMap Map<String, String> headerParams,@Path("id") long id);
    //更新（选择选中朋友）
    @PUT("v1/api/device/share/friend/{id}")
    Call<JsonObject> renameFriendNickname(@HeaderMap Map<String, String> headerParams,@Path("id") long id,@Body RequestBody paramBody);
    //选中朋友
    @GET("v1/api/selecte/share/friend")
    Call<JsonArray> searchUser(@HeaderMap Map<String, String> headerParams, @Query("name") String name);
    /**
     *  ===========================添加好友（搜索） ===========================
     */
    //通过用户名搜索用户（新）
    @POST("v1/api/user/friend/username")
    io.reactivex.Observable<List<Map<String , String>>> getAliasMap(@HeaderMap Map<String, String> headerParams, @Body Map<String,String> paramBody);
    //通过用户名搜索用户
    @POST("v1/api/user/friend/username")
    Call<JsonArray> getAliasByUsername(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);

    /**
     *  ===========================其他 ===========================
     */
    //检查设备状态
    @POST("v1/api/device/record/status")
    Call<JsonObject> setAudioInfo(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);
    // 关联应用
    @POST("v1/api/app/link")
    Call<JsonObject> reportStatus(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);

    /**
     *  ===========================事件 ===========================
     */
    //查询设备时间戳
    @POST("v1/api/user/cloud/event/time/stamp")
    Call<JsonArray> getDeviceAudioList(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);
    //获取事件时间戳
    @GET("v1/api/user/device/record/info")
    Call<JsonArray> getDeviceAudioPerInfo(@HeaderMap Map<String, String> headerParams, @Query("uuid") String uuid, @Query("model") String model);

    //删除事件通知（云录制）
    @POST("v1/api/device/cloud/event/del")
    Call<JsonObject> deleteAudioList(@HeaderMap Map<String, String> headerParams,@Body RequestBody paramBody);

    /**
     *  ===========================订单 ===========================
     */
    //查询订单列表
    @POST("v1/api/users/order/list")
    Call<JsonArray> getOrderList(@HeaderMap Map<String, String> headerParams, @Body Map<String,Object> paramBody);

    // 关闭支付订单
    @POST("v1/api/app/pay/closeorder")
    Call<JsonObject> cancelOrder(@HeaderMap Map<String, String> headerParams, @Body RequestBody paramBody);

    //查询分享给我的分享
    @GET("/v1/api/user/all/device/list")
    Call<JsonObject> getAllDeviceList(@HeaderMap Map<String, String> headerParams);



}
