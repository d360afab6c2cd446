/*
 * Background service that queues notification requests and posts them once their time has passed.
 * Each start intent adds its NotificationMessage extra to a static list. A daemon timer checks
 * that list every second, takes the first message that is due and posts it as a system
 * notification. Every notification uses id 1024, so a newer one replaces the previous one, and
 * tapping it reopens MainGame.
 */
package com.weltador.slg01.pgermany;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;

@SuppressLint("NewApi")
public class NotificationService extends Service {

	/**
	 * Static, so it is shared by every instance. It is filled in onStart on the main thread and
	 * drained by the timer thread, each holding its lock.
	 */
	static List<NotificationMessage> m_PendingMessages = new ArrayList<NotificationMessage>();

	NotificationMessage m_Message = null;
	Timer m_Timer = null;
	public NotificationService(Context context) {
	
	}

	public NotificationService() {

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The daemon timer starts with no delay and runs once per second, so each tick posts at
		// most one due message, and a message appears about a second after its time.
		m_Timer = new Timer(true);
		m_Timer.schedule(new TimerTask() {
			@Override
			public void run() {
					if(GetNextMsg()){					
						showNotification();
					}
			}
		}, 0, 1000);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Whatever the extra holds is queued. A null intent adds nothing.
		if (intent != null) {
			NotificationMessage message = (NotificationMessage) intent
					.getSerializableExtra("com.weltador.slg01.pen");
			synchronized (m_PendingMessages) {
				m_PendingMessages.add(message);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops polling, but messages already in the static list remain there for the
		// next instance.
		m_Timer.cancel();
	}	
	/**
	 * Scans in insertion order and removes the first message whose time is strictly before now,
	 * storing it in m_Message. showNotification reads that field, so it must run only after this
	 * returns true.
	 */
	public boolean GetNextMsg() {
		long currentTime = System.currentTimeMillis();
		synchronized (m_PendingMessages) {
			int listSize = m_PendingMessages.size();
			if (listSize > 0) {
				for (int i = 0; i < listSize; ++i) {			
					if (m_PendingMessages.get(i).getTime() < currentTime) {
						m_Message = m_PendingMessages.get(i);
						m_PendingMessages.remove(i);
						return true;
					}
				}
			}
		}
		return false;
	}

	public void showNotification(){
		Context mainContext = Cocos2dxActivity.getContext();
		Intent intent = new Intent(mainContext, MainGame.class);
		// The pending intent reopens MainGame when the notification is tapped.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
		NotificationManager tNotifyManager = (NotificationManager) mainContext.getSystemService(Context.NOTIFICATION_SERVICE); 
		
		Notification n;
		// From Jelly Bean on, Notification.Builder is used. Older releases fill the fields
		// directly and also request the default sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				n = new Notification.Builder(mainContext)
				.setAutoCancel(true)
				.setContentTitle(m_Message.getTitle())
				.setContentText(m_Message.getMsg())
				.setContentIntent(pIntent)
				.setSmallIcon(R.drawable.icon)
				.setWhen(m_Message.getTime())
				.build();
				tNotifyManager.notify(1024,n);
		}
		else
		{
			n = new Notification();
			n.icon = R.drawable.icon;
			n.when = m_Message.getTime();
			n.defaults = Notification.DEFAULT_SOUND;
			n.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
			// 通知和通知栏标题
			n.setLatestEventInfo(this, m_Message.getTitle(), m_Message.getMsg(), pIntent);
			tNotifyManager.notify(1024,n);
		}						
	}
}
