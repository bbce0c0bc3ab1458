/*
 * Turns call-state broadcasts into commands for CallRecordService. Each command goes out as a
 * PendingIntent with a record_cmd extra and, except on stop, a CallRecordInfo in call_info. An
 * outgoing-call broadcast or a RINGING state stores the number and call type in static fields and
 * sends record_info. OFFHOOK reads those fields back and sends record_start, and IDLE clears the
 * number and sends record_stop. So the start command carries a number only when one of the earlier
 * broadcasts came first in the same process. An outgoing call that arrives after the line is
 * already off-hook starts recording by itself.
 */
package com.dormeno.callrecorderpro.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dormeno.callrecorderpro.Global;
import com.dormeno.callrecorderpro.info.CallRecordInfo;
import com.dormeno.callrecorderpro.service.CallRecordService;

public class CallReceiver extends BroadcastReceiver {
	/**
	 * Static so the number survives from one broadcast to the next, which may reach different
	 * receiver instances; it is set by the outgoing and RINGING branches, read by OFFHOOK and
	 * cleared by IDLE.
	 */
	private static String standByPhoneNumber ;
	/**
	 * Unlike the number, this is not reset on IDLE, so it keeps the last call's type until the
	 * next outgoing or RINGING broadcast.
	 */
	private static int standByCallType;
	
	//전화벨과 전화 발신시에 등록된 리시버가동이 된다.
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
	    // Broadcasts without extras are ignored entirely.
	    if (bundle != null) {
	    	if(Global.Debug) Log.d("CallReceiver", "Action:" + intent.getAction() );

	        if(intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {  //전화발신이 호출될때
	            // 나가는 전화번호 회득
	            String phonenumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
	            
	            standByPhoneNumber = phonenumber;
	            if(Global.Debug) Log.i("OutgoingCallReceiver", "Action Outgoing Number: " + phonenumber) ;
	            standByCallType = CallRecordInfo.OUTGOING_CALL_TYPE;
	            CallRecordInfo info = new CallRecordInfo();
	            info.phoneNumber = standByPhoneNumber;
	            info.startTime = System.currentTimeMillis();
	            info.callType = standByCallType;
	            
	          //현재 통화 상태 확인
	            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	        	int callState = tm.getCallState();
	        	if(Global.Debug) Log.i("OutgoingCallReceiver", "Call State: " + callState); 
	        	
	        	Intent i = new Intent() ;
		    	i.setClass(context, CallRecordService.class);
	        	// If the line is already off-hook when the outgoing broadcast arrives, recording
	        	// starts now; otherwise only the info is passed and the later OFFHOOK broadcast
	        	// starts it.
	        	if(callState == TelephonyManager.CALL_STATE_OFFHOOK){
	        		i.putExtra("record_cmd", "record_start");
	        	}else{
	        		i.putExtra("record_cmd", "record_info");
	        	}
	        	
	        	i.putExtra("call_info", info);
		    	// Request code 0 with FLAG_UPDATE_CURRENT: every branch builds an intent that
		    	// differs only in extras, so all branches share one PendingIntent whose extras are
		    	// replaced by this call's before send() starts the service.
		    	PendingIntent pintent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT) ;
		    	try {
					pintent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
	    	}else{
	    		String state = bundle.getString(TelephonyManager.EXTRA_STATE); //전화 수신 상태 얻기
	        	if(Global.Debug) Log.i("IncomingCallReceiver", "Action State: " + state);
	    		if(state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)){//전화가 울릴때
	    			// RINGING can come twice, once without the number; that one keeps the number seen.
	    			String incomingNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
	    			if (incomingNumber != null) standByPhoneNumber = incomingNumber;
	    			 if(Global.Debug) Log.i("IncomingCallReceiver", "Action Incomng Number: " + standByPhoneNumber) ;
	    			 standByCallType = CallRecordInfo.INCOMMING_CALL_TYPE;
	    			 
	    			 CallRecordInfo info = new CallRecordInfo();
	    	         info.phoneNumber = standByPhoneNumber;
	    	         info.startTime = System.currentTimeMillis();
	    	         info.callType = standByCallType;
	    	         
		        	Intent i = new Intent() ;
			    	i.setClass(context, CallRecordService.class);
			    	i.putExtra("record_cmd", "record_info");
			    	i.putExtra("call_info", info);
			    	
			    	PendingIntent pintent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT) ;
			    	try {
						pintent.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
	    		}else if(state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)){  //수화기가 올려질때
	    			CallRecordInfo info = new CallRecordInfo();
	    	        // Number and type come from the earlier RINGING or outgoing broadcast. The number
	    	        // is null if none was seen since the last call ended, the type 0 if none was seen
	    	        // in this process.
	    	        info.phoneNumber = standByPhoneNumber;
	    	        // The start time is taken at pickup, not at the RINGING or dial broadcast.
	    	        info.startTime = System.currentTimeMillis();
	    	        info.callType = standByCallType;
	    	        
	        		Intent i = new Intent() ;
			    	i.setClass(context, CallRecordService.class);
			    	i.putExtra("record_cmd", "record_start");
			    	i.putExtra("call_info", info);
			    	
			    	PendingIntent pintent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT) ;
			    	try {
						pintent.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
	    		}else if(state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)){//수화기가 놓여질때(전화가 끊겼을때)
	    			// Stop carries no call_info; the service gets only the command. The next call
	    			// starts without this call's number.
	    			standByPhoneNumber = null;
	    			Intent i = new Intent() ;
			    	i.setClass(context, CallRecordService.class);
			    	i.putExtra("record_cmd", "record_stop");
			    	PendingIntent pintent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT) ;
			    	try {
						pintent.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
	    		}
	    	}
	    }
	}

	
	
}
