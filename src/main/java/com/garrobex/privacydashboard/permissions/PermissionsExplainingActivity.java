/*
 * Shows a screen explaining why a feature needs certain permissions, filled from intent extras
 * holding a title, an explanation and the permission list. Its result tells the launcher whether
 * to ask again: the back button returns RESULT_OK, while the ok button finishes without setting a
 * result.
 */
package com.garrobex.privacydashboard.permissions;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.Telemetry;

import java.util.ArrayList;

public class PermissionsExplainingActivity extends Activity {
	private static final String TAG = PermissionsExplainingActivity.class.getSimpleName();

		private ArrayList<Permission> permissions;
		private int explanationRes;
		private int titleRes;

		@Override
		protected void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			Bundle extras = getIntent().getExtras();
			if(extras != null){
				this.permissions =  extras.getParcelableArrayList("permissions");
				this.explanationRes = extras.getInt("explanation");
				this.titleRes = extras.getInt("title");
			}
			// A zero resource id means the extra was missing, since getInt defaults to 0; any
			// missing value closes the screen at once.
			if(this.permissions == null
			     || this.explanationRes == 0
			     || this.titleRes == 0){
				DtekUtils.logDebug(TAG, String.format("invalid parameters for explaining permissions: %s", getIntent().toUri(0)), Log.VERBOSE);
				this.finish();
				return;
			}
			setContentView(R.layout.permissions_explanation);
			Toolbar toolbar = findViewById(R.id.toolbar);
			toolbar.setTitle(this.titleRes);
			setActionBar(toolbar);
			((TextView)findViewById(R.id.permissions_explanation_feature)).setText(this.explanationRes);

			LinearLayout permissionsList = findViewById(R.id.permissions_explanation_permissions);
			PermissionsAdapter adapter = new PermissionsAdapter(this, this.permissions);
			// Adds rows from last to first, and addView appends, so rows appear in reverse adapter
			// order: groups A, B, C show as C, B, A.
			for(int i = adapter.getCount() - 1; i >= 0; i--){
				permissionsList.addView(adapter.getView(i, null, permissionsList));
			}

			((Button)findViewById(R.id.permissions_explanation_ok)).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					finish();
				}
			});
			((Button)findViewById(R.id.permissions_explanation_back)).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					// RESULT_OK here makes PermissionsRequestingActivity request the permissions
					// again; the ok button leaves the default canceled result, which makes it
					// finish instead.
					setResult(RESULT_OK, null);
					finish();
				}
			});
		}

    @Override
    public void onPause() {
      super.onPause();
      // The stay timer runs only while this screen is in the foreground, started in onResume and
      // ended here.
      Telemetry.endStayTimer();
    }

    @Override
    public void onResume() {
      super.onResume();
      Telemetry.startStayTimer(TAG);
    }
}
