/*
 * Shows one donation pickup passed in through intent extras and offers only the actions its status
 * allows: cancelling the pickup, adding it to the device calendar, or emailing a receipt. onCreate
 * copies the extras into fields that the click handlers read later, and picks the status indicator
 * and the visible buttons from the status code. Each network call runs inside a PDWorkingTask
 * subclass: doInBackground sets a flag, and onPostExecute turns that flag into a toast. Adding to
 * the calendar needs read and write calendar permission; when either is missing, the permission
 * result handler calls the add again once access is granted.
 */
package org.elledor.familystore.controllers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import org.elledor.familystore.R;
import org.elledor.familystore.classes.PDWorkingTask;
import org.elledor.familystore.models.PDApi;
import org.elledor.familystore.models.PDRepo;
import org.elledor.familystore.utils.PDCalendar;
import org.elledor.familystore.utils.PDDialog;

public class ActivityDonationDetail extends Activity{
    /**
     * onCreate replaces this with the "donationDate" extra, which is null when the extra is
     * absent. onAddToCalendarClicked later parses it with the M/d/y pattern.
     */
    String donationDate = "1/1/1900";
    String donationAddress;
    String donationItems;
    String donationInstructions;
    String donationStatus;
    String donationId;
    /**
     * territoryId and arcId come from the intent when present, otherwise from the signed-in donor.
     * onCancelPickupClicked sends them with donationId.
     */
    int territoryId;
    int arcId;
    /**
     * Kept as fields so the cancel task's onPostExecute can switch these views to the canceled
     * state long after onCreate has returned.
     */
    ImageView indicator = null;
    ImageView calendar = null;
    ImageView email = null;
    Button cancel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View layout = getLayoutInflater().inflate(R.layout.activity_donation_detail, null);

        donationDate = getIntent().getStringExtra("donationDate");
        donationAddress = getIntent().getStringExtra("donationAddress");
        donationItems = getIntent().getStringExtra("donationItems");
        donationInstructions = getIntent().getStringExtra("donationInstructions");
        donationStatus = getIntent().getStringExtra("donationStatus");
        donationId = getIntent().getStringExtra("donationId");
        // getDonor() is evaluated even when the extra is present, because Java evaluates the
        // default argument either way. So a donor must be available before this screen opens.
        territoryId = getIntent().getIntExtra("territoryId", PDRepo.instance().getDonor().TerritoryId);
        arcId = getIntent().getIntExtra("arcId",PDRepo.instance().getDonor().ArcId);
        ((TextView)layout.findViewById(R.id.textDonationDetailDate)).setText(donationDate);
        ((TextView)layout.findViewById(R.id.textDonationDetailAddress)).setText(donationAddress);
        ((TextView)layout.findViewById(R.id.textDonationDetailItems)).setText(donationItems);
        ((TextView)layout.findViewById(R.id.textDonationDetailInstructions)).setText(donationInstructions != null && !donationInstructions.trim().equals("null") ? donationInstructions : "");
        // The instructions line above shows blank when the extra is null or is the literal word
        // null after trimming; for example, " null " displays nothing.
        indicator = layout.findViewById(R.id.imageDonationDetailIndicator);
        calendar = layout.findViewById(R.id.imageDonationDetailCalendar);
        email = layout.findViewById(R.id.imageDonationDetailEmail);
        cancel = layout.findViewById(R.id.buttonDonationDetailCancel);
        PDRepo.instance().log("ActivityDonationDetail.onCreate","Status: " + donationStatus);
        // "S" keeps the pickup open and offers cancel and calendar. "C" shows it as canceled with
        // no actions. Any other value, including an empty one, is treated as complete and offers
        // only the email receipt. The status extra must be present, since trim() is called on it.
        if (donationStatus.trim().equals("S")){
            indicator.setImageResource(R.drawable.open);
            cancel.setVisibility(View.VISIBLE);
            calendar.setVisibility(View.VISIBLE);
            email.setVisibility(View.INVISIBLE);
        } else if (donationStatus.trim().equals("C")){
            indicator.setImageResource(R.drawable.canceled);
            cancel.setVisibility(View.INVISIBLE);
            calendar.setVisibility(View.INVISIBLE);
            email.setVisibility(View.INVISIBLE);
        } else {
            indicator.setImageResource(R.drawable.complete);
            cancel.setVisibility(View.INVISIBLE);
            calendar.setVisibility(View.INVISIBLE);
            email.setVisibility(View.VISIBLE);
        }


        setContentView(layout);
        super.onCreate(savedInstanceState);
    }

    /**
     * Both permissions are requested together, and canAccessCalendar requires each of them to be
     * granted.
     */
    private static final String[] INITIAL_PERMS = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
    };
    private static final int INITIAL_REQUEST=1337;
    /**
     * Only INITIAL_REQUEST is passed to requestPermissions in this class; CALENDAR_REQUEST gets
     * identical handling in the result callback.
     */
    private static final int CALENDAR_REQUEST=INITIAL_REQUEST+3;
    private boolean canAccessCalendar() {
        return(hasPermission(Manifest.permission.READ_CALENDAR)
                && hasPermission(Manifest.permission.WRITE_CALENDAR));
    }

    private boolean hasPermission(String perm) {
        return(ContextCompat.checkSelfPermission(this, perm) ==
                PackageManager.PERMISSION_GRANTED);
    }
    /**
     * Rechecks the current permission state instead of reading grantResults, so read access
     * granted without write access still counts as denied. When access is granted it re-enters
     * onAddToCalendarClicked with a null view, which that method never reads.
     */
    @Override
    @SuppressLint("SimpleDateFormat")
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case INITIAL_REQUEST:
            case CALENDAR_REQUEST:
                if (canAccessCalendar()) {
                    onAddToCalendarClicked(null);
                } else {
                    PDDialog.toast(this, "Calendar access must be enabled for this content");
                }
            break;

            default:
            break;
        }

    }


    /**
     * Reads the ticket, territory and arc ids from the intent again rather than from the fields,
     * with the same donor fallbacks as onCreate. An exception is logged and leaves sent false, so
     * the user sees the error toast instead of a crash.
     */
    public void onEmailReceiptClick(final View view){
        new PDWorkingTask(this){
            // Written in doInBackground and read in onPostExecute; it stays false unless
            // emailReceipt returns true.
            protected boolean sent = false;
            @Override
            protected String getMessage() {
                return "Sending Email Receipt..";
            }
            @Override
            protected Void doInBackground(Void... params) {
                try{
                    String tid = String.valueOf(getIntent().getIntExtra("territoryId", PDRepo.instance().getDonor().TerritoryId));
                    String aid = String.valueOf(getIntent().getIntExtra("arcId", PDRepo.instance().getDonor().ArcId));
                    PDApi api = PDApi.instance();
                    sent = api.emailReceipt(getIntent().getStringExtra("donationId"), tid, aid);
                }
                catch (Exception ex){
                    PDRepo.instance().logException("ActivityDonationDetail.onEmailReceiptClick", ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                PDDialog.toast(ActivityDonationDetail.this, sent ? "Email Receipt Sent!" : "Error Sending Email Receipt! Please try again later.");
            }
        }.execute();
        PDRepo.instance().log("ActivityDonationDetail.onEmailReceiptClick","clicked");
    }

    public void onCancelPickupClicked(final View view){
        PDRepo.instance().log("ActivityDonationDetail.onCancelPickupClicked","clicked");
        // The dialog is not cancelable, so back or an outside touch cannot dismiss it and the user
        // must answer Yes or No.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Cancel Pickup");
        dialog.setMessage("Are you sure you want to cancel this ticket?");
        dialog.setCancelable(false);

        // Yes runs the cancel call in a task, and only a true result changes the screen.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                new PDWorkingTask(ActivityDonationDetail.this){
                    protected boolean canceled = false;
                    @Override
                    protected String getMessage() {
                        return "Canceling Ticket..";
                    }
                    @Override
                    protected Void doInBackground(Void... params) {
                        PDRepo.instance().log("User Selected YES","");
                        try{

                            // Uses the ids captured in onCreate. An exception is logged and leaves
                            // canceled false, which leads to the error toast.
                            canceled = PDApi.instance().cancelTicket(donationId, territoryId, arcId);
                        }
                        catch (Exception ex){
                            PDRepo.instance().logException("ActivityDonationDetail.onCancelPickupClicked", ex);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        if (!canceled) {
                            PDDialog.toast(ActivityDonationDetail.this, "Error Canceling Ticket! Please try again later.");
                            return;
                        }
                        // Mirrors the "C" branch of onCreate, and also hides the view that was
                        // clicked to start the cancel.
                        indicator.setImageResource(R.drawable.canceled);
                        calendar.setVisibility(View.INVISIBLE);
                        email.setVisibility(View.INVISIBLE);
                        view.setVisibility(View.INVISIBLE);
                        PDDialog.toast(ActivityDonationDetail.this, "Ticket Canceled!");

                    }
                }.execute();
            }
        });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                PDRepo.instance().log("User Selected NO","");
            }
        });

        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.show();
    }

    /**
     * Called from the click and again from the permission callback with a null view; the view
     * argument is never used.
     */
    @SuppressLint("SimpleDateFormat")
    public void onAddToCalendarClicked(View view){
        try {

            // Without both calendar permissions nothing is added here. The request's result
            // callback calls this method again once access is granted.
            if (!canAccessCalendar()) {

                requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
            } else {
                // donationDate must match M/d/y, month/day/year with one or two digits for month
                // and day. A parse failure throws, is caught below and only printed, so no toast
                // appears and nothing is added.
                PDCalendar.add(this, "Salvation Army Scheduled Pickup", "Salvation Army Scheduled Pickup", donationAddress, new SimpleDateFormat("M/d/y").parse(donationDate));
                PDRepo.instance().log("Date Format", "Date: " + new SimpleDateFormat("M/d/y").parse(donationDate).toString());
                PDDialog.toast(this, "Pickup added to Calendar!");
            }

        }
        catch(Exception ex){
            ex.printStackTrace();
        }

    }


}
