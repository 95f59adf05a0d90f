/*
 * Launch screen that creates the database row on the first run and starts the push service if it
 * is not already running. Two counters in the "count" preferences drive this: idb gates the
 * database setup, and the push service also reads it; count gates the first-launch path. Both
 * counters go up on every launch. On the first launch it also reports the install from a
 * background thread and opens the guide screen. A two-second animation on the welcome image ends
 * by opening MainActivity.
 */
package com.cymebex.zomvip;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class StartActivity extends Activity {

    private ImageView welcomeImg = null;
    SharedPreferences preferences;
    /**
     * Base address for the install report; the device id, channel and version are appended on the
     * first launch.
     */
    private String installUrl = "http://install.example/InstallInfo.ashx";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_start);
        preferences = getSharedPreferences("count", MODE_WORLD_READABLE);
        int count = preferences.getInt("count", 0);
        int idb = preferences.getInt("idb", 0);
        // idb rises on every launch, so this runs only while it is 0 and Create is called once.
        if(idb == 0) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
            DbHelp db = new DbHelp();
            db.Open();
            db.Create();
            // The seed row has oldId -1, so any message id from 0 up counts as new, and interval
            // 0, so the service checks at the first unlock.
            db.insert(getDeviceUuid(),getChannelId(),-1,0,df.format(new Date()));
            db.Close();
        }
        if(!CommonClass.isServiceWorked(this)) {
            Intent i = new Intent(this, ServerPushService.class);
            startService(i);
        }
        if (count == 0) {
            // 第一次使用
            // 跳转到引导界面吧
            try {
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                installUrl = installUrl + "?u=" + getDeviceUuid() + "&f=" + getChannelId() + "&v=" + versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs on its own thread because Android rejects network calls on the main thread; the
            // response is discarded.
            new Thread() {
                public void run() {
                    HttpUtils.getHttpData(installUrl);
                }
            }.start();
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), GuideActivity.class);
            startActivity(intent);
            finish();
        }
        // Both counters go up on every launch, including the first-launch path that has already
        // called finish.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("count", ++count);
        editor.putInt("idb", ++idb);
        editor.commit();
        welcomeImg = this.findViewById(R.id.welcome_img);

        // Alpha stays at 1.0, so nothing changes on screen; the animation acts only as a
        // two-second timer whose end opens MainActivity.
        AlphaAnimation anima = new AlphaAnimation(1f,1.0f);
        anima.setDuration(2000);//设置动画显示时间
        welcomeImg.startAnimation(anima);
        anima.setAnimationListener(new AnimationImpl());
    }

    private class AnimationImpl implements Animation.AnimationListener{
        @Override
        public void onAnimationStart(Animation animation) {
            welcomeImg.setBackgroundResource(R.drawable.three);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            skip();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    }

    private void skip() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
    /**
     * The high 64 bits of the UUID are the ANDROID_ID hash. The low 64 bits hold the device id
     * hash shifted up 32 bits, ORed with the SIM serial hash; a negative serial hash sign-extends
     * and sets all upper 32 bits. Prefixing each value with "" turns a null into the text "null".
     * Any exception leaves the result empty.
     */
    public String getDeviceUuid(){
        final TelephonyManager tm = (TelephonyManager) getBaseContext()
                .getSystemService(TELEPHONY_SERVICE);
        String tmDevice, tmSerial, androidId;
        String deviceId = "";
        try {
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
            androidId = ""
                    + android.provider.Settings.Secure.getString(getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            UUID deviceUuid = new UUID(androidId.hashCode(),
                    ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            deviceId = deviceUuid.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceId;
    }
    /**
     * Reads an integer channel entry from the manifest meta-data. A missing key gives 0 from
     * getInt, so the result is "0"; it stays empty only when there is no meta-data or the package
     * lookup fails.
     */
    public String getChannelId() {
        String channelId = "";
        Bundle metaData = null;
        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo != null) {
                metaData = appInfo.metaData;
            }
//          读取Manifest.xml中meta—data中UMENG_CHANNEL
            if (metaData != null) {
				channelId = String.valueOf(metaData.getInt("UMENG_CHANNEL"));
            }
            if (channelId == null){
                channelId = "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return channelId;
    }
}
