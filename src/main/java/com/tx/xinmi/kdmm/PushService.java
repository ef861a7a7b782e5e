/*
 * Shows a reminder notification that stamina can be collected, during two daily time windows. The
 * static addNotification starts the service through MainActivity.mSelf. Each start schedules a
 * task on the shared static Timer that runs at once and then every minute, reads the current day
 * and hour in GMT+8, and in hours 12–13 or 18–19 shows a notification unless the record file says
 * one was already shown in that window that day. readPushRecord loads the file into lastPushTime
 * before writePushRecord replaces it, and cleanAllNotification cancels all notifications and the
 * timer.
 */
package com.tx.xinmi.kdmm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.hhsn.jy.guopan.R;
import com.maizhuogame.kdmm.iw.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service  {

	/**
	 * Shared by every service start and the static methods; it is null until the first start and
	 * after cleanAllNotification.
	 */
	static Timer timer;
	public static final String TAG=PushService.class.getSimpleName();
	/**
	 * Lines of the record file; null until readPushRecord runs, which each branch calls before
	 * writePushRecord.
	 */
	private List<String> lastPushTime=null;

	/**
	 * Needs MainActivity.mSelf to be set, since the NotificationManager is taken from it.
	 */
	public static void cleanAllNotification(){

		NotificationManager nm = (NotificationManager)MainActivity.mSelf.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll(); //清除所有Notifications(通知信息)

		//停止Timer
		if(timer!=null) {
			// A cancelled Timer cannot schedule again, so it is set to null and the next start
			// builds a new one.
			timer.cancel();
			timer=null;
		}
	}
	/**
	 * The values go into the start intent as extras, and the service starts on MainActivity.mSelf.
	 */
	public static void addNotification(int delayTime, String tickerText,
			String contentTitle, String contentText) {

		Intent newIntent = new Intent(MainActivity.mSelf, PushService.class);
		newIntent.putExtra("delayTime",delayTime);
		newIntent.putExtra("tickerText",tickerText);
		newIntent.putExtra("contentTitle",contentTitle);
		newIntent.putExtra("contentText",contentText);

		MainActivity.mSelf.startService(newIntent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
	}

	/**
	 * 启动服务
	 * 产生通知
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Each start adds another minute-long task to the same timer.
		if(timer==null)
			timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// "dd:HH" gives e.g. "07:18", which splits into day "07" and hour "18"; the day is
				// the day of the month only.
				DateFormat formatter = new SimpleDateFormat("dd:HH");
			    Calendar calendar = Calendar.getInstance();
			    formatter.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
			    String[] dayHour=formatter.format(calendar.getTime()).split(":");
			    String mDay=dayHour[0];
			    String mHour=dayHour[1];
			    
			    
 					// Hours 12 and 13 cover 12:00 to 13:59.
 					if( mHour.equals("12") || mHour.equals("13")  )
					{
						// True only when no record file exists, so the first notification is shown
						// with no comparison.
						if(readPushRecord()) {
							doShowNotification("上午12:00 - 14:00可领取体力");
							writePushRecord(mDay,mHour,0);
						}else{
							try {
								// Only the first record is compared. Example: the record says day
								// "07", hour "12"; at day "07", hour "13" nothing is shown, while
								// at day "08", hour "12" a notification is shown and recorded.
								JSONObject lastPushRecord=new JSONObject( lastPushTime.get(0) );
								String lastPushDay=lastPushRecord.getString("day" );
								String lastPushHour=lastPushRecord.getString("hour");
								if( !lastPushDay.equals(mDay) ||
										!(lastPushHour.equals("12") || lastPushHour.equals("13") )  ){
									doShowNotification("上午12:00 - 14:00可领取体力");
									writePushRecord(mDay,mHour,0);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// An empty or broken record counts as none, and is written anew.
								doShowNotification("上午12:00 - 14:00可领取体力");
								writePushRecord(mDay,mHour,0);
							}
						}
					}else if( mHour.equals("18") ||  mHour.equals("19") )
					{

						if( readPushRecord() ) {
							doShowNotification("晚上18:00 - 20:00可领取体力");
							writePushRecord(mDay,mHour,0);
						}else{
							try {
								JSONObject lastPushRecord=new JSONObject( lastPushTime.get(0) );
								String lastPushDay=lastPushRecord.getString("day" );
								String lastPushHour=lastPushRecord.getString("hour");
								if( !lastPushDay.equals(mDay) ||
										!(lastPushHour.equals("18") || lastPushHour.equals("19") )  ){
									doShowNotification("晚上18:00 - 20:00可领取体力");
									writePushRecord(mDay,mHour,0);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// An empty or broken record counts as none, and is written anew.
								doShowNotification("晚上18:00 - 20:00可领取体力");
								writePushRecord(mDay,mHour,0);
							}
						}
					}

			}
		}, 0, 60*1000);


		return super.onStartCommand(intent, flags, startId);
	}

	private void doShowNotification(String message){


		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(PushService.this);
		// Tapping the notification opens MainActivity.
		builder.setContentIntent(PendingIntent.getActivity(PushService.this, 0, new Intent(PushService.this, MainActivity.class), 0)); // 此处指定点击通知后要启动的页面
		builder.setSmallIcon(R.drawable.app_icon);
		builder.setTicker(message);
		String title=getResources().getString(R.string.push_title);
		String content=getResources().getString(R.string.push_content);
		builder.setContentText(content);
		builder.setContentTitle(title);
 		builder.setAutoCancel(true); // 点击后notification自动取消
		builder.setDefaults(Notification.DEFAULT_ALL); // 设置通知参数(要怎么提醒，声音，震动等)
		Notification notification = builder.build();

		// The id comes from the truncated current time, so a new notification normally does not
		// replace an earlier one.
		nm.notify((int) System.currentTimeMillis(), notification);
	}
	@Override
	public void onDestroy() {
    	super.onDestroy();
	}
	public void getTime(){
	}

	/**
	 * Returns true only when the file is missing; a read file or a read error returns false.
	 */
	private boolean readPushRecord() {

		lastPushTime=new ArrayList<String>();
		try {

			 String FileName=getFilesDir().getPath()+"/pushTimeRecord.txt";
			 File pushTimeRecordFile=new File(FileName);

			if( !pushTimeRecordFile.exists() ){
				return true;}

	   		FileReader reader=new FileReader(pushTimeRecordFile);
	   		String mRecords="";
	   		int data=0;
	        while((data=reader.read())!=-1){
	        	mRecords+=(char)data;
	        }
	        // writePushRecord ends each record with "\r\n", so splitting on it yields one record
	        // per line.
	        String[] recordMes=mRecords.split("\r\n");

	        for (int i=0;i<recordMes.length;i++){
		        lastPushTime.add( recordMes[i] );
	        }
	        reader.close();
	        return false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
 	}
	
	
	/**
	 * Both callers pass minute 0, so only day and hour matter when the record is read back.
	 */
	private void writePushRecord(String mDay, String mHour, int minute) {

		JSONObject jb=new JSONObject();
		try {
			jb.put("day",mDay);
			jb.put("hour",mHour);
			jb.put("minute",minute);
		} catch (JSONException e) {
			e.printStackTrace();
		}
 		String data=jb.toString();
		
		// Drops the previous record so the file keeps only the newest one.
		if( lastPushTime.size()==1 ){
			lastPushTime.remove(lastPushTime.get(0));
		}
		lastPushTime.add(data);	
		try {
			String FileName=getFilesDir().getPath()+"/pushTimeRecord.txt";

			File recordFile=new File(FileName);
			// Deleting first means append mode writes into an empty file.
			if(recordFile.exists() ){recordFile.delete();}
				recordFile.createNewFile();
				recordFile.setWritable(true);
	   		FileWriter writer=new FileWriter(recordFile,true);
			for(int i=0;i<lastPushTime.size();i++){
				writer.write(lastPushTime.get(i));
				writer.write("\r\n");
			}
		    writer.flush();
			writer.close(); 					
 		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	 
}
