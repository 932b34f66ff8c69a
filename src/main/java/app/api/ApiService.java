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

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import request.AvatarBody;
import request.ParamBody;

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
    Observable<List<MessageDate>> getEventTotalTimeStamp(@HeaderMap Map<String, String> headerParams, @Body Map<String, Object> params);
    //查询事件记录(选择时间分页)和视频总数(选择时间戳)
    @POST("v1/api/user/choose/event/time/stamp")
    Observable<Response<List<EventInfo>>> getChooseEventTimeStamp(@HeaderMap Map<String, String> headerParams, @Body Map<String, Object> params);
    //删除设备事件记录
    @DELETE("v1/api/user/devices/{id}/event_record")
    Observable<ApiMessage> deleteDeviceEventRecord(@HeaderMap Map<String, String> headerParams, @Path("id") long id);

    //删除云录制事件通知
    @POST("v1/api/device/cloud/event/del")
    Observable<ApiMessage> deleteCloudEventData(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);

    //创建预付订单
    @POST("v1/api/app/prepay/order")
    Observable<RepayVo> createPrepayOrder(@HeaderMap Map<String, String> headerParams, @Body Map<String, Object> params);

    //删除支付订单
    @POST("v1/api/app/pay/delete/order")
    Observable<ApiMessage> deletePayOrder(@HeaderMap Map<String, String> headerParams, @Body Map<String, Object> params);

    //查询用户设备信息
    @POST("v1/api/app/user/device/info")
    Observable<ApiEnvelope<ScheduleList>> getUserDeviceInfo(@HeaderMap Map<String, String> headerParams, @Body Map<String, Object> params);

    //（普通录制时长）
    @POST("v1/api/user/device/audio/total/new")
    Observable<List<MessageDate>> getAudioTotalNew(@HeaderMap Map<String, String> headerParams, @Body Map<String, Object> params);

    //获取事件分页数据
    @POST("v1/api/user/app/event/audio/list")
    Observable<Response<ApiEnvelope<AudioEvent>>> getAppEventAudioList(@HeaderMap Map<String, String> headerParams, @Body Map<String, Object> params);

    //更新音频功能状态
    @POST("v1/api/app/audio/func/change")
    Observable<ApiMessage> changeAudioFunc(@HeaderMap Map<String, String> headerParams, @Body Map<String, Object> params);

    //查询事件通知
    @POST("v1/api/users/event/member")
    Observable<ApiMessage> getEventMembers(@HeaderMap Map<String, String> headerParams, @Body Map<String, Object> params);


    /**
     *  ===========================登录/注册 ===========================
     */

    //用户谷歌登录
    @POST("v1/api/user/google/app/login/new")
    Call<JsonObject> loginWithGoogle(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);
    //查询国家编号
    @GET("v1/api/app/country")
    Call<JsonObject> getCountry(@Header("baseUrl") String baseUrl);
    // 用户登录接口
    @POST("v2/api/user/login")
    Call<JsonObject> loginV2(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);
    // 邮箱注册
    @POST("v1/api/email/register")
    Call<JsonObject> registerEmail(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);
    //邮箱注册检查
    @GET("v1/api/email/register")
    Call<JsonObject> checkEmailRegister(@HeaderMap Map<String, String> headerParams
            ,@Query(value = "email", encoded = true) String email,@Query("appname") String appname,@Query("language") String language);
    //获取区域
    @GET("v1/api/area/code")
    Call<JsonArray> getAreaCodes(@HeaderMap Map<String, String> headerParams, @Query("language") String language);

    //查询服务器
    @GET("v1/api/server/uptime/list")
    Call<JsonArray> getUptimeList(@HeaderMap Map<String, String> headerParams, @Query("language") String language);

    /**
     *  ===========================用户信息 ===========================
     */
    //获取用户信息
    @GET("v1/api/user")
    Call<JsonArray> getUser(@HeaderMap Map<String, String> headerParams);


    @PUT("v1/api/user/email/reset/password")
    Call<JsonObject> resetEmailPassword(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);

    /**
     * This is a PUT to a fixed path. The user is identified only through the headers, because the
     * path carries no id.
     */
    @PUT("v1/api/user/username")
    Call<JsonObject> updateUsername(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);

    /**
     * As with the username update, the target user comes from the header map alone. The new zone
     * value travels in ParamBody.
     */
    @PUT("v1/api/user/time/zone")
    Call<JsonObject> updateTimeZone(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);

    /**
     * This is a PUT to a fixed path with the user identified by the headers. Compare
     * resetEmailPassword, which uses a separate email reset path.
     */
    @PUT("v1/api/user/password")
    Call<JsonObject> updatePassword(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);

    /**
     * This is a PUT with a ParamBody like the password update below it, but on a separate path.
     * Which fields the server expects is decided by how the caller fills ParamBody, not by this
     * signature.
     */
    @PUT("v1/api/user/passwordcode/email")
    Call<JsonObject> updatePasswordCodeEmail(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);

    /**
     * This is the only user-info call whose body is AvatarBody rather than ParamBody. The JSON
     * shape is whatever the converter makes of AvatarBody, so field changes there change this
     * request.
     */
    @POST("v1/api/user/avatar/logo")
    Call<JsonObject> uploadAvatarLogo(@HeaderMap Map<String, String> headerParams, @Body AvatarBody avatarBody);
    //注销账户手机邮箱验证
    @POST("v1/api/app/user/apply/logoff")
    Call<JsonObject> applyLogoff(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);
    //注销账户
    @POST("v1/api/app/user/confirm/logoff")
    Call<JsonObject> confirmLogoff(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);

    /**
     * Each returned Call runs only once. Calling execute or enqueue again on the same instance
     * throws IllegalStateException, so a retry needs clone().
     */
    @POST("v1/api/user/logout")
    Call<JsonObject> logout(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);

    /**
     * The path starts with "users", like the order and event-member calls, not "user" like the
     * other account calls. Keep the prefix exactly as written when moving it.
     */
    @POST("v1/api/users/cancel/account")
    Call<JsonObject> cancelAccount(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);
    /**
     *  ===========================设备 ===========================
     */

    //查询设备列表
    @GET("v1/api/user/device")
    Call<JsonArray> getDevices(@HeaderMap Map<String, String> headerParams);
    //添加设备
    @POST("v1/api/user/device")
    Call<JsonObject> addDevice(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);
    //查询设备信息（统计）
    @GET("v1/api/user/device/{id}")
    Call<JsonArray> getDevice(@HeaderMap Map<String, String> headerParams, @Path("id") long id);
    //删除设备
    @DELETE("v1/api/user/device/{id}")
    Call<JsonObject> deleteDevice(@HeaderMap Map<String, String> headerParams,@Path("id") long id);

    //更新设备信息
    @PUT("v1/api/user/device/{id}")
    Call<JsonObject> updateDevice(@HeaderMap Map<String, String> headerParams,@Path("id") long id,@Body ParamBody paramBody);
    //获取设备token
    @GET("v1/api/user/device/{id}/token")
    Call<JsonObject> getDeviceToken(@HeaderMap Map<String, String> headerParams,@Path("id") long id);

    /**
     * uid is a String path segment, not the numeric id used by the per-device token call above.
     * Retrofit encodes it by default, so characters such as "/" reach the server escaped rather
     * than splitting the path.
     */
    @GET("v1/api/user/device/all/{uid}/token")
    Call<JsonObject> getAllDeviceTokens(@HeaderMap Map<String, String> headerParams,@Path("uid")String uid);
    /**
     * Same endpoint as getAllDeviceTokens above, with the response mapped to Credentials and
     * returned as l_2 instead of a raw JsonObject Call. If the path or headers change, change both
     * methods. Retrofit URL-encodes uid as one path segment and throws IllegalArgumentException
     * when uid is null.
     */
    @GET("v1/api/user/device/all/{uid}/token")
    Observable<Credentials> getAllDeviceTokensData(@HeaderMap Map<String, String> headerParams, @Path("uid")String uid);
    //查询在线设备
    @GET("v1/api/device/online")
    Call<JsonArray> getOnlineDevices(@HeaderMap Map<String, String> headerParams, @Query("uid") String uid,@Query("online_type") String online_type);

    /**
     * ===========================设备分享===========================
     */
    //查询公共分享全部设备
    @GET("v1/api/device/share/device")
    Call<JsonArray> getShareDevices(@HeaderMap Map<String, String> headerParams,@Query("uid") String uid);
    /**
     * The uid is sent as a query parameter, not in the path. A null uid is dropped from the query
     * string rather than sent empty.
     */
    @GET("v1/api/shield/share/friend")
    Call<JsonArray> getShieldShareFriends(@HeaderMap Map<String, String> headerParams,@Query("uid") String uid);
    //公共分享
    @POST("v1/api/device/app/share")
    Call<JsonObject> shareAppDevice(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);
    //取消公共分享
    @DELETE("v1/api/app/device/share/{uid}")
    Call<JsonObject> deleteAppDeviceShare(@HeaderMap Map<String, String> headerParams, @Path("uid") String uid);
    //转交公共分享
    @POST("v1/api/device/app/transfer")
    Call<JsonObject> transferAppDevice(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);

    /**
     * ===========================添加好友（分享）===========================
     */
    //查询好友列表
    @GET("v1/api/add/friend/share")
    Call<JsonArray> getFriendShares(@HeaderMap Map<String, String> headerParams);
    //设置设备分享
    @POST("v1/api/server/device/per")
    Call<JsonObject> postDevicePermission(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);

    /**
     * Posts to the same endpoint as postDevicePermission but sends a plain Map body instead of
     * ParamBody and maps the reply to ApiStatus. The two must keep the same path. A Map body is
     * serialized by the registered converter, so key names in the map become the JSON field names
     * as written.
     */
    @POST("v1/api/server/device/per")
    Observable<ApiStatus> postDevicePermissionData(@HeaderMap Map<String, String> headerParams, @Body Map<String,Object> params);

    //更新设备分享权限
    @PUT("v1/api/device/share/per/{uid}")
    Call<JsonObject> updateSharePermission(@HeaderMap Map<String, String> headerParams,@Path("uid") String uid,@Body ParamBody paramBody);
    //查询添加朋友列表
    @GET("v1/api/add/share/friend")
    Call<JsonArray> getAddShareFriends(@HeaderMap Map<String, String> headerParams);
    //创建添加朋友
    @POST("v1/api/add/share/friend")
    Call<JsonObject> addShareFriend(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);
    //删除添加朋友
    @DELETE("/v1/api/add/share/friend/{id}")
    Call<JsonObject> deleteAddShareFriend(@HeaderMap Map<String, String> headerParams,@Path("id") long id);

    /**
     *  ===========================添加好友（列表） ===========================
     */
    //查询设备分享列表（Android）
    @GET("v1/api/device/app/group/share")
    Call<JsonArray> getAppGroupShares(@HeaderMap Map<String, String> headerParams);

    //更新设备分享组（Android）
    @PUT("v1/api/device/share/app/{group}")
    Call<JsonObject> updateShareAppGroup(@HeaderMap Map<String, String> headerParams,@Path("group") String group,@Body ParamBody paramBody);
    //删除设备分享组（Android）
    @DELETE("v1/api/device/delete/group/share/{group}")
    Call<JsonObject> deleteGroupShare(@HeaderMap Map<String, String> headerParams,@Path("group") String group);
    //查询设备分享组（手机）
    @GET("v1/api/device/share/group")
    Call<JsonArray> getShareGroups(@HeaderMap Map<String, String> headerParams,@Query("group") String group);
    //创建设备分享组（手机）
    @POST("v1/api/device/share/friend")
    Call<JsonObject> createShareFriend(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);
    //更新设备分享组（手机）
    @PUT("v1/api/device/share/group/{group_name}")
    Call<JsonObject> updateShareGroup(@HeaderMap Map<String, String> headerParams,@Path("group_name") String group_name,@Body ParamBody paramBody);
    //删除设备分享组（手机）
    @DELETE("v1/api/device/share/friend/{id}")
    Call<JsonObject> deleteShareFriend(@HeaderMap Map<String, String> headerParams,@Path("id") long id);

    //更新设备分享组名字（手机）
    @PUT("v1/api/device/share/name/{uid}")
    Call<JsonObject> updateShareName(@HeaderMap Map<String, String> headerParams,@Path("uid") String uid,@Body ParamBody paramBody);
    //分享朋友
    @GET("v1/api/device/share/friend")
    Call<JsonArray> getShareFriends(@HeaderMap Map<String, String> headerParams);
    //删除好友申请列表
    @DELETE("v1/api/add/friend/{id}/friend")
    Call<JsonObject> deleteFriendById(@HeaderMap Map<String, String> headerParams,@Path("id") long id);
    //更新（选择选中朋友）
    @PUT("v1/api/device/share/friend/{id}")
    Call<JsonObject> updateShareFriend(@HeaderMap Map<String, String> headerParams,@Path("id") long id,@Body ParamBody paramBody);
    //选中朋友
    @GET("v1/api/selecte/share/friend")
    Call<JsonArray> searchShareFriends(@HeaderMap Map<String, String> headerParams, @Query("name") String name);
    /**
     *  ===========================添加好友（搜索） ===========================
     */
    //通过用户名搜索用户（新）
    @POST("v1/api/user/friend/username")
    Observable<List<Map<String , String>>> searchFriendUsernames(@HeaderMap Map<String, String> headerParams, @Body Map<String,String> paramBody);
    //通过用户名搜索用户
    @POST("v1/api/user/friend/username")
    Call<JsonArray> searchFriendByUsername(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);

    /**
     *  ===========================其他 ===========================
     */
    //检查设备状态
    @POST("v1/api/device/record/status")
    Call<JsonObject> postRecordStatus(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);
    // 关联应用
    @POST("v1/api/app/link")
    Call<JsonObject> postAppLink(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);

    /**
     *  ===========================事件 ===========================
     */
    //查询设备时间戳
    @POST("v1/api/user/cloud/event/time/stamp")
    Call<JsonArray> postCloudEventTimeStamp(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);
    //获取事件时间戳
    @GET("v1/api/user/device/record/info")
    Call<JsonArray> getDeviceRecordInfo(@HeaderMap Map<String, String> headerParams, @Query("uuid") String uuid, @Query("model") String model);

    //删除事件通知（云录制）
    @POST("v1/api/device/cloud/event/del")
    Call<JsonObject> deleteCloudEvent(@HeaderMap Map<String, String> headerParams,@Body ParamBody paramBody);

    /**
     *  ===========================订单 ===========================
     */
    //查询订单列表
    @POST("v1/api/users/order/list")
    Call<JsonArray> getOrderList(@HeaderMap Map<String, String> headerParams, @Body Map<String,String> paramBody);

    // 关闭支付订单
    @POST("v1/api/app/pay/closeorder")
    Call<JsonObject> closePayOrder(@HeaderMap Map<String, String> headerParams, @Body ParamBody paramBody);

    //查询分享给我的分享
    @GET("/v1/api/user/all/device/list")
    Call<JsonObject> getAllDeviceList(@HeaderMap Map<String, String> headerParams);



}
