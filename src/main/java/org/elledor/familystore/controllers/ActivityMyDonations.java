/*
 * Lists the signed-in donor's donations and opens a detail screen for the one tapped. Each
 * onResume resets the layout and starts a background task that fetches the donations through
 * PDApi. When the task finishes, the results fill a DonationAdapter, or a "Not Found" alert is
 * shown. The fields donations and donationAdapter are shared between that task and onItemClick,
 * which reads the tapped row back from the adapter.
 */
package org.elledor.familystore.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.elledor.familystore.R;
import org.elledor.familystore.classes.PDWorkingTask;
import org.elledor.familystore.models.PDApi;
import org.elledor.familystore.models.PDDonation;
import org.elledor.familystore.models.PDRepo;
import org.elledor.familystore.utils.PDDialog;

public class ActivityMyDonations extends Activity implements AdapterView.OnItemClickListener
{
	protected ListView list = null;
	
	/**
	 * Written by the background task and kept between resumes, so a failed fetch leaves the
	 * previous list in place.
	 */
	protected List<PDDonation> donations = null;
	protected DonationAdapter donationAdapter = null;
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		PDRepo.instance().log("ActivityMyDonations.onCreate", String.valueOf(this.list == null));
		
		// The layout is rebuilt on every resume, so coming back from a detail screen reloads the
		// list from the server.
		this.setContentView(R.layout.activity_my_donations);
		
		list = findViewById(R.id.listMyDonations);
		
	    new PDWorkingTask(this)
	    {
	    	@Override
	    	protected String getMessage()
	    	{
	    		return "Getting Donations..";
	    	}
	    	
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					// On an exception, donations is not reassigned, so onPostExecute decides from
					// whatever value the field already held.
					donations = PDApi.instance().getMyDonations();
				}
				catch (Exception e)
				{
					PDRepo.instance().logException("ActivityMyDonations.onCreate error", e);
			    	PDDialog.alert(ActivityMyDonations.this, "Error", "There was an error attempting to retrieve your donations." +
			    			"\n Please try again later.");
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void params)
			{
				super.onPostExecute(params);

				// Both a null list and an empty list lead to the "Not Found" alert.
				if(donations != null && donations.size() > 0)
				{
					donationAdapter = new DonationAdapter(ActivityMyDonations.this, 0, donations);
					list.setAdapter(donationAdapter);
					list.setOnItemClickListener(ActivityMyDonations.this);
				}
				else
				{
			    	PDDialog.alert(ActivityMyDonations.this, "Not Found", "There were no donations found.");
				}
		    }
	    }.execute();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
        Intent donationDetailIntent = new Intent(this, ActivityDonationDetail.class);

        // The row is taken from the adapter, so position indexes the same list that is shown on
        // screen.
        PDDonation donation = donationAdapter.getItem(position);
        
        donationDetailIntent.putExtra("donationDate", donation.DonationDate);
        donationDetailIntent.putExtra("donationStatus", donation.Status);
        // The address is joined into two lines, for example "12 Main St\nSpringfield, IL 62701".
        donationDetailIntent.putExtra("donationAddress", 
        		donation.AddressLine1 + "\n" + donation.City + ", " + donation.State + " " + donation.Zip);
        donationDetailIntent.putExtra("donationItems", donation.Items);
        donationDetailIntent.putExtra("donationInstructions", donation.Instructions);
        
        donationDetailIntent.putExtra("donationId", donation.DonationId);
        donationDetailIntent.putExtra("territoryId", donation.TerritoryId);
        donationDetailIntent.putExtra("arcId", donation.ArcId);
        
        startActivity(donationDetailIntent);
        
        PDRepo.instance().log("ActivityMyDonations.onItemClick", "item clicked: " + String.valueOf(position));
	}

	/**
	 * Maps each donation to a row showing its date, its items and a status icon.
	 */
	protected class DonationAdapter extends ArrayAdapter<PDDonation>
	{
		public DonationAdapter(Context context, int resource, List<PDDonation> objects)
		{
			super(context, resource, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
    		LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
    		
            View view = inflater.inflate(R.layout.layout_donation_row, null);

            PDDonation donation = getItem(position);
    		
	        TextView donationDate = view.findViewById(R.id.textDonationDate);
	        TextView donationItems = view.findViewById(R.id.textDonationItems);
	        ImageView indicator = view.findViewById(R.id.imageDealRowIndicator);
	        
	        donationDate.setText(donation.DonationDate);
	        donationItems.setText(donation.Items);
	        
	        // The status is trimmed first, so "S " counts as "S". "S" shows the open icon, "C"
	        // shows the canceled icon, and any other code shows the complete icon.
	        if(donation.Status.trim().equals("S"))
	        {
	        	indicator.setImageResource(R.drawable.open);
	        }
	        else if(donation.Status.trim().equals("C"))
	        {
	        	indicator.setImageResource(R.drawable.canceled);
	        }
	        else
	        {
	        	indicator.setImageResource(R.drawable.complete);
	        }
	        
            return view;
		}
	}
}
