/*
 * Hosts the app's four tabs and picks which one is shown. initTabs registers each tab under a
 * string tag, and onCreate opens either the saved tab or "home". onResume switches to a tab whose
 * name another screen left in the static tabToSet. App Center analytics and crash reporting are
 * started before the layout is built.
 */
package org.elledor.familystore.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import org.elledor.familystore.R;
import org.elledor.familystore.classes.PDTabFragmentActivity;
import org.elledor.familystore.classes.PDTabInfo;
import org.elledor.familystore.models.PDRepo;

public class ActivityMain extends PDTabFragmentActivity
{
	/**
	 * Tag of a tab to open on the next onResume; ActivityLocationDetail sets it to "profile". It
	 * is cleared after use, so it takes effect only once.
	 */
	public static String tabToSet = null;
	
	public ActivityMain()
	{
		// Constructing the activity touches the PDRepo singleton, so it exists before any
		// lifecycle method uses it.
		PDRepo.instance();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	AppCenter.start(getApplication(), "YOUR_APP_CENTER_APP_SECRET",
                Analytics.class, Crashes.class);
    	
        // The layout is set before super.onCreate, so the view tree is already in place when the
        // base class's onCreate runs.
        View layout = getLayoutInflater().inflate(R.layout.activity_main, null);
        setContentView(layout);
        
        super.onCreate(savedInstanceState);
 
        // On recreation the saved "tab" tag is restored. A fresh start always opens on "home".
        // Both go through setTab, which shows the tab's fragment and sets lastTab even when the
        // tab is already current.
        if(savedInstanceState != null)
        {
        	this.setTab(savedInstanceState.getString("tab"));
        }
        else
        {
        	this.setTab("home");
        }
    }
    
    @Override
    protected void initTabs()
    {
        TabHost.TabSpec spec;
        PDTabInfo info;

        // These tags must match the names passed to setTab and tabToSet. The "loyalty" tag is
        // labelled "Rewards".
        spec = tabHost.newTabSpec("home").setIndicator(this.getTabView("Home", R.drawable.home));
        info = new PDTabInfo("home", FragmentHome.class);
    	this.addTab(spec, info);

        spec = tabHost.newTabSpec("locations").setIndicator(this.getTabView("Locations", R.drawable.locations));
        info = new PDTabInfo("locations", FragmentLocations.class);
    	this.addTab(spec, info);
    	
        spec = tabHost .newTabSpec("profile") .setIndicator(this.getTabView("Profile", R.drawable.profile));
        info = new PDTabInfo("profile", FragmentProfile.class);
    	this.addTab(spec, info);
    	
        spec = tabHost.newTabSpec("loyalty").setIndicator(this.getTabView("Rewards", R.drawable.loyalty));
        info = new PDTabInfo("loyalty", FragmentLoyalty.class);
    	this.addTab(spec, info);
    }
       
    /**
     * Builds the custom indicator for one tab by inflating a fresh tab layout and filling in the
     * given icon and label.
     */
    protected View getTabView(String label, int iconResource)
    {
    	LayoutInflater inflater = this.getLayoutInflater();
    	View tabView = inflater.inflate(R.layout.tab, null);
    	
    	ImageView tabIcon = tabView.findViewById(R.id.imageTabIcon);
    	tabIcon.setImageResource(iconResource);
    	TextView tabText = tabView.findViewById(R.id.textTabLabel);
    	tabText.setText(label);
    	
    	return tabView;
    }

    @Override
    protected void onResume()
    {
    	super.onResume();

    	PDRepo.instance().log("ActivityMain.OnResume", "hio");
    	
		// Resetting the value after setTab means that returning to this screen again does not
		// switch tabs a second time.
		if(tabToSet != null)
		{
			this.setTab(tabToSet);
			tabToSet = null;
		}
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
    	PDRepo.instance().log("ActivityMain.onPause", "Ending Kochava session");
    }
}
