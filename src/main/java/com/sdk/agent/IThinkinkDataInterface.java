package com.sdk.agent;

/**
 * Accessors for user and device identifiers, each returned as a String; the ad id and extend id
 * getters take a key argument.
 */
public interface IThinkinkDataInterface {
    //获取用户Distinc id
    public String getSDKDistinctId();
    //获取用户ad id
    public String getSDKAdId(String key);
    //获取用户imei
    public String getSDKImei();
    //获取用户imsi
    public String getSDKImsi();
    //获取用户android id
    public String getSDKAndroId();
    //获取用户oaid
    public String getSDKOaId();
    //获取用户uuid
    public String getSDKUuId();
    //获取用户channel id
    public String getSDKChannelId();
    //获取用户accountid
    public String getSDKAccountId();
    //获取用户vaid
    public String getSDKVaId();
    //获取用户aaid
    public String getSDKAaId();
    //获取用户country code
    public String getSDKCountryCode();
    //获取sdk protected extend id
    public String getSDKExtendId(String key);
    //获取包名
    public String getPackageName();
    public  String getDeviceId();
}
