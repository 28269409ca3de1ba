// Stand-in for the store's billing activity: it never charges and always answers unpaid.
package net.torrario.avg.loveressive_gp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AppBillingActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent reply = new Intent();
		String auth = getIntent().getStringExtra("Auth");
		reply.putExtra("key.phase", "update".equals(auth) ? TAuthentication.UPDATE : TAuthentication.BUYCHECK);
		reply.putExtra("key.BooleanData", false);
		setResult(RESULT_OK, reply);
		finish();
	}
}
