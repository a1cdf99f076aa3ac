/*
 * Home screen fragment that, on a first launch, opens the welcome activity and, once it returns,
 * switches the stored launch mode to normal and saves it. Its row of buttons opens the drop-off,
 * my-donations or schedule-pickup activity, but only for a registered donor. For anyone else, a
 * dialog offers to switch the main activity to its profile tab. The welcome result and the dialog
 * both cast the host to ActivityMain to call setTab. On resume it hides any open soft keyboard.
 */
package org.elledor.familystore.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import org.elledor.familystore.R;
import org.elledor.familystore.models.PDAppSettings;
import org.elledor.familystore.models.PDRepo;

public class FragmentHome extends Fragment implements View.OnClickListener {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("FragmentHome.onCreate", "launch mode: "+PDRepo.instance().getAppSettings().appLaunchMode);
		// The launch mode is read from the shared app settings. Only the first-launch value starts
		// the welcome screen, using request code 1, and its result arrives in onActivityResult
		// below.
		if (PDRepo.instance().getAppSettings().appLaunchMode == PDAppSettings.APPLAUNCH_FIRST) {
			startActivityForResult(new Intent(this.getActivity(), ActivityWelcome.class), 1);
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// This runs for every result, whatever the request or result code. Even backing out of the
		// welcome screen marks and saves the launch mode as normal, so the welcome does not reopen
		// on the next create.
		PDRepo.instance().getAppSettings()
			.setAppLaunchMode(PDAppSettings.APPLAUNCH_NORMAL)
			.save();
		
		// The welcome activity reports the tapped button through the buttonId extra. A missing
		// extra reads as 0, which no resource id equals, so only the enter-profile button jumps to
		// the profile tab.
		if (data != null && data.getIntExtra("buttonId", 0) == R.id.buttonWelcomeEnterProfile) {
			((ActivityMain) this.getActivity()).setTab("profile");
		}
		PDRepo.instance().log("FragmentHome.onActivityResult", "ResultCode: "+resultCode);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);

		// the first child of the container is skipped; the rest are the buttons
		ViewGroup buttonContainer = view.findViewById(R.id.buttonContainer);
		for(int i=1;i<buttonContainer.getChildCount();i++) {
			buttonContainer.getChildAt(i).setOnClickListener(this);
		}
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		// Each case pairs a destination activity with the message shown to a donor without a
		// profile. The message is used only in the unregistered branch below.
		Class<?> activity = null;
		int message = 0;
		
		switch(v.getId()) {
			case R.id.buttonDropoff:
				activity = ActivityDropoff.class;
				message = R.string.pd_alert_dropoff_noprofile;
				break;
				
			case R.id.buttonMyDonations:
				activity = ActivityMyDonations.class;
				message = R.string.pd_alert_donations_noprofile;
				break;

			case R.id.buttonSchedulePickup:
				activity = ActivitySchedulePickup.class;
				message = R.string.pd_alert_schedule_pickup_noprofile;
				break;
		}

        // Registration is checked on every tap, so a donor who completes the profile can use the
        // buttons at once without the fragment being recreated.
        if (!PDRepo.instance().getDonor().isRegistered()) {
            new AlertDialog.Builder(this.getActivity())
            .setPositiveButton("Not Now", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            })
            .setNegativeButton("Enter Profile", new DialogInterface.OnClickListener() {
                // The dialog is dismissed first, then the host ActivityMain shows the profile tab.
                // FragmentHome.this is needed because a plain this would be the dialog listener.
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    ((ActivityMain) FragmentHome.this.getActivity()).setTab("profile");
                }
            })
            .setTitle("Profile Not Complete")
            .setMessage(message)
            .create()
            .show();
        } else {
        		startActivity(new Intent(this.getActivity(), activity));
        }
	}
		
	@Override
	public void onResume() {
		super.onResume();
		
		// A window token comes only from a focused view; with nothing focused, the keyboard is
		// left alone.
		View view = this.getActivity().getCurrentFocus();
		if (view != null) {  
			 InputMethodManager imm = (InputMethodManager)
					 this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			 imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

}
