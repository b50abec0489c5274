/*
 * Declares every HTTP call the machine makes to its server as a Retrofit method that returns an
 * RxJava Observable, so a request goes out only when that Observable is subscribed. Each call
 * carries the same three headers: Zelda-Time, Zelda-Token and Zelda-Uuid. The caller must compute
 * the token with getZeldaToken from the same time and uuid strings it sends beside it. Form values
 * go as @Field parameters, the staff list filter goes as a @Query, and the advertisement log
 * upload is multipart. Api.getInstance() supplies the implementation, bound to the base URL it
 * builds from the IP and PORT defaults or their stored overrides.
 */
package com.alvara.jiahemachine.api;

import com.alvara.jiahemachine.bean.AdvertisementResponse;
import com.alvara.jiahemachine.bean.AppVersionResponse;
import com.alvara.jiahemachine.bean.BaseResponseBean;
import com.alvara.jiahemachine.bean.CardAuthResponse;
import com.alvara.jiahemachine.bean.DeviceInfoResponse;
import com.alvara.jiahemachine.bean.FingerAttendanceResponse;
import com.alvara.jiahemachine.bean.MachineBindResponse;
import com.alvara.jiahemachine.bean.MachineDoorResponse;
import com.alvara.jiahemachine.bean.MachineDoorSelfActionBeanResponse;
import com.alvara.jiahemachine.bean.MachineDoorSelfResponse;
import com.alvara.jiahemachine.bean.MachineDoorSelfStaffThingsResponse;
import com.alvara.jiahemachine.bean.MachineOutStockResponse;
import com.alvara.jiahemachine.bean.MachineQueryResponse;
import com.alvara.jiahemachine.bean.OrderCardPaidResponse;
import com.alvara.jiahemachine.bean.OrderResponse;
import com.alvara.jiahemachine.bean.PartnerProcessResponse;
import com.alvara.jiahemachine.bean.PartnerStaffResponse;
import com.alvara.jiahemachine.bean.PwdCheckResponse;
import com.alvara.jiahemachine.bean.StaffManageResponse;
import com.alvara.jiahemachine.bean.StaffManageSingleResponse;
import com.alvara.jiahemachine.bean.WechatQrcodeResponse;
import com.alvara.jiahemachine.common.MD5;

import io.reactivex.Observable;

import okhttp3.MultipartBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * Default host that Api passes to SharePreUtil.getString as the fallback for the sp_ip
     * setting.
     */
    String IP = "machine-api.example";
    /**
     * Default port, passed as the fallback for sp_port; as the text 80 it makes Api leave the port
     * out of the base URL.
     */
    String PORT = "80";
    /**
     * Built with the same shape Api uses for port 80: scheme, host, trailing slash and no port.
     * Retrofit needs a base URL that ends in a slash so that relative paths such as
     * machine/device/query resolve under it.
     */
    String BASE_URL = "http://" + IP + "/";
    /**
     * Prefix mixed into every request token by getZeldaToken, so changing it changes every
     * Zelda-Token the app sends.
     */
    String ZELDA_TOKEN = "ZELDA_TOKEN_PLACEHOLDER";

    /**
     * Builds the Zelda-Token value by joining the prefix, the time string and the uuid string with
     * ! and @ and passing the result to MD5.MD5. The time and uuid must be the exact strings sent
     * in the Zelda-Time and Zelda-Uuid headers of the same call. Neither argument is checked, and
     * a null is appended as the text null.
     */
    static String getZeldaToken(String time, String uuid) {
        // Worked example: a time of 100 and a uuid of ab give the prefix followed by !100@ab as
        // the hashed input.
        return MD5.MD5(ZELDA_TOKEN + "!" + time + "@" + uuid);
    }

    /**
     * 设备绑定
     */
    @FormUrlEncoded
    @POST("machine/device/initial")
    Observable<MachineBindResponse> postMachineBind(@Header("Zelda-Time") String timeString,
                                                    @Header("Zelda-Token") String token,
                                                    @Header("Zelda-Uuid") String uuidString,
                                                    @Field("code") String code);

    /**
     * 查询设备状态
     */
    @GET("machine/device/query")
    Observable<MachineQueryResponse> queryDevice(@Header("Zelda-Time") String timeString,
                                                 @Header("Zelda-Token") String token,
                                                 @Header("Zelda-Uuid") String uuidString);

    /**
     * 查询应用版本更新信息
     */
    @GET("machine/device/version/update")
    Observable<AppVersionResponse> queryAppVersion(@Header("Zelda-Time") String timeString,
                                                   @Header("Zelda-Token") String token,
                                                   @Header("Zelda-Uuid") String uuidString);

    /**
     * 口令验证
     */
    @FormUrlEncoded
    @POST("machine/device/pwd/check")
    Observable<PwdCheckResponse> postDevicePwdCheck(@Header("Zelda-Time") String timeString,
                                                    @Header("Zelda-Token") String token,
                                                    @Header("Zelda-Uuid") String uuidString,
                                                    @Field("pwd") String pwd);

    /**
     * 查询缺货列表
     */
    @GET("machine/device/stock/list")
    Observable<MachineOutStockResponse> queryDeviceOutStock(@Header("Zelda-Time") String timeString,
                                                            @Header("Zelda-Token") String token,
                                                            @Header("Zelda-Uuid") String uuidString);

    /**
     * 缺货填充完成
     */
    @FormUrlEncoded
    @POST("machine/device/stock/update")
    Observable<BaseResponseBean> postDeviceOutStock(@Header("Zelda-Time") String timeString,
                                                    @Header("Zelda-Token") String token,
                                                    @Header("Zelda-Uuid") String uuidString,
                                                    @Field("door_ids") String doorIds);

    /**
     * 货道保存
     */
    @FormUrlEncoded
    @POST("machine/device/door/store")
    Observable<BaseResponseBean> postDoorStore(@Header("Zelda-Time") String timeString,
                                               @Header("Zelda-Token") String token,
                                               @Header("Zelda-Uuid") String uuidString,
                                               @Field("c") String c,
                                               @Field("l") String l,
                                               @Field("direction") String direction);

    /**
     * 货道列表
     */
    @GET("machine/device/door/list")
    Observable<MachineDoorResponse> queryDoorList(@Header("Zelda-Time") String timeString,
                                                  @Header("Zelda-Token") String token,
                                                  @Header("Zelda-Uuid") String uuidString);

    /**
     * 创建订单
     */
    @FormUrlEncoded
    @POST("machine/order/create")
    Observable<OrderResponse> postCreateOrder(@Header("Zelda-Time") String timeString,
                                              @Header("Zelda-Token") String token,
                                              @Header("Zelda-Uuid") String uuidString,
                                              @Field("machine_door_id") int machine_door_id,
                                              @Field("json") String json);

    /**
     * 删除 货道数据
     */
    @POST("machine/device/door/delete")
    Observable<BaseResponseBean> postDoorDelete(@Header("Zelda-Time") String timeString,
                                                @Header("Zelda-Token") String token,
                                                @Header("Zelda-Uuid") String uuidString
    );

    /**
     * 设备货道整体
     */
    @FormUrlEncoded
    @POST("machine/device/info/store")
    Observable<DeviceInfoResponse> postDeviceInfo(@Header("Zelda-Time") String timeString,
                                                  @Header("Zelda-Token") String token,
                                                  @Header("Zelda-Uuid") String uuidString,
                                                  @Field("platform_category") String platform_category,
                                                  @Field("app_version_build") String app_version_build,
                                                  @Field("app_version_code") String app_version_code,
                                                  @Field("machine_config") String machineConfig);

    /**
     * 单个货道注册
     */
    @FormUrlEncoded
    @POST("machine/device/info/door")
    Observable<DeviceInfoResponse> postDeviceDoorInit(@Header("Zelda-Time") String timeString,
                                                      @Header("Zelda-Token") String token,
                                                      @Header("Zelda-Uuid") String uuidString,
                                                      @Field("door_config") String doorConfig);

    /**
     * 单个货道状态更改
     */
    @FormUrlEncoded
    @POST("machine/device/door/store1")
    Observable<BaseResponseBean> postDoorStore1(@Header("Zelda-Time") String timeString,
                                                @Header("Zelda-Token") String token,
                                                @Header("Zelda-Uuid") String uuidString,
                                                @Field("json") String json);

    /**
     * 设备广告视频列表查询
     */
    @GET("machine/device/adv/list")
    Observable<AdvertisementResponse> queryAdvertisement(@Header("Zelda-Time") String timeString,
                                                         @Header("Zelda-Token") String token,
                                                         @Header("Zelda-Uuid") String uuidString);

    /**
     * 设备广告日志上报
     */
    @Multipart
    @POST("machine/device/adv/log")
    Observable<BaseResponseBean> postAdvLog(@Header("Zelda-Time") String timeString,
                                            @Header("Zelda-Token") String token,
                                            @Header("Zelda-Uuid") String uuidString,
                                            @Part MultipartBody.Part formData
    );

    /**
     * 心跳数据上报
     */
    @POST("machine/lot/heart/beats")
    Observable<BaseResponseBean> postMachineHeartBeats(@Header("Zelda-Time") String timeString,
                                                       @Header("Zelda-Token") String token,
                                                       @Header("Zelda-Uuid") String uuidString
    );

    /**
     * 二维码创建
     */
    @FormUrlEncoded
    @POST("machine/device/qrcode/create")
    Observable<WechatQrcodeResponse> postQrcodeCreate(@Header("Zelda-Time") String timeString,
                                                      @Header("Zelda-Token") String token,
                                                      @Header("Zelda-Uuid") String uuidString,
                                                      @Field("json") String json);

    /**
     * 卡认证
     */
    @FormUrlEncoded
    @POST("machine/device/doorself/card/auth")
    Observable<CardAuthResponse> postCardAuth(@Header("Zelda-Time") String timeString,
                                              @Header("Zelda-Token") String token,
                                              @Header("Zelda-Uuid") String uuidString,
                                              @Field("card_no") String card_no,
                                              @Field("card_body") String card_body,
                                              @Field("code") String code,
                                              @Field("action_flag") String action_flag
    );

    /**
     * 卡支付
     */
    @FormUrlEncoded
    @POST("machine/order/card/paid")
    Observable<OrderCardPaidResponse> postOrderCardPaid(@Header("Zelda-Time") String timeString,
                                                        @Header("Zelda-Token") String token,
                                                        @Header("Zelda-Uuid") String uuidString,
                                                        @Field("order_id") int order_id,
                                                        @Field("card_no") String card_no,
                                                        @Field("card_body") String card_body
    );

    /**
     * 货道信息
     */
    @GET("machine/device/doorself/list")
    Observable<MachineDoorSelfResponse> queryDoorSelfList(@Header("Zelda-Time") String timeString,
                                                          @Header("Zelda-Token") String token,
                                                          @Header("Zelda-Uuid") String uuidString
    );

    /**
     * 货道操作
     */
    @FormUrlEncoded
    @POST("machine/device/doorself/action")
    Observable<MachineDoorSelfActionBeanResponse> postDoorSelfAction(@Header("Zelda-Time") String timeString,
                                                                     @Header("Zelda-Token") String token,
                                                                     @Header("Zelda-Uuid") String uuidString,
                                                                     @Field("door_id") int door_id,
                                                                     @Field("action_type") int action_type,
                                                                     @Field("self_staff_id") int self_staff_id,
                                                                     @Field("self_thing_title") String self_thing_title,
                                                                     @Field("self_thing_standard1") String self_thing_standard1,
                                                                     @Field("self_thing_standard2") String self_thing_standard2
    );

    /**
     * 货道批量操作
     */
    @FormUrlEncoded
    @POST("machine/device/doorself/action/batch")
    Observable<MachineDoorSelfResponse> postDoorSelfActionBatch(@Header("Zelda-Time") String timeString,
                                                                @Header("Zelda-Token") String token,
                                                                @Header("Zelda-Uuid") String uuidString,
                                                                @Field("door_id") String door_ids,
                                                                @Field("action_type") int action_type,
                                                                @Field("self_staff_id") int self_staff_id,
                                                                @Field("self_thing_title") String self_thing_title,
                                                                @Field("self_thing_standard1") String self_thing_standard1,
                                                                @Field("self_thing_standard2") String self_thing_standard2
    );

    /**
     * 货道状态更改
     */
    @FormUrlEncoded
    @POST("machine/device/doorself/change/status")
    Observable<BaseResponseBean> postDoorSelfChangeStatus(@Header("Zelda-Time") String timeString,
                                                          @Header("Zelda-Token") String token,
                                                          @Header("Zelda-Uuid") String uuidString,
                                                          @Field("door_id") int door_id,
                                                          @Field("type") int type
    );

    /**
     * 人员持货数查询
     */
    @FormUrlEncoded
    @POST("machine/device/doorself/staff/things")
    Observable<MachineDoorSelfStaffThingsResponse> postDoorSelfStaffThings(@Header("Zelda-Time") String timeString,
                                                                           @Header("Zelda-Token") String token,
                                                                           @Header("Zelda-Uuid") String uuidString,
                                                                           @Field("self_staff_id") int self_staff_id
    );

    /**
     * 货道配置
     */
    @FormUrlEncoded
    @POST("machine/device/doorself/type")
    Observable<BaseResponseBean> postDoorSelfType(@Header("Zelda-Time") String timeString,
                                                  @Header("Zelda-Token") String token,
                                                  @Header("Zelda-Uuid") String uuidString,
                                                  @Field("door_id") int door_id,
                                                  @Field("self_type") int self_type,
                                                  @Field("self_staff_id") String self_staff_id,
                                                  @Field("self_thing_title") String self_thing_title,
                                                  @Field("self_thing_standard1") String self_thing_standard1,
                                                  @Field("self_thing_standard2") String self_thing_standard2,
                                                  @Field("flag_goods_in") int flag_goods_in
    );

    /**
     * 指纹认证
     */
    @FormUrlEncoded
    @POST("machine/device/doorself/finger/auth")
    Observable<CardAuthResponse> postFingerAuth(@Header("Zelda-Time") String timeString,
                                                @Header("Zelda-Token") String token,
                                                @Header("Zelda-Uuid") String uuidString,
                                                @Field("finger_id") String finger_id,
                                                @Field("code") String code,
                                                @Field("action_flag") String action_flag
    );

    /**
     * 指纹支付
     */
    @FormUrlEncoded
    @POST("machine/order/finger/paid")
    Observable<OrderCardPaidResponse> postOrderFingerPaid(@Header("Zelda-Time") String timeString,
                                                          @Header("Zelda-Token") String token,
                                                          @Header("Zelda-Uuid") String uuidString,
                                                          @Field("order_id") int order_id,
                                                          @Field("finger_id") String finger_id
    );

    /**
     * 考勤
     */
    @FormUrlEncoded
    @POST("machine/staff/attendance/store")
    Observable<FingerAttendanceResponse> postStaffAttendanceStore(@Header("Zelda-Time") String timeString,
                                                                  @Header("Zelda-Token") String token,
                                                                  @Header("Zelda-Uuid") String uuidString,
                                                                  @Field("id") String id
    );

    /**
     * 人员 - 创建
     */
    @FormUrlEncoded
    @POST("machine/staff/manage/store")
    Observable<StaffManageSingleResponse> postStaffManageCreate(@Header("Zelda-Time") String timeString,
                                                                @Header("Zelda-Token") String token,
                                                                @Header("Zelda-Uuid") String uuidString,
                                                                @Field("name") String name,
                                                                @Field("phone") String phone,
                                                                @Field("sex") String sex,
                                                                @Field("birthday") String birthday,
                                                                @Field("address") String address,
                                                                @Field("id_number") String id_number
    );

    /**
     * 人员 - 列表
     */
    @GET("machine/staff/manage/list")
    Observable<StaffManageResponse> queryStaffManageList(@Header("Zelda-Time") String timeString,
                                                         @Header("Zelda-Token") String token,
                                                         @Header("Zelda-Uuid") String uuidString,
                                                         @Query("keyword") String keyword
    );
    
    /**
     * 人员 - 列表 - 已经录入的指纹
     */
    @GET("machine/staff/finger/list")
    Observable<StaffManageResponse> queryStaffManageFingerList(@Header("Zelda-Time") String timeString,
                                                         @Header("Zelda-Token") String token,
                                                         @Header("Zelda-Uuid") String uuidString
    );

    /**
     * 人员 - 删除所属人员
     */
    @FormUrlEncoded
    @POST("machine/staff/manage/delete")
    Observable<BaseResponseBean> postStaffManageDelete(@Header("Zelda-Time") String timeString,
                                                       @Header("Zelda-Token") String token,
                                                       @Header("Zelda-Uuid") String uuidString,
                                                       @Field("id") String id
    );

    /**
     * 人员 - 设置指纹
     */
    @FormUrlEncoded
    @POST("machine/staff/manage/fingerprint")
    Observable<StaffManageSingleResponse> postStaffManageFingerprint(@Header("Zelda-Time") String timeString,
                                                                     @Header("Zelda-Token") String token,
                                                                     @Header("Zelda-Uuid") String uuidString,
                                                                     @Field("id") String id,
                                                                     @Field("code") String code
    );

    /**
     * 人员 - 更新
     */
    @FormUrlEncoded
    @POST("machine/staff/manage/update")
    Observable<StaffManageSingleResponse> postStaffManageUpdate(@Header("Zelda-Time") String timeString,
                                                                @Header("Zelda-Token") String token,
                                                                @Header("Zelda-Uuid") String uuidString,
                                                                @Field("id") String id,
                                                                @Field("name") String name,
                                                                @Field("sex") String sex,
                                                                @Field("birthday") String birthday,
                                                                @Field("address") String address,
                                                                @Field("id_number") String id_number
    );

    /**
     * query - 查询工厂-合作伙伴列表信息
     */
    @GET("machine/partner/staff/list")
    Observable<PartnerStaffResponse> queryPartnerStaffList(@Header("Zelda-Time") String timeString,
                                                           @Header("Zelda-Token") String token,
                                                           @Header("Zelda-Uuid") String uuidString
    );

    /**
     * query - 查询工厂-制造流程信息
     */
    @GET("machine/partner/process/show")
    Observable<PartnerProcessResponse> queryPartnerProcessShow(@Header("Zelda-Time") String timeString,
                                                               @Header("Zelda-Token") String token,
                                                               @Header("Zelda-Uuid") String uuidString
    );

}
