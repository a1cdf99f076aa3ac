/*
 * Base activity that hosts fragments under a TabHost and keeps only the selected tab's fragment
 * attached. Subclasses describe their tabs in initTabs by calling addTab, which records each
 * PDTabInfo by tag. onTabChanged then detaches the previous fragment and attaches or creates the
 * new one. Choosing the loyalty tab while the donor is not registered shows a dialog instead,
 * which leads back to the previous tab or on to the profile tab. setTab switches tabs from code
 * and goes through the same handling.
 */
package org.elledor.familystore.classes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.TabHost;

import java.util.HashMap;

import org.elledor.familystore.R;
import org.elledor.familystore.models.PDRepo;

abstract public class PDTabFragmentActivity extends FragmentActivity implements TabHost.OnTabChangeListener {
    public TabHost tabHost;
    /**
     * Tab whose fragment is currently attached; it stays null until the first handled change.
     */
    protected PDTabInfo lastTab;

    /**
     * Keyed by PDTabInfo.tag; onTabChanged looks tabs up here by the TabHost tag.
     */
    protected HashMap<String, PDTabInfo> mapTabInfo = new HashMap<String, PDTabInfo>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _initTabs();
    }

    protected abstract void initTabs();

    private void _initTabs() {
        // Setup TabHost
        tabHost = findViewById(android.R.id.tabhost);
        // Required before tabs are added when the TabHost comes from a layout.
        tabHost.setup();

        // The listener is registered only after initTabs, so tab changes made while tabs are being
        // added are not handled here.
        initTabs();

        // Setup onTabChangedListener
        tabHost.setOnTabChangedListener(this);
    }

    protected void addTab(TabHost.TabSpec tabSpec, PDTabInfo tabInfo) {
        // Add it to the hash map
        mapTabInfo.put(tabInfo.tag, tabInfo);
        // Set the Tab View and Tab Content View Factory
        tabSpec.setContent(new PDTabFactory(this));
        // Check if the fragment already exists
        String tag = tabSpec.getTag();
        // Finds a fragment the FragmentManager kept, e.g. after the activity is recreated; this
        // relies on the spec's tag being equal to tabInfo.tag.
        tabInfo.fragment = getSupportFragmentManager().findFragmentByTag(tag);

        if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
            // detach an existing fragment; it is attached again when its tab is selected
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.detach(tabInfo.fragment);
            ft.commit();
            // Applies the detach at once, so the fragment is already detached when the tab is
            // added and can be selected.
            getSupportFragmentManager().executePendingTransactions();
        }
        // Add the View
        tabHost.addTab(tabSpec);
    }

    @Override
    public void onTabChanged(final String tag) {

        // Null for a tag that never went through addTab; the code below tolerates a null newTab.
        final PDTabInfo newTab = mapTabInfo.get(tag);

        PDRepo.instance().log("PDTabFragmentActivity.onTabChanged", "Tab Selected: "+tag);

        // Selecting the tab that is already current does nothing.
        if (lastTab == newTab) return;

        // The check runs before any fragment change, so the previous tab's fragment stays attached
        // while the dialog is shown.
        if (tag.equals("loyalty") && !PDRepo.instance().getDonor().isRegistered()) {

            // user isn't registered - prompt to complete the profile or go back to the previous tab
            new AlertDialog.Builder(this)
                    .setTitle("Profile Not Complete")
                    .setMessage(R.string.pd_alert_loyalty_noprofile)
                    .setPositiveButton("Not Now", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            String lastTag = lastTab.tag;
                            // Marks the loyalty tab as current, so that setTab(lastTag) is not cut
                            // short by the equality check; it then detaches the loyalty fragment,
                            // reattaches the previous one and redoes the styling.
                            lastTab = newTab;

                            PDRepo.instance().log("PDTabFragmentActivity.onTabChanged.onClick[NotNow]", "lastTag: "+lastTag);
                            setTab(lastTag);
                        }
                    })
                    .setNegativeButton("Enter Profile", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // lastTab is still the previous tab, so the profile fragment simply
                            // replaces it.
                            setTab("profile");
                        }
                    }).create().show();

        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            // Detaching rather than removing keeps the fragment and its state for when its tab is
            // chosen again.
            if (lastTab != null && lastTab.fragment != null) ft.detach(lastTab.fragment);

            if (newTab != null) {
                // Created on first selection and tagged with the tab tag, so addTab can find it
                // again after recreation.
                if (newTab.fragment == null) {
                    newTab.fragment = Fragment.instantiate(this, newTab.clss.getName(), newTab.args);
                    ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
                } else {
                    ft.attach(newTab.fragment);
                }
            }
            lastTab = newTab;
            ft.commit();
            // Runs the transaction now, before the styling below.
            getSupportFragmentManager().executePendingTransactions();

            // re-style selected tab
            for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
            {
                // Every tab gets the unselected color first, then the current tab view is marked
                // as selected.
                tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#8B93A6")); //unselected
            }
            tabHost.getCurrentTabView().setBackgroundColor(Color.parseColor("#F70F02")); //selected
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tab", tabHost.getCurrentTabTag()); //save the tab selected
    }

    public void setTab(String name){
        // When the index changes, TabHost itself calls onTabChanged through the listener; for
        // ordinary tabs the explicit repeat below then returns early, because lastTab already
        // matches.
        tabHost.setCurrentTabByTag(name);
        onTabChanged(name);
    }
}
