/*
 * Screen for editing an account's name display, profile picture and delivery addresses, filled in
 * by the accountLoaded callback from the loaded account and accountID. accountLoaded sets
 * profilePicUrl, which the camera intent, the image tasks and onActivityResult all rely on, then
 * builds one list of delivery addresses per type, hiding sections based on isMyAccount, app
 * flavour and permissions. Picture changes go from the editProfilePicture dialog, through
 * onActivityResult, to FetchAndSaveImage, or straight to RemoveImageTask. Each background task
 * calls the API synchronously, writes the account through DatabaseUtil and sends
 * BROADCAST_ACCOUNT_CHANGED with changeKey 1 (address deleted), 2 (picture saved) or 3 (picture
 * removed).
 */
package net.dorrilin.common;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONObject;

public class AccountEdit extends PLAccountActivity {
    private static final int CHOOSE_PIC_REQUEST_CODE = 13;
    private static final int TAKE_PIC_REQUEST_CODE = 14;
    private static final int ADD_EDIT_DELIVERY_ADDRESS_CODE = 15;

    /**
     * Listens for the same BROADCAST_ACCOUNT_CHANGED action the tasks below send; it is registered
     * in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver accountChangedReceiver = new AccountChangedReceiver();
    private NetworkImageView profileImageView;
    private Uri loadPicUri;
    private String profilePicUrl;
    /**
     * Parallel to callLabels: the label at index i is for the number at index i, so a dialog item
     * index can be used directly on this list.
     */
    private final List<String> schoolNumbers = new ArrayList<>();
    private final List<String> callLabels = new ArrayList<>();
    /**
     * Holds only RemoveImageTask; FetchAndSaveImage is handed to addTask instead of being stored
     * here.
     */
    private AsyncTask processImageTask;
    /**
     * Kept so onDestroy can cancel a delete that is still running.
     */
    private AsyncTask deleteDeliveryAddressTask;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Edit Account Info";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_edit);
        PLUtil.registerReceiver(accountChangedReceiver, "BROADCAST_ACCOUNT_CHANGED");

        profileImageView = (NetworkImageView) findViewById(R.id.profileImage);
        // The same drawable serves while no URL is set and when loading the URL fails.
        profileImageView.setDefaultImageResId(R.drawable.account_default_full);
        profileImageView.setErrorImageResId(R.drawable.account_default_full);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the tasks'
        // dialogs and view updates don't run against a destroyed activity.
        if (deleteDeliveryAddressTask != null)
            deleteDeliveryAddressTask.cancel(true);
        if (processImageTask != null)
            processImageTask.cancel(true);
        PLUtil.unregisterReceiver(accountChangedReceiver);
    }

    @Override
    protected void accountLoaded() {
        // Read once and reused by the visibility checks below.
        final boolean isParentApp = PLUtil.isParentApp();

        // A stored pending image URI is processed once and cleared, so a later accountLoaded call
        // does not upload it again.
        if (loadPicUri != null) {
            addTask((new FetchAndSaveImage()).execute(loadPicUri));
            loadPicUri = null;
        }
        // Local cache file name for the picture, e.g. accountID 42 gives "profilePic-42.jpg"; it
        // is the camera output file and the URL kept for locally saved pictures.
        profilePicUrl = "profilePic-" + accountID + ".jpg";

        List<Map<String, String>> orgList = account.getOrganizations();
        // Cleared first so each accountLoaded call rebuilds the lists instead of appending
        // duplicates.
        schoolNumbers.clear();
        callLabels.clear();
        for (Map<String, String> orgDict : orgList) {
            // Only organizations with a valid phone number are added, and both lists grow together
            // to stay aligned.
            if (PLUtil.validateString(orgDict.get("phoneNumber"))) {
                schoolNumbers.add(orgDict.get("phoneNumber"));
                callLabels.add(String.format(getString(R.string.Call_placeholder), orgDict.get("name")));
            }
        }

        TextView name = (TextView) findViewById(R.id.name);
        name.setText(account.getName());


        // Without a valid URL the view keeps the default image set in onCreate.
        if (PLUtil.validateString(account.getProfilePicUrl())) {
            profileImageView.setImageUrl(account.getProfilePicUrl(), NetworkUtil.getSharedImageLoader());
        }
        // hide the change password option if the account isn't mine or the user may not edit the password
        if (!isMyAccount || !PLUtil.checkPermission("editMyPassword")) {
            findViewById(R.id.changePassword).setVisibility(View.GONE);
            findViewById(R.id.changePasswordHeader).setVisibility(View.GONE);
        }

        // hide the edit delivery settings option if the account isn't mine, for the admin and parent apps, or without permission
        if (!isMyAccount || PLUtil.isAdminApp() || isParentApp || !PLUtil.checkPermission("editMyDeliveryPreferences")) {
            findViewById(R.id.editDeliverySettingsHeader).setVisibility(View.GONE);
            findViewById(R.id.editDeliverySettings).setVisibility(View.GONE);
        }

        // hide the edit address content if it isn't my account, if the user is a parent or lacks permission
        if (!isMyAccount || isParentApp || !PLUtil.checkPermission("addEditRemoveMyAddresses")) {
            findViewById(R.id.editAddressContent).setVisibility(View.GONE);
        } else {
            // Addresses are bucketed by type; any type other than these four is not shown.
            List<DeliveryAddress> phone = new ArrayList<>();
            List<DeliveryAddress> sms = new ArrayList<>();
            List<DeliveryAddress> email = new ArrayList<>();
            List<DeliveryAddress> physical = new ArrayList<>();

            for (DeliveryAddress deliveryAddress : account.getDeliveryAddresses()) {
                if (deliveryAddress.getType() == DeliveryAddress.Type.PHONE) {
                    phone.add(deliveryAddress);
                } else if (deliveryAddress.getType() == DeliveryAddress.Type.SMS) {
                    sms.add(deliveryAddress);
                } else if (deliveryAddress.getType() == DeliveryAddress.Type.EMAIL) {
                    email.add(deliveryAddress);
                } else if (deliveryAddress.getType() == DeliveryAddress.Type.ADDRESS) {
                    physical.add(deliveryAddress);
                }
            }

            // Ascending by getOrder; Collections.sort is stable, so addresses with equal order
            // keep the account's order.
            Comparator<DeliveryAddress> sortByOrder = new Comparator<DeliveryAddress>() {
                @Override
                public int compare(DeliveryAddress lhs, DeliveryAddress rhs) {
                    return Integer.valueOf(lhs.getOrder()).compareTo(rhs.getOrder());
                }
            };
            Collections.sort(phone, sortByOrder);
            Collections.sort(sms, sortByOrder);
            Collections.sort(email, sortByOrder);
            Collections.sort(physical, sortByOrder);

            addAddressesToView(phone, R.id.phones, R.id.phoneHeader, DeliveryAddress.Type.PHONE);
            addAddressesToView(sms, R.id.smsNumbers, R.id.smsNumbersHeader, DeliveryAddress.Type.SMS);
            addAddressesToView(email, R.id.emails, R.id.emailHeader, DeliveryAddress.Type.EMAIL);
            addAddressesToView(physical, R.id.addresses, R.id.addressHeader, DeliveryAddress.Type.ADDRESS);
        }
        showContentChild();
    }

    /**
     * Rebuilds one type's group container, or hides its header when there is nothing to show and
     * adding is not permitted.
     */
    private void addAddressesToView(List<DeliveryAddress> addresses, @IdRes int groupResID, @IdRes int headerResID,
                                    final DeliveryAddress.Type deliveryAddressType) {
        if (addresses.isEmpty() && !PLUtil.checkPermission("addEditRemoveMyAddresses")) {
            // if there are no addresses of this type and the user doesn't have the permission to add addresses of this type then hides the associated header
            findViewById(headerResID).setVisibility(View.GONE);
        } else {
            // otherwise add the delivery addresses
            LinearLayout container = (LinearLayout) findViewById(groupResID);
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            // Clears earlier rows so a repeated call does not duplicate them.
            container.removeAllViews();
            // A divider is inflated after each row but added only before the next row, so three
            // rows give row, divider, row, divider, row.
            View separator = null;
            for (final DeliveryAddress deliveryAddress : addresses) {
                if (separator != null) {
                    container.addView(separator);
                }
                View row = inflater.inflate(R.layout.new_list_row_deletable, container, false);
                row.setId((int) deliveryAddress.getId());
                final TextView addressTextView = (TextView) row.findViewById(R.id.row_text);
                // The row carries its address as a tag.
                row.setTag(deliveryAddress);
                final String line1;
                if (deliveryAddress.getType() == DeliveryAddress.Type.ADDRESS) {
                    line1 = deliveryAddress.getFullAddress();
                } else {
                    line1 = deliveryAddress.getValue();
                }
                // Addresses that cannot be removed are drawn in gray to mark them as read-only.
                if (deliveryAddress.isRemoveAllowed()) {
                    addressTextView.setText(PLUtil.apply2LineStyle(line1, null));
                } else {
                    addressTextView.setText(PLUtil.apply2LineStyle(line1, null, R.color.Gray, R.color.Gray));
                }
                // Removable addresses open the edit screen by ID; others can only be changed by
                // the school, so the user is offered a call to one of the school numbers, or just
                // a message when none are known.
                addressTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (deliveryAddress.isRemoveAllowed()) {
                            Intent intent = getAccountIntent(AccountEditDeliveryAddress.class);
                            intent.putExtra("deliveryAddressID", deliveryAddress.getId());
                            startActivity(intent);
                        } else if (schoolNumbers.size() != 0) {
                            // The chosen item index picks the matching number because callLabels
                            // and schoolNumbers are filled in step.
                            PLUtil.getAlertDialogBuilder(AccountEdit.this).setTitle(R.string.Item_must_be_updated_by_school).setNegativeButton(android.R.string.cancel, null).setItems(callLabels.toArray(new CharSequence[callLabels.size()]), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    PLUtil.callPhone(schoolNumbers.get(item), AccountEdit.this);
                                }
                            }).show();
                        } else {
                            PLUtil.getAlertDialogBuilder(AccountEdit.this).setMessage(getString(R.string.Item_must_be_updated_by_school)).setPositiveButton(R.string.ok, null).show();
                        }
                    }
                });
                if (deliveryAddress.isRemoveAllowed()) {
                    ImageButton deleteButton = (ImageButton) row.findViewById(R.id.delete);
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Asks for confirmation, titled with the shown text; only "yes" starts
                            // the delete, and the task is stored so onDestroy can cancel it.
                            PLUtil.getAlertDialogBuilder(AccountEdit.this).setTitle(line1).setMessage(getString(R.string.This_will_be_permanently_deleted)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The container and row are passed so the row can be removed
                                    // on success without rebuilding the whole list.
                                    deleteDeliveryAddressTask = new DeleteDeliveryAddressTask(deliveryAddress, container, row).execute(deliveryAddress.getId());
                                }
                            }).setNegativeButton(android.R.string.no, null).show();
                        }
                    });
                } else {
                    row.findViewById(R.id.delete).setVisibility(View.GONE);
                }
                container.addView(row);
                separator = inflater.inflate(R.layout.list_divider_manual, container, false);
            }

            // With permission an "Add" row closes the group, preceded by a divider only when rows
            // exist, e.g. two rows give row, divider, row, divider, Add.
            if (PLUtil.checkPermission("addEditRemoveMyAddresses")) {
                if (!addresses.isEmpty()) {
                    container.addView(inflater.inflate(R.layout.list_divider_manual, container, false));
                }
                TextView textView = (TextView) inflater.inflate(R.layout.new_list_row_oneline, container, false);
                textView.setText(getString(R.string.Add_placeholder, deliveryAddressType.toString(false)));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = getAccountIntent(AccountEditDeliveryAddress.class);
                        intent.putExtra("addressType", deliveryAddressType.name());
                        // Started for a result, unlike editing an existing address, so
                        // onActivityResult can react when a new address was added.
                        startActivityForResult(intent, ADD_EDIT_DELIVERY_ADDRESS_CODE);
                    }
                });
                container.addView(textView);
            }
        }
    }

    /**
     * Offers take photo, gallery and remove as available, and starts the matching intent or task
     * for the choice.
     */
    public void editProfilePicture(View v) {
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        final List<String> options = new ArrayList<String>();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // API 23+ needs a FileProvider URI instead of a file URI
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // The camera writes straight into the cached profile picture file.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(PLUtil.getCachedFile(profilePicUrl)));
        } else {
            cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final File file = PLUtil.getCachedFile(profilePicUrl);
            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared under that authority.
            Uri uri = FileProvider.getUriForFile(AccountEdit.this, getApplicationContext().getPackageName() + ".provider", file);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }

        // "Take photo" is offered only when a camera exists and some app handles the capture
        // action.
        if (PLUtil.isCameraAvailable(this) && PLUtil.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE))
            options.add(getString(R.string.Take_photo));
        options.add(getString(R.string.Select_photo_from_gallery));
        // "Remove photo" is offered only when the account has a picture URL.
        if (PLUtil.validateString(account.getProfilePicUrl()))
            options.add(getString(R.string.Remove_photo));

        // The title differs between pictures saved on the server and pictures kept only on the
        // device.
        PLUtil.getAlertDialogBuilder(AccountEdit.this).setTitle(account.canEditProfilePicture() ? getString(R.string.Edit_profile_picture) : getString(R.string.Edit_profile_picture_local)).setItems(options.toArray(new String[options.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choices are matched by text, not position, because the list length varies; any
                // choice that is neither of the first two must be "Remove photo".
                if (options.get(which).equals(getString(R.string.Take_photo))) {
                    startActivityForResult(cameraIntent, TAKE_PIC_REQUEST_CODE);
                } else if (options.get(which).equals(getString(R.string.Select_photo_from_gallery))) {
                    startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), CHOOSE_PIC_REQUEST_CODE);
                } else {
                    processImageTask = new RemoveImageTask().execute();
                }
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks, captures and address edits are ignored.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case CHOOSE_PIC_REQUEST_CODE:
                case TAKE_PIC_REQUEST_CODE:
                    // Pick and capture share one path: the helper turns the result into a URI,
                    // given profilePicUrl as the cached file name, and FetchAndSaveImage saves it.
                    addTask((new FetchAndSaveImage()).execute(PLUtil.getUriFromAddImageIntent(data, profilePicUrl)));
                    break;
                case ADD_EDIT_DELIVERY_ADDRESS_CODE:
                    boolean isNewAddress = data.getBooleanExtra("isNewAddress", false);
                    // Once a new delivery address is added go directly to the delivery settings page
                    if (isNewAddress) {
                        // Opens delivery settings only outside the admin app and with the
                        // editMyDeliveryPreferences permission.
                        if (!PLUtil.isAdminApp() && PLUtil.checkPermission("editMyDeliveryPreferences")) {
                            editDeliverySettings(null);
                        }
                    }
                    break;
            }
        }
    }

    public void editDeliverySettings(View v) {
        Intent i = new Intent(this, UserDeliveryPreferences.class);
        startActivity(i);
    }

    public void changePassword(View v) {
        ChangePasswordDialogFragment passwordDialog = new ChangePasswordDialogFragment();
        passwordDialog.show(getSupportFragmentManager(), "Change Password");
    }

    /**
     * Removes the profile picture on the server when the account allows it, otherwise only
     * locally, then clears the stored URL.
     */
    private class RemoveImageTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog dlg;

        @Override
        protected void onPreExecute() {
            dlg = PLUtil.getProgressDialog(AccountEdit.this, getString(R.string.Deleting_in_progress), false);
            dlg.show();
        }


        @Override
        protected Boolean doInBackground(Void... voids) {

            if (account.canEditProfilePicture()) {
                // getOrNull blocks this background thread; null means the server call failed, so
                // false is returned before anything local changes.
                if (Api.accountProfilePictureDelete(accountID, new VolleyFuture<>()).getOrNull() == null)
                    return false;
            } else {
                // Marks the picture as a device-only change when the server copy cannot be edited.
                account.setProfilePictureLocallySaved(true);
            }
            // An empty URL is what the UI and the "Remove photo" option check treat as having no
            // picture.
            account.setProfilePicUrl("");
            DatabaseUtil.update(account);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            dlg.dismiss();
            if (success) {
                // On success the shown picture is reset and other screens are told with changeKey
                // 3.
                setProfilePicture(null);
                Intent intent = new Intent("BROADCAST_ACCOUNT_CHANGED");
                intent.putExtra("changeKey", 3);
                intent.putExtra("accountID", accountID);
                PLUtil.sendBroadcast(intent);
            } else {
                PLUtil.getAlertDialogBuilder(AccountEdit.this).setMessage(R.string.error_occurred).setPositiveButton(android.R.string.ok, null).show();
            }
            // Cleared so onDestroy does not cancel a finished task.
            processImageTask = null;


        }
    }

    /**
     * Resolves the picked or captured image to a file, uploads it when the account allows server
     * edits or else keeps it locally, then stores the new URL and broadcasts the change.
     */
    private class FetchAndSaveImage extends AsyncTask<Uri, Void, File> {
        private ProgressDialog dlg;

        @Override
        protected void onPreExecute() {
            dlg = PLUtil.getProgressDialog(AccountEdit.this, getString(R.string.Saving_in_progress), false);
            dlg.show();
        }


        @Override
        protected File doInBackground(Uri... uris) {
            File image = PLUtil.getFileFromAddImageIntent(AccountEdit.this, uris[0], profilePicUrl);//returns an actual file
            // A missing or nonexistent file skips all account updates; onPostExecute then shows
            // the error dialog.
            if (image != null && image.exists()) {


                if (account.canEditProfilePicture()) {
                    JSONObject result = Api.accountProfilePictureUpdate(accountID, image, new VolleyFuture<JSONObject>()).getOrNull();
                    // A failed upload returns null, leaving the account unchanged.
                    if (result == null)
                        return null;

                    // Without profilePicURL in the response, the account is still saved unchanged
                    // and the upload counts as successful.
                    if (result.has("profilePicURL")) {
                        account.setProfilePicUrl(result.optString("profilePicURL"));
                        account.setProfilePictureLocallySaved(false);
                        // The image is copied to the cache file named after the server URL; if the
                        // copy fails the original file is returned instead.
                        File tmpFile = PLUtil.getCachedFile(result.optString("profilePicURL"));
                        if (PLUtil.copyFile(image, tmpFile)) {
                            image = tmpFile;
                        }
                    }
                } else {

                    // For device-only pictures the stored URL is the local cache file name.
                    account.setProfilePictureLocallySaved(true);
                    account.setProfilePicUrl(profilePicUrl);
                }
                DatabaseUtil.update(account);
            }
            return image;
        }

        @Override
        protected void onPostExecute(File image) {
            dlg.dismiss();
            // Success is judged only by the returned file existing.
            if (image != null && image.exists()) {
                profileImageView.setImageUrl(account.getProfilePicUrl(), NetworkUtil.getSharedImageLoader());
                Intent intent = new Intent("BROADCAST_ACCOUNT_CHANGED");
                intent.putExtra("changeKey", 2);
                intent.putExtra("accountID", accountID);
                // The saved file itself travels with the changeKey 2 broadcast.
                intent.putExtra("img", image);
                PLUtil.sendBroadcast(intent);
            } else {
                PLUtil.getAlertDialogBuilder(AccountEdit.this).setMessage(R.string.error_occurred).setPositiveButton(android.R.string.ok, null).show();
            }
        }
    }

    /**
     * Deletes one delivery address on the server, then locally, and removes its row and one
     * neighbouring divider from the container.
     */
    private class DeleteDeliveryAddressTask extends AsyncTask<Long, Void, Boolean> {
        private ProgressDialog progressDialog;
        private DeliveryAddress deliveryAddress;
        private LinearLayout container;
        private View row;

        public DeleteDeliveryAddressTask(DeliveryAddress deliveryAddress, LinearLayout linearLayout, View row) {
            this.deliveryAddress = deliveryAddress;
            this.container = linearLayout;
            this.row = row;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = PLUtil.getProgressDialog(AccountEdit.this, getString(R.string.Deleting_in_progress), false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Long... deliveryAddressIDs) {
            String response = Api.accountDeliveryAddressDelete(accountID, deliveryAddressIDs[0], new VolleyFuture<String>()).getOrNull();
            // Any non-null response counts as success.
            return response != null;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progressDialog.dismiss();
            if (success) {
                DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                    @Nullable
                    @Override
                    public Object databaseTransaction(@NonNull Data db) throws SQLException {
                        // The local record is deleted and the account's address collection
                        // refreshed inside one DatabaseUtil block.
                        db.getDeliveryAddresses().delete(deliveryAddress);
                        account.getDeliveryAddresses().refreshCollection();
                        return null;
                    }
                });
                Intent intent = new Intent("BROADCAST_ACCOUNT_CHANGED");
                intent.putExtra("changeKey", 1);
                intent.putExtra("accountID", accountID);
                PLUtil.sendBroadcast(intent);
                // Removing the row leaves a divider either before it or, for the first row, at its
                // old index. E.g. [A, divider, B, divider, Add]: deleting B at 2 steps back to 1
                // and removes that divider; deleting A at 0 removes the divider now at 0.
                int index = container.indexOfChild(row);
                container.removeViewAt(index);
                // drop the divider next to the removed row
                if (index != 0)
                    index--;
                // The bound check guards a container left with no children, and the ID check
                // relies on the divider layout carrying R.id.divider.
                if (index < container.getChildCount() && container.getChildAt(index).getId() == R.id.divider)
                    container.removeViewAt(index);
            } else {
                PLUtil.getAlertDialogBuilder(AccountEdit.this).setMessage("An error occurred deleting your contact information. Please try again.").show();
            }
        }
    }
}
