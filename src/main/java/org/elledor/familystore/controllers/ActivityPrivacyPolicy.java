/*
 * Shows the privacy policy screen: on creation it only inflates a fixed layout, with no state,
 * input or result of its own.
 */
package org.elledor.familystore.controllers;

import android.app.Activity;
import android.os.Bundle;

import org.elledor.familystore.R;

/**
 * Shows the app's privacy policy.
 */
public class ActivityPrivacyPolicy extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_privacy_policy);
    }
}
