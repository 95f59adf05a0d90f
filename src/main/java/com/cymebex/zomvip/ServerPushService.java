/*
 * When the user unlocks the screen with a network connection, reads the stored row. If at least
 * the stored number of hours has passed since the last check, it fetches an XML message from the
 * push server and posts a notification for a message id newer than the stored one. The receiver
 * runs on a dedicated HandlerThread, so the blocking fetch and database work stay off the main
 * thread. getXmlData reports through the id, title, content, param and nethour fields, and the
 * receiver then writes the row back with the new time. The receiver uses the Notification and
 * manager built in onStartCommand, so a start command must come before any notification is posted.
 */
package com.cymebex.zomvip;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ServerPushService extends Service {

    /**
     * Polling interval in hours, first read from the row, then replaced by the server's value
     * inside getXmlData, so update stores the server's interval.
     */
    private int nethour;
    /**
     * Message id from the latest reply; getXmlData sets it to -1 before each fetch, so a failed
     * fetch fails id > oldID whenever oldID is at least -1.
     */
    private int id;
    /**
     * Id of the last message shown, read from the row; StartActivity seeds it with -1.
     */
    private int oldID;
    private static String param="";
    private static String title;
    private static String content;
    private static String deviceId;
    private static String channelId;
    private static String currentTime;
    private static String newsUrl;
    /**
     * Now and the last check time, both passed through the same format so they compare at
     * whole-second precision.
     */
    Date dnow,dforword;
    SharedPreferences preferences;
    private Intent messageIntent = null;
    private PendingIntent messagePendingIntent = null;
    private Notification messageNotification = null;
    private NotificationManager messageNotificationManager = null;
    final static String ACTION = "android.intent.action.USER_PRESENT";
    /**
     * One helper shared by all broadcasts, opened and closed around each check.
     */
    DbHelp db  = new DbHelp();
    /**
     * Reused for every notification, so each new param overwrites the previous one.
     */
    Bundle bundle=new Bundle();

    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
    public void onCreate() {

        super.onCreate();

        IntentFilter ScreenFilter = new IntentFilter();
        ScreenFilter.addAction(Intent.ACTION_USER_PRESENT);
        ScreenFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        HandlerThread worker = new HandlerThread("ServerPushService");
        worker.start();
        // Giving the worker looper's Handler makes onReceive run on that background thread, which
        // is what lets getXmlData block on the network here.
        registerReceiver(mScreenFilterReceiver,ScreenFilter,null,new Handler(worker.getLooper()));

    }

    private BroadcastReceiver mScreenFilterReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Connectivity broadcasts are delivered too but fall through with no action.
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                if (CommonClass.checkInternetConnection(ServerPushService.this)) {
                    preferences = getSharedPreferences("count", MODE_WORLD_READABLE);
                    int idb = preferences.getInt("idb", 0);
                    // idb is 0 until StartActivity has created the table and inserted the row, so
                    // this skips the database until the row exists.
                    if(idb!=0) {
                        db.Open();
                        Cursor c = db.select();
                        // Reads every row, so if there is more than one, the last row's values are
                        // used.
                        while (c.moveToNext()) {
                            deviceId = c.getString(c.getColumnIndex("deviceId"));
                            channelId = c.getString(c.getColumnIndex("channelId"));
                            oldID = c.getInt(c.getColumnIndex("oldId"));
                            nethour = c.getInt(c.getColumnIndex("interval"));
                            currentTime = c.getString(c.getColumnIndex("currentTime"));
                        }
                        c.close();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式

                        // Formatting and then parsing drops the milliseconds, so dnow has the same
                        // precision as the stored currentTime.
                        String time = df.format(new Date());
                        try {
                            dnow = df.parse(time);
                            dforword = df.parse(currentTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Hours are turned into milliseconds. With an interval of 2, the gap must
                        // be 7,200,000 ms; a check at 10:00:00 after a stored 08:30:00 is only
                        // 5,400,000 ms, so nothing happens and the time is not updated. The seed
                        // interval 0 lets every unlock pass.
                        if (dnow.getTime() - dforword.getTime() >= nethour * 3600000) {
                            getXmlData(deviceId, channelId);
                            if (id > oldID) {
                                if (title == null || "".equals(title) || content == null || "".equals(content)) {
                                    // A newer id with no title or content still advances the time
                                    // but keeps oldID, so the same message can come back at the
                                    // next interval.
                                    db.update(deviceId, channelId, oldID, nethour, time);
                                } else {
                                    // Saving id as the new oldID keeps this message from being
                                    // shown again.
                                    db.update(deviceId, channelId, id, nethour, time);
                                    messageIntent = new Intent(ServerPushService.this, MainActivity.class);
                                    messageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    bundle.putString("param", param);
                                    messageIntent.putExtras(bundle);

                                    // The message id is the request code, so each message gets its
                                    // own PendingIntent, and FLAG_UPDATE_CURRENT replaces the
                                    // extras when an id repeats.
                                    messagePendingIntent = PendingIntent.getActivity(ServerPushService.this, id, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    // 设置通知的事件消息
                                    messageNotification.setLatestEventInfo(ServerPushService.this, title, content, messagePendingIntent);
                                    // Notifying under the message id keeps separate messages from
                                    // replacing each other.
                                    messageNotificationManager.notify(id, messageNotification);
                                }
                            } else {
                                // No newer message, so only the check time and the interval sent
                                // by the server are stored.
                                db.update(deviceId, channelId, oldID, nethour, time);
                            }
                        }
                        db.Close();
                    }
                }
            }
        }
    };
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Built on every start command and shared with the receiver, which fills in the text and
        // intent before each notify.
        messageNotification = new Notification();
        //设置通知消息图标
        messageNotification.icon = R.mipmap.ic_launcher;
        //设置通知消息的滚动提示文字
        messageNotification.tickerText = "自创名品新消息";
        //设置通知消息提示声音，这里以系统默认的通知提示音为例
        messageNotification.defaults = Notification.DEFAULT_SOUND;
        //设置通知显示的参数
        messageNotification.flags = Notification.FLAG_AUTO_CANCEL;
        //获得系统的通知管理器，该管理器管理系统的通知服务
        messageNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Calls the push server with the device and channel ids plus the app version, then parses the
     * XML reply into fields. Every exception is only printed. The fields keep their reset values
     * unless they were set before the failure.
     */
    private void getXmlData(String deviceId,String channelId) {
        // Reset first so that a failed fetch cannot leave values from an earlier reply.
        id = -1;
        title = content = param = null;
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            newsUrl = "http://push.example/Business/push.ashx?u=" + deviceId + "&f=" + channelId + "&enter=1&v=" + versionName;

            // Blocking network call, made on the receiver's worker thread.
            String  strNewsData = HttpUtils.getHttpData(newsUrl);

//            DocumentBuilderFactory：用于创建DocumentBuilder对象实例
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // 不解析外部实体，防止 XXE
            try {
                // Parsers without this feature throw, which is ignored, and parsing goes on with
                // entity expansion turned off below.
                builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            builderFactory.setExpandEntityReferences(false);

//             DocumentBuilder：DocumentBuilderFactory对象通过newDocumentBuilder（）法可以得到一个DocumentBuilder对象
//            DocumentBuilder：Duilder对象中第一个方法就是parse（source）方法。
//            其中传过来的参数为Source对象。将要解析的内容封装到Source对象中进行解析
            DocumentBuilder builder = builderFactory.newDocumentBuilder();

//            DOM中的每个节点都用一个Node类的实例表示。在DOM术语中，根元素的实例被称为DOM树。
//            某个节点的所有节点都称为该节点的“子节点”；其上面的节点都称为其“父节点”(类似于JLable)。
            Document document = builder.parse(new InputSource(new ByteArrayInputStream(strNewsData.getBytes("UTF-8"))));

//            getDocumentElement返回XML的根结点
            Element element = document.getDocumentElement();

            // The reply must contain nethour and id; if either is missing, item(0) is null and the
            // final catch handles the exception.
            nethour = Integer.parseInt(element.getElementsByTagName("nethour").item(0).getTextContent());
            id = Integer.parseInt(element.getElementsByTagName("id").item(0).getTextContent());
            // The body is parsed only for a newer message; older replies leave title and content
            // null.
            if(id!=-1&&id>oldID) {
                //解析body
                Element body = (Element) element.getElementsByTagName("body").item(0);
                title = body.getElementsByTagName("title").item(0).getTextContent();
                content = body.getElementsByTagName("content").item(0).getTextContent();
                // If param is missing, the exception leaves title and content set and param null.
                param = body.getElementsByTagName("param").item(0).getTextContent();
            }

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        if(mScreenFilterReceiver != null){
            unregisterReceiver(mScreenFilterReceiver);
        }
        // Ends the whole process after the receiver is unregistered.
        System.exit(0);
    }
}
