/*
 * Shows loyalty deals in a list once a device location is known, running a location task first and
 * then a deal-fetching task. Each view creation clears the shared PDApi.currentLocation and checks
 * fine-location permission. It then either starts that chain or asks for permission, and the
 * permission callback starts the chain instead. The fetched deals fill an adapter, and tapping a
 * row opens the deal detail using the deal's DealId.
 */
package org.elledor.familystore.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.elledor.familystore.R;
import org.elledor.familystore.classes.PDLocationTask;
import org.elledor.familystore.classes.PDWorkingTask;
import org.elledor.familystore.models.PDApi;
import org.elledor.familystore.models.PDDeal;
import org.elledor.familystore.models.PDRepo;
import org.elledor.familystore.utils.PDDialog;

/**
 * Lists the loyalty deals and opens the detail of a selected deal.
 */
public class FragmentLoyalty extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * These are the same permission request codes as the map fragment's; LOCATION_REQUEST works
     * out to 1340.
     */
    private static final int INITIAL_REQUEST = 1337;
    private static final int LOCATION_REQUEST = INITIAL_REQUEST + 3;
    private static final String[] INITIAL_PERMS = {Manifest.permission.ACCESS_FINE_LOCATION};

	/**
	 * Set by the deal task's background step and read in its onPostExecute. The field keeps its
	 * value between loads.
	 */
	protected List<PDDeal> deals = null;
	protected ListView list = null;
	/**
	 * Created only when deals are found. The item click listener is attached at the same moment,
	 * so onItemClick only runs once this adapter exists.
	 */
	protected DealAdapter dealAdapter = null;
	
	/**
	 * With a known currentLocation this loads the deals. Without one it runs location detection,
	 * which stores the coordinates in PDApi.currentLocation when they are found and then loads the
	 * deals.
	 */
	protected void setCurrentLocation() {
		if (PDApi.instance().currentLocation != null) {
			try {
				// getDeals is called with no arguments; the detected location is not passed to it
				// here.
				new PDWorkingTask(this.getActivity()) {
					@Override
					protected String getMessage() {
						return "Getting Loyalty Deals..";
					}
					
					@Override
					protected Void doInBackground(Void... params) {
						try {
							// A failure is only logged, and deals keeps its earlier value, which
							// is null on the first load. onPostExecute then reports that null as
							// no deals found.
							deals = PDApi.instance().getDeals();
						} catch (Exception e) {
							PDRepo.instance().logException("FragmentLoyalty.onCreateView error", e);
						}
						
						return null;
					}
					
					@Override
					protected void onPostExecute(final Void params) {
						super.onPostExecute(params);
						
						// An empty list is treated like a failed fetch and shows the same
						// not-found alert.
						if (deals != null && deals.size() > 0) {
							dealAdapter = new DealAdapter(getActivity(),0, deals);
							list.setAdapter(dealAdapter);
							list.setOnItemClickListener(FragmentLoyalty.this);
						} else {
							PDDialog.alert(getActivity(), "Not Found", "There were no loyalty deals found.");
						}
					}
				}.execute();
				
			} catch (Exception e) {
				PDRepo.instance().logException("FragmentLoyalty.setCurrentLocation", e);
			}
		} else {
			PDApi.instance().currentLocation = null;
			new PDLocationTask(getActivity()) {
				
				@Override
				protected String getMessage() {
					return "Detecting current location..";
				}
				
				@Override
				protected boolean usePassiveLocationProvider() {
					return true;
				}
				
				@Override
				protected Void doInBackground(Void... params) {
					// The superclass fills coordinates. Only a non-null fix is stored, so a failed
					// detection leaves currentLocation null, and the chain stops without any
					// message.
					super.doInBackground(params);

					try {
						if (coordinates != null) {
							PDApi.instance().currentLocation = coordinates;
						}

					} catch (Exception e) {
						PDRepo.instance().logException("FragmentLoyalty.setCurrentLocation", e);
					}
					
					return null;
				}

				@Override
				protected void onPostExecute(Void params) {
					super.onPostExecute(params);
					// Once detection has found the location, this call takes the deals branch.
					if (coordinates != null) setCurrentLocation();
				}
			}.execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_loyalty, container, false);
	
		list = view.findViewById(R.id.listLoyaltyDeals);
	
		// This is cleared before every view creation, so the call to setCurrentLocation below
		// detects a fresh location before it loads the deals.
		PDApi.instance().currentLocation = null;
        // Without permission the chain waits for onRequestPermissionsResult, which starts it only
        // if access was granted.
        if (!canAccessLocation()) {
            requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
        } else
	        setCurrentLocation();

        return view;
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

    private boolean canAccessLocation() {
        return(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    private boolean hasPermission(String perm) {
        return(ContextCompat.checkSelfPermission(getActivity(), perm)==
                PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // The permission is checked again instead of reading grantResults. On a denial a toast is
        // shown and no deals are loaded.
        switch (requestCode) {
            case INITIAL_REQUEST:
            case LOCATION_REQUEST:
                if (canAccessLocation()) {
                    setCurrentLocation();
                } else {
                    PDDialog.toast(getActivity(), "Location Services must be enabled for this content");
                }
                break;
            default:
                break;
        }
    }
	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Intent dealDetailIntent = new Intent (getActivity(), ActivityDealDetail.class);
		// position indexes the adapter, which holds the list the task stored in deals.
		dealDetailIntent.putExtra("dealGuid", dealAdapter.getItem(position).DealId);
		startActivity(dealDetailIntent);
		PDRepo.instance().log("FragmentLoyalty.onItemClick", "item clicked: "+String.valueOf(position));
	}

	protected class DealAdapter extends ArrayAdapter <PDDeal> {

		public DealAdapter(Context context, int resourceId, List<PDDeal> objects) {
			// The resourceId argument is not used; 0 is passed in its place. getView below
			// inflates its own row layout, so the adapter never uses a layout resource.
			super(context, 0, objects);
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated for every position and convertView is not reused. Each row
			// shows the expiry date after "Expires ", then the title and the body.
			View view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.layout_loyaltydeal_row, null);
			
			PDDeal deal = this.getItem(position);
			
			((TextView) view.findViewById(R.id.textDealExpirationDate)).setText("Expires "+deal.ExpirationDateFormatted);
			((TextView) view.findViewById(R.id.textDealTitle)).setText(deal.Title);
			((TextView) view.findViewById(R.id.textDealDescription)).setText(deal.Body);
			
			return view;
		}
	}
}
