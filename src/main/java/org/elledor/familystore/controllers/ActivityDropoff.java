/*
 * Records a drop-off donation: the user taps category tiles to count items, the screen settles on
 * a drop-off location, and the counted items are saved against that location. Each change keeps
 * two views in step: the tile's "badge" count and a row in selectedItems tagged with the tile's
 * view id. textInstructions fills the list whenever it has no rows. The location lands in the
 * static currLocation from one of four sources: an id in the intent, a search near the device
 * position, a scanned QR code, or the map screen; setLocationLabel then displays it.
 * onThatsEverythingClicked joins the rows into one summary string, saves it with currLocation, and
 * closes the screen on success.
 */
package org.elledor.familystore.controllers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.List;

import org.elledor.familystore.R;
import org.elledor.familystore.classes.PDLocationTask;
import org.elledor.familystore.classes.PDWorkingTask;
import org.elledor.familystore.models.PDApi;
import org.elledor.familystore.models.PDLocation;
import org.elledor.familystore.models.PDRepo;
import org.elledor.familystore.utils.PDDialog;
import org.elledor.familystore.utils.barcodescanner.BarcodeCaptureActivity;

public class ActivityDropoff extends Activity {

    /**
     * Fine location is requested before any lookup starts, even when the screen was opened with a
     * location id.
     */
    private static final String[] INITIAL_PERMS = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private static final int INITIAL_REQUEST=1337;
    /**
     * Only INITIAL_REQUEST is passed to requestPermissions here; both codes lead to the same
     * handling.
     */
    private static final int LOCATION_REQUEST=INITIAL_REQUEST+3;

    /**
     * Static and public, so it outlives this activity instance. Each path in setCurrentLocation
     * clears it before looking up, while the map result branch reads whatever it holds at that
     * moment.
     */
    public static PDLocation currLocation = null;
    /**
     * Request code for the map screen, told apart from RC_BARCODE_CAPTURE in onActivityResult.
     */
    private static final int DROPOFF_SELECTION_MAP_REQUEST = 2;
    protected View rootLayout = null;
    protected LinearLayout selectedItems = null;
    /**
     * Placeholder shown in selectedItems while the list has no item rows. The add, decrement and
     * remove handlers move it in and out.
     */
    protected TextView textInstructions = null;
    protected RelativeLayout buttonContainer = null;
    /**
     * Chooses the lookup path in setCurrentLocation: non-null fetches that location by id, null
     * searches near the device. The refresh button clears it.
     */
    protected String locationId = null;
    protected TextView textLocation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rootLayout = getLayoutInflater().inflate(R.layout.activity_dropoff, null);

        selectedItems = rootLayout.findViewById(R.id.layoutDropoffSelectedItems);
        // Inflated on its own rather than found in rootLayout, so it can be detached from and
        // reattached to selectedItems.
        textInstructions = (TextView) getLayoutInflater().inflate(R.layout.layout_dropoff_instructions, null);
        buttonContainer = rootLayout.findViewById(R.id.layoutDropoffButtonContainer);
        textLocation = rootLayout.findViewById(R.id.textDropoffLocation);
        if (getIntent().hasExtra("locationId")){

        }
        // Null when the extra is absent, which selects the device-position search.
        locationId = getIntent().getStringExtra("locationId");
        initView(rootLayout);
        setContentView(rootLayout);

        // The location is resolved only once fine location is granted. Otherwise the permission
        // callback calls setCurrentLocation after the user grants it.
        if (!canAccessLocation()) {

            requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
        } else {
            setCurrentLocation();
        }


        super.onCreate(savedInstanceState);
    }
    private boolean canAccessLocation() {
        return(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    private boolean hasPermission(String perm) {
        return(ContextCompat.checkSelfPermission(this, perm) ==
                PackageManager.PERMISSION_GRANTED);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case INITIAL_REQUEST:
            case LOCATION_REQUEST:
                // Checks the live permission state rather than grantResults. A denial shows only a
                // toast and leaves currLocation as it was.
                if (canAccessLocation()) {

                    setCurrentLocation();
                } else {
                    PDDialog.toast(this, "Location Services must be enabled for this content");
                }
                break;

            default:
                break;
        }

    }
    /**
     * Hides the badge on each of the six category tiles, then places the placeholder in the empty
     * list. Each tile must contain a view tagged "badge", or this throws.
     */
    protected void initView(View rootLayout){

        rootLayout.findViewById(R.id.layoutDropoffClothes).findViewWithTag("badge").setVisibility(View.INVISIBLE);
        rootLayout.findViewById(R.id.layoutDropoffMisc).findViewWithTag("badge").setVisibility(View.INVISIBLE);
        rootLayout.findViewById(R.id.layoutDropoffBooks).findViewWithTag("badge").setVisibility(View.INVISIBLE);
        rootLayout.findViewById(R.id.layoutDropoffShoes).findViewWithTag("badge").setVisibility(View.INVISIBLE);
        rootLayout.findViewById(R.id.layoutDropoffToys).findViewWithTag("badge").setVisibility(View.INVISIBLE);
        rootLayout.findViewById(R.id.layoutDropoffHousehold).findViewWithTag("badge").setVisibility(View.INVISIBLE);

        selectedItems.addView(textInstructions);

    }

    /**
     * With an id, a failed or empty lookup reaches the alert in setLocationLabel. With no id, a
     * search that finds nothing opens a dialog that offers the map or a QR scan instead.
     */
    protected void setCurrentLocation(){
        if (locationId != null){
            // Cleared first, so a failed lookup leaves no stale location from an earlier screen.
            currLocation = null;
            try {
                new PDWorkingTask(this) {
                    @Override
                    protected String getMessage() {
                        return "Getting Location..";
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            int territoryId = PDRepo.instance().getDonor().TerritoryId;
                            // The donor's territory is sent with the id. An exception is logged
                            // and leaves currLocation null.
                            currLocation = PDApi.instance().getLocation(locationId,territoryId);
                        }catch (Exception ex){
                            PDRepo.instance().logException("ActivityDropoff.setCurrentLocation.PDWorkingTask", ex);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        setLocationLabel();
                    }
                }.execute();
            }catch (Exception ex) {
                // Catches only errors raised while creating or starting the task; errors inside
                // the task are handled in its doInBackground.
                PDRepo.instance().logException("ActivityDropoff.onCreate", ex);
            }
        } else {
            // Cleared before the search so that a search finding nothing shows the not-found
            // dialog rather than an older location.
            currLocation = null;
            new PDLocationTask(this){
                @Override
                protected String getMessage() {
                    return "Detecting current dropoff location..";
                }

                // Overrides the provider choice in PDLocationTask, selecting the passive location
                // provider.
                @Override
                protected boolean usePassiveLocationProvider() {
                    return true;
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // The parent's doInBackground runs before coordinates is read below.
                    super.doInBackground(params);
                    try{
                        // With no coordinates the search is skipped and currLocation stays null.
                        if (coordinates != null){
                            List<PDLocation> locations = PDApi.instance().getLocations(coordinates, "300");
                            // Only the first returned location is used; an empty list leaves
                            // currLocation null.
                            if (locations.size() > 0)
                                currLocation = locations.get(0);


                        }
                    }
                    catch (Exception ex){
                        PDRepo.instance().logException("ActivityDropoff.setCurrentLocation",ex);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    PDRepo.instance().log("ActivityDropoff.setCurrentLocation.setonPostExecute", "currLocation is null:" + String.valueOf(currLocation == null));
                    // No match was found: the user can pick a location on the map or scan a
                    // location's QR code. Either result comes back through onActivityResult.
                    if (currLocation == null){

                        AlertDialog dialog = new AlertDialog.Builder(ActivityDropoff.this)
                                .setTitle("Location Not Found!")
                                .setMessage(R.string.pd_dropoff_locationnotfound_message)
                                .setPositiveButton("Go to Map", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        onSelectLocationFromMap();
                                    }
                                })
                                .setNegativeButton("Scan",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        dialogInterface.dismiss();
                                        // The scan icon's view is passed only to fit the handler's
                                        // signature; onScanQRCodeClicked never reads it.
                                        onScanQRCodeClicked(rootLayout.findViewById(R.id.imageDropoffScanQrCode));
                                    }
                                })
                                .create();

                        dialog.show();
                    }
                    else{
                        setLocationLabel();
                    }
                }
            }.execute();

        }
    }

    /**
     * Click handler for a category tile. The tile must hold a TextView tagged "description" and
     * one tagged "badge" whose text is a whole number, or this throws. Example: badge "2" becomes
     * 3 and is made visible, and the matching list row is set to 3. A tile with no badge is left
     * unchanged.
     */
    public void onDropoffItemClicked(View itemView){
        PDRepo.instance().log("ActivityDropoff.onDropoffItemClicked","view: " + itemView.getId());

        TextView badgeView = (TextView) itemView.findViewWithTag("badge");
        TextView itemDescView = (TextView) itemView.findViewWithTag("description");
        String itemDescription = itemDescView.getText().toString();

        if (badgeView != null){
            badgeView.setVisibility(View.VISIBLE);
            int itemCount = Integer.parseInt(badgeView.getText().toString());
            itemCount += 1;
            badgeView.setText(String.valueOf(itemCount));
            addSelectedItem(itemDescription,itemCount, itemView.getId());
        }
    }

    /**
     * Finds or creates the list row for a tile, then sets its count. A row is matched by its tag,
     * the tile's view id stored as an Integer. A new row shows the description with line breaks
     * turned into spaces. The placeholder is removed on every call; removing it when it is already
     * gone has no effect.
     */
    protected void addSelectedItem(String item, int count, int containerId){
        TextView countView;
        TextView descView;
        View selItem = null;

        if (selectedItems.getChildCount() > 0){
            for (int cnt = 0; cnt < selectedItems.getChildCount(); cnt++){
                View child = selectedItems.getChildAt(cnt);
                String childTag = (child.getTag() != null) ? child.getTag().toString() : "";

                // Children with a null or blank tag are skipped. Any other tag must be digits, or
                // parseInt throws. The loop does not stop at a match, so the last matching row
                // wins.
                if (!childTag.trim().equals("") && Integer.parseInt(childTag) == containerId) {
                    selItem = child;
                }
            }
        }

        if (selItem == null){
            selItem = getLayoutInflater().inflate(R.layout.layout_dropoff_item_row, null);
            descView = selItem.findViewById(R.id.textDropoffItemDescription);
            descView.setText(item.replace('\n',' '));
            selItem.setTag(containerId);
            selectedItems.addView(selItem);
        }

        countView = selItem.findViewById(R.id.textDropoffItemCount);
        countView.setText(String.valueOf(count));

        selectedItems.removeView(textInstructions);

    }

    /**
     * The pressed button sits three levels below its row, so three getParent calls reach the row
     * whose tag holds the tile id. Example: a count of 3 becomes 2 on both the row and the badge.
     * A count of 1 becomes 0, which removes the row, resets the badge to "0", hides it, and
     * restores the placeholder if no rows remain.
     */
    public void onSelectedItemsDecrement(View view){
        View itemContainer = (View) view.getParent().getParent().getParent();
        TextView countView = itemContainer.findViewById(R.id.textDropoffItemCount);
        int itemCount = Integer.parseInt(countView.getText().toString());
        // The tile is looked up inside buttonContainer, so every tile must sit under that layout.
        View selView = buttonContainer.findViewById(Integer.parseInt(itemContainer.getTag().toString()));
        TextView badge = (TextView) selView.findViewWithTag("badge");

        if (--itemCount == 0) {
            selectedItems.removeView(itemContainer);
            badge.setText("0");
            badge.setVisibility(View.INVISIBLE);
            if (selectedItems.getChildCount() == 0){
                selectedItems.addView(textInstructions);
            }
        }
        else{
            countView.setText(String.valueOf(itemCount));
            badge.setText(String.valueOf(itemCount));
        }

    }

    /**
     * Relies on the same three-level layout as the decrement. There is no upper limit: for
     * example, 4 becomes 5 on both row and badge.
     */
    public void onSelectedItemIncrement(View view){
        View itemContainer = (View) view.getParent().getParent().getParent();
        TextView countView = itemContainer.findViewById(R.id.textDropoffItemCount);
        int itemCount = Integer.parseInt(countView.getText().toString());
        itemCount++;
        View selView = buttonContainer.findViewById(Integer.parseInt(itemContainer.getTag().toString()));
        TextView badge = (TextView) selView.findViewWithTag("badge");
        countView.setText(String.valueOf(itemCount));
        badge.setText(String.valueOf(itemCount));
    }

    /**
     * Drops a row whatever its count and resets its tile's badge to "0", so the next tap on that
     * tile starts again from 1.
     */
    public void onSelectedItemRemove(View view){
        View itemContainer = (View) view.getParent().getParent().getParent();
        View selView = buttonContainer.findViewById(Integer.parseInt(itemContainer.getTag().toString()));
        TextView badge = (TextView) selView.findViewWithTag("badge");
        badge.setText("0");
        badge.setVisibility(View.INVISIBLE);
        selectedItems.removeView(itemContainer);
        if (selectedItems.getChildCount() == 0){
            selectedItems.addView(textInstructions);
        }

    }

    /**
     * Opens the barcode scanner with autofocus on and flash off. The result returns to
     * onActivityResult under RC_BARCODE_CAPTURE. The view argument is not used.
     */
    public void onScanQRCodeClicked(View view){
        Intent intent = new Intent(this, BarcodeCaptureActivity.class);
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);

        startActivityForResult(intent, RC_BARCODE_CAPTURE);

    }

    private static final int RC_BARCODE_CAPTURE = 9001;

    /**
     * The result branch for this request reads nothing from the returned intent, only
     * currLocation.
     */
    public void onSelectLocationFromMap(){
        Intent intent = new Intent(this, ActivitySelectDropoffMap.class);
        startActivityForResult(intent, DROPOFF_SELECTION_MAP_REQUEST);

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the scanner and map request codes are handled; any other code is ignored.
        if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    String code = barcode.displayValue;
                    // Keeps only the text after the last '/', so a code such as .../loc/42 yields
                    // "42". A code with no '/' is used whole, because lastIndexOf returns -1 and
                    // the substring starts at 0.
                    code = code.substring(code.lastIndexOf('/') + 1);
                    try{
                        // A non-numeric tail throws NumberFormatException, which shows the alert
                        // below and skips the lookup.
                        final int locationIdFinal = Integer.parseInt(code);
                        new PDWorkingTask(this){
                            @Override
                            protected String getMessage() {
                                return "Retrieving Location..";
                            }

                            @Override
                            protected Void doInBackground(Void... params) {

                                try{
                                    int territoryId = PDRepo.instance().getDonor().TerritoryId;
                                    // Unlike setCurrentLocation, this path does not clear
                                    // currLocation first, so if this lookup throws, the previous
                                    // location is kept and shown.
                                    currLocation = PDApi.instance().getLocation(String.valueOf(locationIdFinal), territoryId);

                                } catch (Exception ex){
                                    PDRepo.instance().logException("ActivityDropoff.onActivityResult", ex);
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                setLocationLabel();
                            }
                        }.execute();

                    }catch(NumberFormatException ex){
                        PDDialog.alert(this, "No Location Found","The scanned code did not contain location information!");
                    }
                } else {
                    Toast.makeText(this,"No barcode captured",Toast.LENGTH_SHORT).show();
                }
            } else {
                // A non-success result shows the barcode_error text filled in with the status
                // code's name.
                Toast.makeText(this,String.format(getString(R.string.barcode_error),
                        CommonStatusCodes.getStatusCodeString(resultCode)), Toast.LENGTH_LONG).show();

            }
        }
        else if (requestCode == DROPOFF_SELECTION_MAP_REQUEST) {
            // Only a confirmed selection updates the label; any other result leaves it unchanged.
            if (resultCode == RESULT_OK){

                setLocationLabel();
            }

        }
    }

    protected void setLocationLabel(){
        // A lookup by id or by scanned code that found nothing leaves currLocation null.
        if (currLocation == null) {
            PDDialog.alert(this, "No Location Found", "The location could not be retrieved. Please try again.");
            return;
        }
        // Shown as "Address1, ZipCode".
        textLocation.setText(currLocation.Address1 + ", " + currLocation.ZipCode);
    }
    /**
     * Clearing locationId forces the device-position search, even when the screen was opened for a
     * specific location.
     */
    public void onRefreshLocationClicked(View view){
        locationId = null;
        setCurrentLocation();

    }
    /**
     * Needs a location first, then at least one item row. The summary appends " description -
     * count" for each row; for example, rows Books 2 and Toys 1 give " Books - 2 Toys - 1".
     * Children without a description view are skipped, and any row that has one must also have a
     * count view.
     */
    public void onThatsEverythingClicked(View view){
        if (currLocation != null){
            String summary = "";
            for(int cnt = 0; cnt < selectedItems.getChildCount(); cnt++){
                View ch = selectedItems.getChildAt(cnt);
                TextView textView = ch.findViewById(R.id.textDropoffItemDescription);
                if (textView == null) continue;
                String description = textView.getText().toString();
                summary += " " + description;
                TextView countView = ch.findViewById(R.id.textDropoffItemCount);
                summary += " - " +countView.getText().toString();
            }
            // An empty summary means no item rows were found, so nothing is saved.
            if (summary.length() > 0){
                final String selItem = summary;

                new PDWorkingTask(this){
                    // Set when saveDonation throws. onPostExecute uses it to choose between the
                    // error alert and closing the screen.
                    protected Exception ex = null;
                    @Override
                    protected String getMessage() {
                        return "Saving Donation..";
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            PDApi.instance().saveDonation(selItem, currLocation);
                        }catch (Exception e){
                            PDRepo.instance().logException("ActivityDropoff.onThatsEverythingClicked", e);
                            ex = e;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // After a failed save the screen stays open with the selection kept.
                        if (ex != null) {
                            PDDialog.alert(ActivityDropoff.this, "Error Saving Donation", "The donation could not be saved. \n Please try again later.");
                            return;
                        }
                        PDDialog.toast(ActivityDropoff.this, "Donation Saved!");
                        // Reached only after a save that threw nothing.
                        ActivityDropoff.this.finish();
                    }
                }.execute();


            }
            else{
                PDDialog.alert(this, "No Items", "Please select at least one item to create a ticket.");
            }
        }
        else{
            PDDialog.alert(this, "No Dropoff Location Selected!", "You must first select a dropoff location by pressing the refresh button at the top of the screen.");
        }
    }
}
