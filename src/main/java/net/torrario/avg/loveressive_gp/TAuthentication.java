/*
 * Keeps track of whether the scenario unlock was bought, storing the flag in the "authentication"
 * shared preferences. upDate and authentication start AppBillingActivity for a result, and the
 * hosting Avg activity passes that result to activityResult. activityResult dispatches on the
 * returned phase to AuthFinished or AuthChecked. On success, pressing OK in their dialog sets and
 * saves bought and hides the site button, and AuthFinished may also start a download. While a
 * request or dialog is pending, the phase field is PhaseWait, which tick reports to its caller.
 */
package net.torrario.avg.loveressive_gp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public class TAuthentication {
	 public static final int UPDATE = 1;
	 public static final int BUYCHECK = 2;
	 public static final int CANCEL = 3;
	 private static final int PhaseNone = 0;
	 private static final int PhaseWait = 1;
	 private static final int PhaseCloseWait = 2;
	 private static final int PhaseCancel = 3;
	 Context context;
	 Intent intent;	 
	 /**
	  * Only PhaseWait and PhaseNone are ever assigned; PhaseCancel and PhaseCloseWait are declared
	  * but unused.
	  */
	 private int phase;
	 boolean bought;
	 TAuthentication(Context context){
		this.context=context;
		// Defaults to false when nothing has been saved yet.
		bought=context.getSharedPreferences("authentication",Context.MODE_PRIVATE).getBoolean("bought",false);
	 }
	 public void save(){
		// commit writes the preference synchronously before returning.
		context.getSharedPreferences("authentication",Context.MODE_PRIVATE).edit().putBoolean("bought",bought).commit();
	 }
	 /**
	  * Differs from authentication only in sending "update" instead of "check" as the "Auth"
	  * extra. Request code 0 is the only code activityResult handles.
	  */
	 public void upDate() {
		 	phase=TAuthentication.PhaseWait;	
			intent=new Intent();
		    // AppBillingActivity must sit directly in the application package, because its name is
		    // built from getPackageName.
		    String classnameAct = context.getPackageName() + ".AppBillingActivity";
		    intent.setClassName(context.getPackageName(), classnameAct);
		    intent.putExtra("Auth", "update");
			((Avg)context).startActivityForResult(intent,0);
	 }
	 public void authentication() {
			phase=TAuthentication.PhaseWait;	
			intent=new Intent();
		    String classnameAct = context.getPackageName() + ".AppBillingActivity";
		    intent.setClassName(context.getPackageName(), classnameAct);
		    intent.putExtra("Auth", "check");
			((Avg)context).startActivityForResult(intent,0);
			
	 }
		// ロック解除（アップデート）
	public void AuthFinished(boolean result) {
		// The unlock is stored only when OK is pressed, and phase stays PhaseWait until then. A
		// failed result just resets phase.
		if(result){
			/* 購入判定を解除 */
			AlertDialog.Builder dlg = new AlertDialog.Builder(context);
			dlg.setTitle(R.string.app_name);
			dlg.setMessage("ロック解除しました(アップデート）");
			dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				                            public void onClick(DialogInterface dialog, 
				                                                int which) {
				                            	((Avg)context).authentication.bought=true;
				                            	((Avg)context).authentication.save();
				                            	((Avg)context).ttitlemenu.siteButtonhide();
				                            	phase=PhaseNone;
				                        		// Starts the second file download unless
				                        		// getDownloadedFiles already returns 2.
				                        		if(((Avg)context).globaldata.environment.getDownloadedFiles()!=2){
				                        			((Avg)context).tDownloadFiles2.start(true);
				                            	}		                        		
				                            	dialog.dismiss();
				                            }
				                });
			dlg.show();
			TAnalytics.tracking("Auth_update_loveressive_gp", context);
		} else
			phase=PhaseNone;
	}
	// ロック解除（チェック）
	public void AuthChecked(boolean result) {
		// Works like AuthFinished but does not start a download, and reports under a different
		// analytics screen name.
		if(result){
			/* 購入判定を解除 */
			AlertDialog.Builder dlg = new AlertDialog.Builder(context);
			dlg.setTitle(R.string.app_name);
			dlg.setMessage("ロック解除しました(チェック処理)");
			dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				                            public void onClick(DialogInterface dialog, 
				                                                int which) {
				                            	((Avg)context).authentication.bought=true;
				                            	((Avg)context).authentication.save();
				                            	((Avg)context).ttitlemenu.siteButtonhide();
				                            	phase=PhaseNone;
				                            	dialog.dismiss();
				                            }
				                });
			dlg.show();
			TAnalytics.tracking("Auth_check_loveressive_gp", context);
		} else {
        	phase=PhaseNone;			
		}
	}   
	public void showPurchaseDialog(){
	    // Phase stays PhaseWait while the offer is shown; closing or cancelling resets it, and
	    // upgrading keeps it for the billing result.
	    phase=TAuthentication.PhaseWait;
		AlertDialog.Builder dialog=new AlertDialog.Builder(context);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(((Avg)context).getString(R.string.app_name));
		String message="シナリオロック解除キーを購入すると、"+
		"本編をすべてプレイできる製品版へアップグレードされます。";
		dialog.setMessage(message);
		dialog.setNeutralButton("アップグレードする", 
            new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					try {
						// startActivityForResult throws ActivityNotFoundException when
						// AppBillingActivity cannot be resolved; catching it keeps the click from
						// crashing the app.
						upDate();
					} catch (ActivityNotFoundException e){
					}
				}
		}); 
		dialog.setNegativeButton(R.string.purchase_dialog_close, 
            new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {	                                    
					phase=TAuthentication.PhaseNone;
				}
		});            
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {                                
		public void onCancel(DialogInterface dialog) {                                    
			phase=TAuthentication.PhaseNone;
		}            
	});                        
	dialog.setCancelable(true);
	dialog.create().show();
	}                      
	    
	/**
	 * Returns true only in PhaseWait, and logs the current phase on every call.
	 */
	public boolean tick(){
		boolean processed;
		switch(phase){			
			case TAuthentication.PhaseWait:    
				LogUtil.logv("phase","PhaseWait");
				processed=true;
				break;
			case TAuthentication.PhaseCancel:    	// 現在なし
			case TAuthentication.PhaseCloseWait: 	// 現在なし
			default:
				LogUtil.logv("phase",String.valueOf(phase));
				processed=false;
				break;
		}
		return(processed);
	}
	public void activityResult(int requestCode,int resultCode,Intent intent){
		intent.getExtras();
		// 認証チェックの結果を取得する
		LogUtil.logv("Tauthentication", "activityResult");			
	    switch (requestCode) {
	        case 0:
				// A missing "key.BooleanData" counts as not licensed. A missing "key.phase"
				// defaults to 2, which is BUYCHECK.
				boolean license_key = intent.getBooleanExtra("key.BooleanData", false);
		    	int authPhase=intent.getIntExtra("key.phase",2);
		    	// A phase value other than UPDATE, BUYCHECK or CANCEL leaves the phase field as it
		    	// was.
		    	switch(authPhase){		    			
		    		case UPDATE:		
		    			// ココはアップデート処理
		    			AuthFinished(license_key);
		    			break;
		    		case BUYCHECK:		
		    			//チェック処理
		    			AuthChecked(license_key);
		    			break;
		    		case CANCEL:
		    			phase=PhaseNone;
		    			break;
		    	}
	    }
	}
}
