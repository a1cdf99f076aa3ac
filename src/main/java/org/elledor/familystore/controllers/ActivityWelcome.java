/*
 * Shows a welcome screen with profile choices and reports which button was tapped. Both choice
 * handlers return RESULT_OK with the clicked view's id under "buttonId" and then finish, so the
 * caller tells them apart by that id. The privacy button opens the policy screen and leaves this
 * one open underneath.
 */
package org.elledor.familystore.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.elledor.familystore.R;

public class ActivityWelcome extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
 
        View layout = getLayoutInflater().inflate(R.layout.layout_welcome_dialog, null);
        this.setContentView(layout);
    }
    
    public void onEnterProfileClicked(View view)
    {
        Intent intent = new Intent();

        intent.putExtra("buttonId", view.getId());
        
        setResult(Activity.RESULT_OK, intent);
        
        finish();
    }
    
    public void onEnterLaterClicked(View view)
    {
        Intent intent = new Intent();

        intent.putExtra("buttonId", view.getId());
        
        setResult(Activity.RESULT_OK, intent);
        
        finish();
    }
    
    public void onViewPrivacyClicked(View view)
    {
    	Intent intent = new Intent(this, ActivityPrivacyPolicy.class);
    	
    	this.startActivity(intent);
    }
}
