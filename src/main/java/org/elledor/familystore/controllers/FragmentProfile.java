/*
 * Shows the single donor held by PDRepo in an editable profile form and writes the edits back.
 * onCreateView binds every widget, routes all six buttons to onClick, fills the fields and picks a
 * state in the spinner, possibly asking for fine location and finishing that choice in
 * onRequestPermissionsResult. Submitting validates the required fields and copies the widgets into
 * the donor. A background task then geocodes the entered address and saves, handing any failure to
 * its UI step through the shared ex field. The map button geocodes the same way through
 * addressCoordinates and opens a map activity with the result.
 */
package org.elledor.familystore.controllers;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

import org.elledor.familystore.R;
import org.elledor.familystore.classes.PDWorkingTask;
import org.elledor.familystore.exceptions.PDNetworkNotAvailableException;
import org.elledor.familystore.models.PDDonor;
import org.elledor.familystore.models.PDRepo;
import org.elledor.familystore.utils.PDCoordinates;
import org.elledor.familystore.utils.PDDialog;
import org.elledor.familystore.utils.PDHttp;

public class FragmentProfile extends Fragment implements View.OnClickListener {

    /**
     * The repository's donor, read in onCreateView; submit mutates this same object before saving
     * it.
     */
    private PDDonor donor = null;
    private EditText firstName = null;
    private EditText lastName = null;
    private EditText address1 = null;
    private EditText address2   = null;
    private EditText city       = null;
    private Spinner state       = null;
    private EditText zip        = null;
    private EditText phone      = null;
    private EditText phoneExt   = null;
    private EditText email      = null;
    private CheckBox doNotCallServiceReminders = null;
    private CheckBox doNotCallCourtesyEmails = null;
    private CheckBox doNotCallCourtesyCalls = null;
    /**
     * Written by the submit task's background step and read by its onPostExecute; reset at the
     * start of each submit.
     */
    private Exception ex = null;
    /**
     * Passes the map geocode result from doInBackground to onPostExecute, which clears it
     * afterwards.
     */
    private LatLng addressCoordinates = null;
    private static final int INITIAL_REQUEST = 1337;
    /**
     * Equals 1340; onRequestPermissionsResult handles it the same way as INITIAL_REQUEST.
     */
    private static final int LOCATION_REQUEST = INITIAL_REQUEST + 3;
    private static final String[] INITIAL_PERMS = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View vProfile = inflater.inflate(R.layout.fragment_profile, container, false);
        vProfile.findViewById(R.id.buttonSubmit).setOnClickListener(this);
        vProfile.findViewById(R.id.buttonViewMap).setOnClickListener(this);
        vProfile.findViewById(R.id.buttonPrivacyPolicy).setOnClickListener(this);
        vProfile.findViewById(R.id.buttonServiceReminders).setOnClickListener(this);
        vProfile.findViewById(R.id.buttonCourtesyCalls).setOnClickListener(this);
        vProfile.findViewById(R.id.buttonCourtestEmails).setOnClickListener(this);

        firstName   = vProfile.findViewById(R.id.textFirstName);
        lastName    = vProfile.findViewById(R.id.textLastName);
        address1    = vProfile.findViewById(R.id.profileAddress1);
        address2    = vProfile.findViewById(R.id.profileAddress2);
        city        = vProfile.findViewById(R.id.textCity);
        state       = vProfile.findViewById(R.id.spinnerState);
        zip         = vProfile.findViewById(R.id.textZip);
        phone       = vProfile.findViewById(R.id.textPrimaryPhone);
        phoneExt    = vProfile.findViewById(R.id.textPrimaryExtension);
        email       = vProfile.findViewById(R.id.textEmail);
        doNotCallServiceReminders = vProfile.findViewById(R.id.checkBoxServiceReminders);
        doNotCallCourtesyEmails = vProfile.findViewById(R.id.checkBoxCourtesyEmails);
        doNotCallCourtesyCalls = vProfile.findViewById(R.id.checkBoxCourtesyCalls);
        // The widgets must be bound before this point because the branches below set the spinner
        // and fill the fields.
        donor = PDRepo.instance().getDonor();

        // The full state preselection runs here only if fine location is already granted.
        // Otherwise the donor's saved state is selected and permission is requested, and
        // onRequestPermissionsResult makes the full selection once it is granted.
        if(!canAccessLocation()) {
            // indexOf gives -1 for a state missing from pd_states, including a null one that
            // String.valueOf turns into "null", and Math.max clamps that to the first entry.
            state.setSelection(Math.max(0, Arrays.asList(getResources().getStringArray(R.array.pd_states))
                    .indexOf(String.valueOf(donor.State).trim())));
            requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
        } else {
            // Stays 0, the first entry, when neither source yields a two-letter code or the lookup
            // throws.
            int stateIndex = 0;

            try {

                // The donor's own state wins; the API's state is consulted only when the donor's
                // is not two characters after trimming.
                if (donor.State != null && donor.State.trim().length() == 2) {
                    stateIndex = Arrays.asList(getResources().getStringArray(R.array.pd_states))
                            .indexOf(donor.State.trim());
                } else if (PDHttp.instance().getStateForApi().trim().length() == 2) {
                    stateIndex = Arrays.asList(getResources().getStringArray(R.array.pd_states))
                            .indexOf(PDHttp.instance().getStateForApi());
                }
            }
            catch (Exception ex) {
                // A failure here, such as trim on a null API state throwing NullPointerException,
                // is logged and the first entry is selected.
                PDRepo.instance().logException("FragmentProfile.onCreateView", ex);
            }

            state.setSelection(stateIndex);
        }


        firstName.setText(donor.FirstName);
        lastName.setText(donor.LastName);
        address1.setText(donor.AddressLine1);
        // Besides null and empty, the literal text "null" is left out so the field stays blank.
        if(donor.AddressLine2 != null && !donor.AddressLine2.isEmpty() && donor.AddressLine2.equals("null") == false){
            address2.setText(donor.AddressLine2);
        }
        city.setText(donor.City);
        zip.setText(donor.Zip);
        phone.setText(donor.HomePhone);
        // The watcher is added after setText, so it formats only later edits and not the initial
        // value.
        phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        phoneExt.setText(donor.HomeExtension);
        email.setText(donor.Email);
        // PrivacySettings bit flags: 1 = service reminders, 2 = courtesy calls, 4 = courtesy emails
        doNotCallServiceReminders.setChecked((donor.PrivacySettings & 1) == 1);
        doNotCallCourtesyCalls.setChecked((donor.PrivacySettings & 2) == 2);
        // For example, a value of 5 checks service reminders and courtesy emails and leaves
        // courtesy calls unchecked.
        doNotCallCourtesyEmails.setChecked((donor.PrivacySettings & 4) == 4);
        return vProfile;
    }

    private boolean canAccessLocation() {
        return(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    /**
     * Uses the hosting activity as the context, so the fragment must be attached when this runs.
     */
    private boolean hasPermission(String perm) {
        return(ContextCompat.checkSelfPermission(getActivity(),
                perm)== PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Both codes take the same path, and grantResults is not read; the current permission
        // state is checked again instead.
        switch (requestCode) {
            case INITIAL_REQUEST:
            case LOCATION_REQUEST:
                if(canAccessLocation()) {
                    // Repeats the granted branch of onCreateView; the logged tag still names
                    // onCreateView.
                    int stateIndex = 0;

                    try{
                        if(donor.State != null && donor.State.trim().length() == 2){
                            stateIndex = Arrays.asList(getResources().getStringArray(R.array.pd_states))
                                    .indexOf(donor.State.trim());
                        }
                        else if(PDHttp.instance().getStateForApi().trim().length() == 2){
                            stateIndex = Arrays.asList(getResources().getStringArray(R.array.pd_states))
                                    .indexOf(PDHttp.instance().getStateForApi());
                        }
                    }
                    catch (Exception ex) {
                        PDRepo.instance().logException("FragmentProfile.onCreateView", ex);
                    }

                    state.setSelection(stateIndex);
                }
                else {
                    // On refusal the spinner keeps the saved-state selection made in onCreateView.
                    PDDialog.toast(getActivity(),"Location Services must be enabled for this content");
                }
                break;
        }
    }

    protected void onFormSubmit(){

        if(requiredFieldsEntered()){
            // A failure of an earlier save must not be reported again for this one.
            ex = null;

            // The widgets are copied into the donor before the task starts, so donor.save stores
            // these edits.
            donor.FirstName = firstName.getText().toString();
            donor.LastName = lastName.getText().toString();
            donor.AddressLine1 = address1.getText().toString();
            // Unlike the load path, an empty second address line is stored as an empty string.
            donor.AddressLine2 = address2.getText().toString();
            donor.City = city.getText().toString();
            donor.State = state.getSelectedItem().toString();
            donor.Zip = zip.getText().toString();
            donor.HomePhone = phone.getText().toString();
            donor.HomeExtension = phoneExt.getText().toString();
            donor.Email = email.getText().toString();
            // Inverse of the decoding in onCreateView; for example, with courtesy calls and emails
            // checked the value is 2 + 4 = 6.
            donor.PrivacySettings = (doNotCallServiceReminders.isChecked() ? 1 : 0) +
                    (doNotCallCourtesyCalls.isChecked() ? 2 : 0) +
                    (doNotCallCourtesyEmails.isChecked() ? 4 : 0);

            new PDWorkingTask(getActivity()){
                @Override protected String getMessage() { return "Saving Profile."; }
                @Override protected Void doInBackground(Void... params) {
                    // A failed geocode does not stop the save: geocodeCurrentAddress returns null
                    // and the donor keeps its earlier coordinates.
                    try {LatLng coords = geocodeCurrentAddress();
                        if(coords != null) {
                            donor.Latitude =  coords.latitude;
                            donor.Longitude = coords.longitude;
                        }
                        donor.save();
                    }
                    catch (Exception ex){
                        // Stored instead of thrown so that onPostExecute can choose the message to
                        // show.
                        FragmentProfile.this.ex = ex;
                    }
                    return null;}
                @Override protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    try{
                        // Rethrowing sends the stored failure to the catch clauses below: no
                        // network gives an alert, and any other failure gives a toast and a log
                        // entry.
                        if(ex != null) throw ex;
                        PDDialog.toast(getActivity(), "Profile Saved!");
                        // The service-area check runs only once the save has succeeded.
                        if(!donor.isInServeArea()) PDDialog.alert(getActivity(), "Not in Service Area", "Your profile address is currently not in a servicable area.");
                    }
                    catch (PDNetworkNotAvailableException ex) {
                        PDDialog.alert(getActivity(), "Error Saving Profile", "There is currently no available internet connection. \n Please try again later.");
                    }
                    catch (Exception ex){
                        PDDialog.toast(getActivity(), "Error Saving Profile! Please try again later.");
                        PDRepo.instance().logException("FragmentProfile.onFormSubmit.doInBackground", ex);
                    }
                }
            }.execute();

        }
        else{
            // requiredFieldsEntered has already moved focus to the first blank field.
            PDDialog.alert(getActivity(), "Profile Not Completed", "Please enter all required fields.");
        }
    }

    protected void onViewMapClick(){

        // Uses the looser length check from addressFieldsPopulated, not requiredFieldsEntered.
        if(addressFieldsPopulated()) {

            new PDWorkingTask(getActivity()) {
                // This task keeps its failure in its own field, unlike the submit task, which uses
                // the shared ex.
                protected Exception exception = null;
                @Override protected String getMessage() { return "Coding Address.."; }
                @Override protected Void doInBackground(Void... params) {
                    try {
                            // When geocoding returns null, toString on the null result throws
                            // NullPointerException, so the log line is skipped and the failure is
                            // recorded in exception.
                            addressCoordinates = geocodeCurrentAddress();
                            PDRepo.instance().log("FragmentProfile.onViewMapClick", "Geocoded Address: " + addressCoordinates.toString());
                    }
                     catch (Exception ex)
                    {
                        exception = ex;
                    }
                    return null;
                }
                @Override protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    // Both checks are needed: exception covers thrown failures, and the null check
                    // covers a result that is null.
                    if (exception == null && addressCoordinates != null) {
                        Intent intent = new Intent(getActivity(), ActivityProfileMap.class);
                        intent.putExtra("Latitude", addressCoordinates.latitude);
                        intent.putExtra("Longitude", addressCoordinates.longitude);
                        startActivity(intent);
                    } else{
                        PDDialog.alert(getActivity(), "Geocode Error", "The address entered could not be mapped. Please try again.");
                    }

                    // Cleared on both outcomes so the next click starts from null.
                    addressCoordinates = null;
                }
            }.execute();

        }
        else {
            PDDialog.alert(getActivity(), "Incomplete Address", "Please enter address.");
        }
    }

    protected void onPrivacyPolicyClick(){
        Intent intent = new Intent(getActivity(), ActivityPrivacyPolicy.class);
        startActivity(intent);
    }

    protected void onDoNotCallClick(View v){
        // findViewWithTag searches the pressed view and its children, so each do-not-call button
        // needs a check box tagged "checkbox" inside it, and tapping the button toggles that box.
        CheckBox checkBox = (CheckBox) v.findViewWithTag("checkbox");
        checkBox.toggle();
    }

    @Override public void onClick(View v) {

        // Views with any other id are ignored.
        switch (v.getId()){
            case R.id.buttonCourtestEmails:
            case R.id.buttonCourtesyCalls:
            case R.id.buttonServiceReminders: onDoNotCallClick(v); break;
            case R.id.buttonPrivacyPolicy: onPrivacyPolicyClick(); break;
            case R.id.buttonSubmit: onFormSubmit(); break;
            case R.id.buttonViewMap: onViewMapClick(); break;
        }

    }

    /**
     * Builds the query as "line1 line2 city,STATE zip" from the widgets; an empty second line
     * leaves two spaces. Any failure is logged and gives null, so callers must handle null rather
     * than an exception.
     */
    protected LatLng geocodeCurrentAddress(){
        LatLng coords = null;
        try {
            String address = address1.getText().toString() + " " + address2.getText().toString() + " " + city.getText().toString() + "," + state.getSelectedItem().toString() + " " + zip.getText().toString();
            PDRepo.instance().log("Address to Geocode", address);
            coords = PDCoordinates.instance().geocode(address);
        }
        catch (Exception ex){
            PDRepo.instance().logException("FragmentProfile.geocodeCurrentAddress error", ex);
        }
        return coords;
    }

    /**
     * Checks the fields in form order, stops at the first blank one and focuses it.
     * Whitespace-only counts as blank, and the second address line, extension and state are not
     * required.
     */
    protected boolean requiredFieldsEntered(){
        boolean formvalid = true;

        if(firstName.getText().toString().trim().equals("")){
            formvalid  =false;
            firstName.requestFocus();
        }
        else if(lastName.getText().toString().trim().equals("")){
            formvalid  =false;
            lastName.requestFocus();
        }
        else  if(address1.getText().toString().trim().equals("")){
            formvalid  =false;
            address1.requestFocus();
        }
        else if(city.getText().toString().trim().equals("")){
            formvalid  =false;
            city.requestFocus();
        }
        else if(zip.getText().toString().trim().equals("")){
            formvalid  =false;
            zip.requestFocus();
        }
        else if(phone.getText().toString().trim().equals("")){
            formvalid  =false;
            phone.requestFocus();
        }
        else if(email.getText().toString().trim().equals("")){
            formvalid  =false;
            email.requestFocus();
        }
        return formvalid;
    }

    protected boolean addressFieldsPopulated(){
        return (address1.getText().toString().trim().length() > 3 &&
                city.getText().toString().trim().length() > 2 &&
                zip.getText().toString().trim().length() > 2);
    }
}
