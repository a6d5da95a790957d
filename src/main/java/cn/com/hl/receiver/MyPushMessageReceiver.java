/*
 * Receives callbacks from the push SDK and connects them to app state and the server. onBind saves
 * the "userId=…&channelId=…" token in the person preferences. On the first successful bind while
 * online, it calls uploadPushToken, which sends the token, device data and a signed timestamp as a
 * POST to ApiUtils.clientInstallUrl. A successful bind or unbind switches the push-enabled flag in
 * CacheUtils. A notification tap opens WelcomeActivity; the tag callbacks only log.
 */
package cn.com.hl.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.activity.WelcomeActivity;
import cn.com.hl.model.BasicBean;
import cn.com.hl.service.Callback;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.util.CacheUtils;
import cn.com.hl.util.HttpClient;
import cn.com.hl.util.NetworkUtil;
import cn.com.hl.util.SignUtil;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushMessageReceiver extends FrontiaPushMessageReceiver {
  /**
   * TAG
   */
  public static final String TAG = MyPushMessageReceiver.class.getSimpleName();

  void uploadPushToken(Context context, String userId, String channelId){
    // Returns without sending when offline, so nothing is queued for later. onBind only calls this
    // when the network is already available.
    if(!NetworkUtil.isNetworkAvailable(context)){
      return ;
    }
    String url = ApiUtils.clientInstallUrl;
    Map<String, Object> map = new HashMap<String, Object>();
    ApiUtils.putCommonParams(context, map);
    // Unix time in seconds, for example 1700000000123 ms becomes "1700000000". The same string is
    // used in the signature and in the "timestamp" parameter.
    String timestamp = String.valueOf(System.currentTimeMillis()/1000);
    SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);
    // Falls back to site 1 when no site has been stored.
    int siteId = sharedPreferences.getInt("site_id", 1);
    String deviceid = ApiUtils.getDeviceId(context);
    String brand = Build.BRAND;
    String screen = ApiUtils.getScreenSize(context);

    // Built in the same format that onBind stores under "pushtoken".
    String pushtoken = "userId=" + userId + "&channelId=" + channelId;
    // The signature digests the fields joined in a fixed order with no separators, then digests
    // that result plus a suffix a second time. Changing the order, or any value here without
    // changing the matching map entry, produces a different signature for the same request.
    String sign = new StringBuilder()
        .append(SignUtil.digest(brand + ApiUtils.getIpAddress(context)+ deviceid + "SIGN_KEY_PLACEHOLDER" + "0,0" + pushtoken + screen +  "null" + siteId + MyApplication.appVersion + ApiUtils.getAndroidVersion() + timestamp))
        .append("SIGN_SALT_PLACEHOLDER").toString();
    sign = SignUtil.digest(sign);

    map.put("loc", "0,0");
    map.put("sign", sign);
    map.put("timestamp", timestamp);
    map.put("deviceid", deviceid);
    map.put("pushtoken", pushtoken);
    map.put("brand", brand);
    map.put("screen", screen);
    map.put("site_id", siteId);
    // The response goes to PushTokenCallback, which takes no action on it.
    HttpClient.getInstance().request(url, map, "POST", BasicBean.class, new PushTokenCallback());

  }

  /**
   * @param context  Context
   * @param errorCode 绑定接口返回值，0 - 成功
   * @param appid  应用id。errorCode非0时为null
   * @param userId 应用user id。errorCode非0时为null
   * @param channelId 应用channel id。errorCode非0时为null
   * @param requestId 向服务端发起的请求id。在追查问题时有用；
   */
  @Override
  public void onBind(Context context, int errorCode, String appid,
      String userId, String channelId, String requestId) {
      Log.i("=====haha=====","onBind errorCode=" + errorCode + " appid=" + appid
              + " userId=" + userId + " channelId=" + channelId + " requestId=" + requestId);

      SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);

      // The "first_boot" flag defaults to true, so only the first successful bind made while
      // online uploads the token. The flag is cleared only inside this branch, so a failed or
      // offline bind leaves the upload pending for a later bind.
      if(errorCode == 0 && NetworkUtil.isNetworkAvailable(context) && sharedPreferences.getBoolean("first_boot", true)){
          uploadPushToken(context, userId, channelId);
          SharedPreferences.Editor editor = sharedPreferences.edit();
          editor.putBoolean("first_boot", false);
          editor.commit();
      }

      // The token is stored even when errorCode is non-zero. In that case userId and channelId are
      // null, and the stored string reads "userId=null&channelId=null".
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putString("pushtoken", "userId=" + userId + "&channelId=" + channelId);
      editor.commit();
      Log.i("haha", "MyPushMessageReceiver:userId=" + userId + "&channelId=" + channelId);
      Log.i("haha", "MyPushMessageReceiver:" +sharedPreferences.getString("pushtoken", "null"));

    // Only a successful bind turns push on; onUnbind turns it off the same way.
    if(errorCode == 0){
      CacheUtils.setPushEnabled(context, true);
    }
  }
  
  @Override
  public void onDelTags(Context context, int errorCode,
      List<String> sucessTags, List<String> failTags, String requestId) {
    String responseString = "onDelTags errorCode=" + errorCode
    + " sucessTags=" + sucessTags + " failTags=" + failTags
    + " requestId=" + requestId;
    Log.d(TAG, responseString);
  }

  @Override
  public void onListTags(Context context, int errorCode, List<String> tags,
      String requestId) {
    String responseString = "onListTags errorCode=" + errorCode
      + " tags=" + tags;
    Log.d(TAG, responseString);
  
  }

  @Override
  public void onMessage(Context context, String message, String customContentString) {
    // 自定义内容获取方式，mykey和myvalue对应透传消息推送时自定义内容中设置的键和值
    if (!TextUtils.isEmpty(customContentString))  
    {  
      // Malformed custom content only prints a stack trace; the callback does nothing else.
      JSONObject customJson = null;
      try  
      {  
          customJson = new JSONObject(customContentString);  
          String myvalue = null;  
          if (customJson.isNull("mykey"))  
          {  
              myvalue = customJson.getString("mykey");  
          }  
      }  
      catch (JSONException e)  
      {  
          e.printStackTrace();  
      }  
    }
 
  }

  @Override
  public void onNotificationClicked(Context context, String title,
      String description, String customContentString) {
    // 自定义内容获取方式，mykey和myvalue对应通知推送时自定义内容中设置的键和值
    if (!TextUtils.isEmpty(customContentString))  
    {  
      JSONObject customJson = null;
      try  
      {  
          customJson = new JSONObject(customContentString);  
          String myvalue = null;  
          if (customJson.isNull("mykey"))  
          {  
              myvalue = customJson.getString("mykey");  
          }  
      }  
      catch (JSONException e)  
      {  
          e.printStackTrace();  
      }  
    }

    // A receiver has no activity task, so FLAG_ACTIVITY_NEW_TASK is required to start an activity
    // from the application context.
    Intent intent = new Intent();
    intent.setClass(context.getApplicationContext(), WelcomeActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.getApplicationContext().startActivity(intent);
 
  }

  @Override
  public void onSetTags(Context context, int errorCode,
      List<String> sucessTags, List<String> failTags, String requestId) {
    String responseString = "onSetTags errorCode=" + errorCode
    + " sucessTags=" + sucessTags + " failTags=" + failTags
    + " requestId=" + requestId;
    Log.d(TAG, responseString);
  }

  @Override
  public void onUnbind(Context context, int errorCode, String requestId) {
    String responseString = "onUnbind errorCode=" + errorCode
    + " requestId = " + requestId;
    Log.d(TAG, responseString);
    // Push stays flagged as enabled if the unbind fails.
    if(errorCode == 0){
      CacheUtils.setPushEnabled(context, false);
    }
  }

  class PushTokenCallback implements Callback<BasicBean>{

    @Override
    public void onResult(BasicBean result) {
    }
  }
  
}
