/*
 * Shows one video recording and its linked events inside an EventDetailFragment, using intent
 * extras and the notification database. onCreate reads the extras and loads the events whose type
 * is "22" or "25". It picks the one whose msgId equals event_id and hands everything to the
 * fragment. The fragment calls back through PixiPanelListener: a delete removes the video and its
 * events and returns action 1 with their ids. onHumidityRequested sets state 2, so that Back
 * returns action 2 with the recording.
 */
package com.quavofen.ndconnect.pixi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.database.NotificationDbHelper;
import com.quavofen.ndconnect.provider.VideoRecordingClass;
import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventDetailActivtiy extends Activity implements PixiPanelListener{
	private NotificationDbHelper eventDao;
	private Context context;
	private VideoRecordingClass recording;
	private List<EventItem> events;
	private EventItem selectedEvent;
	private int selectedIndex = 0;
	protected long eventId;
	private long localEventId;
	/**
	 * 0 by default; only onHumidityRequested sets it, to 2, which changes what Back returns.
	 */
	private int state = 0;
	private final String tag = "EventDetailActivtiy";
	protected NetworkClient helper;
	protected String hostUid;
	protected String deviceUid;
	protected String ip;
	protected String port;
	private ActionBar actionBar;
	/**
	 * Title format for the recording's start date, for example "Tue, 3/5" in an English locale.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("E, M/d");
	private TextView titleView;
	private EventDetailFragment detailFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = EventDetailActivtiy.this;
		setContentView(R.layout.activity_event_detail);
		// Keeps the screen on while the detail is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		helper = new NetworkClient(this);
		eventDao = NotificationDbHelper.getInstance(context);
		actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.custom_actionbar2);
		View v = actionBar.getCustomView();
		
		final ImageView imageView = (ImageView) v
				.findViewById(R.id.imageview_back);
		imageView.setOnClickListener(new CloseOnClickListener(this));
		titleView = (TextView)v.findViewById(R.id.textview_title);
		

		// With no extras nothing below runs, so no fragment is added and detailFragment stays
		// null.
		Bundle b = this.getIntent().getExtras();
		if(b != null){
			hostUid = b.getString("host_uid");
			deviceUid = b.getString("device_uid");
			eventId = b.getLong("event_id");
			localEventId = b.getLong("local_event_id");
			recording = (VideoRecordingClass)b.getParcelable("data");
			ip = b.getString("ip");
			port = b.getString("port");
			if(recording != null){
				titleView.setText(dateFormat.format(new Date(recording.startTime)));
				events = loadAssociatedEvents();
				//Default showing first one
				if(events != null && events.size() > 0){
					// Picks the event whose msgId matches event_id. With no match, selectedIndex
					// stays 0 and selectedEvent stays null, so the fragment opens on the first
					// event.
					for( int i =0; i<events.size();i++){
						if(events.get(i).msgId == eventId){
							selectedIndex = i;
							selectedEvent = events.get(i);
							break;
						}
					}
				}
			}
			
			// A missing "data" parcel closes the activity before any fragment is created.
			if(recording == null){
				finish();
				return;
			}
			NdLog.logDebug(tag, "mVideoRecording: id="+recording.id);
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			detailFragment = EventDetailFragment.newInstance(hostUid, ip, port, recording, events, selectedIndex);
			ft.replace(R.id.event_detail_container, detailFragment).commit();		
		}
	}

	@Override
	public void onBackPressed() {
		// In state 2, Back returns RESULT_OK with action 2 and the recording; otherwise the
		// default Back runs with no result set here.
		if(state == 2){
			Intent i = new Intent();
			i.putExtra("action", 2);
			i.putExtra("data", recording);
			this.setResult(RESULT_OK, i);
			finish();
		}else
			super.onBackPressed();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Landscape hides the action bar on tablets and goes full screen on phones, and portrait
		// shows the bar on tablets. In both cases the fragment is then told the new orientation.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Hide actionBar
			if (DeviceUtil.isTablet())
				actionBar.hide();
			else
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Show actionBar
			if (DeviceUtil.isTablet())
				actionBar.show();
			else
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
						WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		}
		detailFragment.setScrollVisible(newConfig.orientation);
	}

	@Override
	public void onGeneralRequested() {
	}

	@Override
	public void onEventDetailReady() {
	}

	@Override
	public void onRecordingSaved() {
	}

	/** The fragment's confirmed delete: the same work as onSensitivityRequested. */
	@Override
	public void onDeleteRequested() {
		onSensitivityRequested();
	}

	@Override
	public void onSensitivityRequested() {
		// loadAssociatedEvents always returns a list, so events is non-null here once onCreate has
		// passed the recording check.
		boolean deleteVideo = eventDao.deleteVideoById(recording.id);
		NdLog.logDebug(tag, "delete(): delete video, id= "+recording.id+", " + deleteVideo);
		if(deleteVideo){
			// The returned ids are the EventItem.id values, not the msgId values used to match
			// event_id. Each event row is deleted as its id is collected.
			long[] idList = new long[events.size()];
			for( int i=0;i<events.size();i++){
				idList[i] = events.get(i).id;
				eventDao.deleteNotificationById(events.get(i).id);
				NdLog.logDebug(tag, "delete(): delete event, " + idList[i]);
			}
			Intent intent = new Intent();
			intent.putExtra("action", 1);
			intent.putExtra("id", idList);
			this.setResult(RESULT_OK, intent);
			this.finish();
		}else{
			// If the video delete fails, no events are deleted and the caller gets
			// RESULT_CANCELED.
			this.setResult(RESULT_CANCELED);
			this.finish();
		}
	}

	@Override
	public void onHumidityRequested() {
		state = 2;
	}

 	private List<EventItem> loadAssociatedEvents() {
		// kk is the 1 to 24 hour field; this stamp is only logged.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/d kk:mm:ss");
	    String timeStamp = simpleDateFormat.format(new Date(recording.startTime));
	    NdLog.logDebug(tag, "video time:" + timeStamp);
		// Sized to the id count; an absent eventIds list yields an empty list rather than null.
		List<EventItem> eventItems = new ArrayList<EventItem>(recording.eventIds != null ? recording.eventIds.size() : 0); 
		if(recording.eventIds != null){
			NdLog.logDebug(tag, "getAssociatedEvents(): event:" + recording.eventIds.toString());
			for(int i = 0; i < recording.eventIds.size(); i++){
				// Each id is looked up together with hostUid. Missing rows and types other than
				// "22" and "25" are skipped, so the result can be shorter than eventIds.
				EventItem e = eventDao.getNotificationByMsgIdAndGatewayUid(recording.eventIds.get(i), hostUid);
				if(e != null && (e.type.equals("22") || e.type.equals("25"))){
					eventItems.add(e);
				}
			}
			return eventItems;
		}else{
			return eventItems;
		}
	}
}
