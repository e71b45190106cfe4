/*
 * Settings screen built on the platform PreferenceActivity, with an AppCompatDelegate supplying a
 * toolbar. The delegate owns the content view and must receive the lifecycle and configuration
 * calls this class forwards to it. Preferences are loaded from XML. Changing the refresh interval
 * reschedules the background refresh worker, and two categories are removed in passive mode. The
 * options menu offers a password-protected switch between the live and test web service; it only
 * flips a pending flag in the common database and then offers a logout so the change can take
 * effect.
 */
package com.bellenor.tt.amsbus.client.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

import com.bellenor.liban.utils.AppUtils;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;
import com.bellenor.tt.amsbus.client.android.work.RefreshBusInfoInBgWorker;

public class SettingsActivity extends PreferenceActivity implements AppCompatCallback {
    private GlobalContext gct;
    private AppCompatDelegate delegate;
    private Toolbar toolBar;

    public static Intent createIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        gct = GlobalContext.get();

        // The shared action-bar layout is inflated first and the settings layout is placed inside
        // its content frame, so the whole tree can be handed to the delegate as one view.
        View actBarView = getLayoutInflater().inflate(R.layout.base_activity_with_action_bar, null);
        ViewGroup vg_ActBarContent = (ViewGroup) actBarView.findViewById(R.id.base_activity_content_frame);
        getLayoutInflater().inflate(R.layout.settings_activity, vg_ActBarContent);

        // The delegate must be created and given onCreate before setContentView, and before the
        // toolbar lookup below, which searches the view the delegate installed.
        delegate = AppCompatDelegate.create(this, this);
        delegate.onCreate(savedInstanceState);
        delegate.setContentView(actBarView);

        toolBar = (Toolbar) findViewById(R.id.action_bar);
        // Pokud jsme v testovacim rezimu, menime barvu panelu
        if (gct.getCommonDb().getUseTestWs()) {
            toolBar.setBackgroundColor(getResources().getColor(R.color.primary_test_ws_normal));
        }
        delegate.setSupportActionBar(toolBar);
        ActionBar actionBar = delegate.getSupportActionBar();

        // Zobrazime sipku zpet
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);


        addPreferencesFromResource(R.xml.preferences);
        
        ((ListPreference)findPreference("pref_refresh_interval_bg_key"))
            .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference prefs, Object newVal) {
                    // Pouzijeme post, aby se interval aktualizoval az po zavreni editacniho formulare
                    toolBar.post(RefreshBusInfoInBgWorker::setupPeriodicWork);

                    return true;
                }
            });
        
        // Shows the installed app version as the summary of the version entry.
        Preference pref = findPreference(getString(R.string.pref_app_version_key));
        pref.setSummary(AppUtils.getAppVersionName());



        // Kdyz je app v pasivnim modu, nechceme u ticketu prodavat za hotove
        if (gct.getAppIsInPassiveMode()) {
            getPreferenceScreen().removePreference(findPreference("pref_tickets_for_cash_cat_key"));
            getPreferenceScreen().removePreference(findPreference("pref_sending_list_settings_key"));
        }
    }
    
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }    
    
    
    /**
     * Each lifecycle method here and below is forwarded to the delegate after the platform call,
     * so the AppCompat toolbar state stays in step with the activity.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        delegate.onPostCreate(savedInstanceState);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        delegate.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a change to the orientation preference applies when the user
        // returns to this screen; otherwise portrait is forced.
        setRequestedOrientation(
        		gct.getSharedPrefDb().getAllowScreenOrientationChange() ? 
        				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    
    @Override
    public void setTitle(CharSequence title) {
        // The title is set on both the activity and the delegate so it also shows in the AppCompat
        // toolbar.
        super.setTitle(title);
        delegate.setTitle(title);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        delegate.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        delegate.onDestroy();
    }
    
    
    @Override
    public void onSupportActionModeFinished(ActionMode mode) { }    
    @Override
    public void onSupportActionModeStarted(ActionMode mode) { }    
    /**
     * Returning null lets AppCompat create its own default action mode.
     */
    @Override
    public ActionMode onWindowStartingSupportActionMode(final ActionMode.Callback callback) { return null; }    
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.settings_activity_menu, menu);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Opens a dialog with live/test radio buttons and a password field. The preselected button
    	// comes from the stored flag, not from any pending switch.
    	if (item.getItemId() == R.id.change_ws_url) {
    		final ViewGroup vg_Info = (ViewGroup) getLayoutInflater().inflate(R.layout.change_ws_url_form, null);
            final RadioButton rbUrlLive = (RadioButton) vg_Info.findViewById(R.id.ws_url_live);
            final RadioButton rbUrlTest = (RadioButton) vg_Info.findViewById(R.id.ws_url_test);
            final EditText passwordEdit = (EditText) vg_Info.findViewById(R.id.password_edit_text);
            final GlobalContext gct = GlobalContext.get();
            if (gct.getCommonDb().getUseTestWs())
            	rbUrlTest.setChecked(true);
            else
            	rbUrlLive.setChecked(true);
            
        	new AlertDialog.Builder(this)
        		.setTitle(R.string.prompt_change_ws_url_title)
        		.setView(vg_Info)
        		.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				final boolean nextUseBusListWsTest = rbUrlTest.isChecked();
	            		// The choice is compared with the mode the app will use after the switch;
	            		// when a switch is pending, that mode is the opposite of the stored flag.
	            		// For example, stored test=false with pending=true means test will be
	            		// used. Choosing live then differs and, with the right password, flips
	            		// pending back to false, which cancels the switch. Choosing the mode that
	            		// is already effective does nothing.
	            		if (nextUseBusListWsTest != (gct.getCommonDb().getSwitchWsPending() ? ! gct.getCommonDb().getUseTestWs() : gct.getCommonDb().getUseTestWs())) {
	            			// The password must match a fixed value; a mismatch only shows a toast
	            			// and changes nothing.
	            			if (passwordEdit.getText().toString().equals("<ADMIN_PASSWORD>")) {
	            				// Cim se to opakuje, tak se vraci do puvodniho nastaveni
	            				gct.getCommonDb().setSwitchWsPending(! gct.getCommonDb().getSwitchWsPending());
	            				
	            				// The pending flag is already saved at this point. This dialog
	            				// only offers an immediate logout through the bus list, so the
	            				// switch can be applied when the login screen next starts fresh.
	            				new AlertDialog.Builder(SettingsActivity.this)
	            					.setTitle(R.string.warning)
	            					.setMessage(R.string.restart_app)
	            					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// BusListActivity is opened here to log out now.
													// Cancel just dismisses the dialog and leaves the
													// pending switch as set.
													startActivity(BusListActivity.createIntent(SettingsActivity.this, BusListActivity.START_MODE_LOGOUT_NOW));
												}
	            					})
	            					.setNegativeButton(android.R.string.cancel, null)
	            					.show();
	            			}
	            			else {
	            				Toast.makeText(SettingsActivity.this, R.string.wrong_password, Toast.LENGTH_LONG).show();
	            			}
	            		}
        			}
        		})
        		.setNegativeButton(getString(android.R.string.cancel), null)
        		.show();
        	
            return true;
    	}
    	
    	if (item.getItemId() == android.R.id.home) {
    		// Navigujeme zpet
        	finish();
            return true;
        }
    	
    	return super.onOptionsItemSelected(item);
    }
}
