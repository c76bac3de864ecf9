/*
 * Shows the owner's profile fields as an editable form and sends the edited set back to the
 * server. Loading runs as a chain: an owner-details request, then on its success a prefecture
 * request, and only the prefecture result draws the rows, one per entry of the shared
 * AppData.ownerDetails list. Each row edits its list entry in place, through a button that opens a
 * picker dialog or through a text box, and a switch sets the entry's public flag. The save button
 * checks the list and posts it as one JSON array. One progress dialog spans each chain and is
 * hidden by whichever callback ends it, while the prefecture and city pickers share
 * currentPrefectureName and the city row's index.
 */
package com.solnono.everypost.module_settings.child_fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.interfaces.OnGetOwnerResult2;
import com.solnono.everypost.interfaces.OnGetPrefectureResult;
import com.solnono.everypost.interfaces.OnUpdateOwnerDetailsResult;
import com.solnono.everypost.utils.OwnerFields;
import com.solnono.everypost.volleyrequester.GetOwnerDetailsRequester;
import com.solnono.everypost.volleyrequester.GetPrefectureRequester;
import com.solnono.everypost.volleyrequester.UpdateOwnerDetailsRequester;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the delegate for three requesters (owner details, prefectures, update), so every network
 * result arrives through the callbacks below rather than as a return value.
 */
public class OwnerFragment extends Fragment implements OnGetOwnerResult2, OnUpdateOwnerDetailsResult, OnGetPrefectureResult{

    private Context context;
    /**
     * Container that getPrefectureResult fills with one inflated row per owner field, plus a
     * separator line per row on pre-Lollipop devices.
     */
    private LinearLayout lv_owner_details;
    private Button tv_update;
    private ProgressDialog pDialog;
    private String session_uuid = "";
    private String session_pswd = "";
    SessionManagement session;
    /**
     * Child index in lv_owner_details of the city row, recorded just before that row is added; the
     * prefecture picker uses it to reach the city button and reset it.
     */
    private int btnIdxCity;
    /**
     * Key into the cities map for the city picker; it starts as the stored prefecture value and
     * changes whenever a prefecture is picked.
     */
    private String currentPrefectureName = "";

    /**
     * Positions in AppData.ownerDetails of the email fields whose text last failed the check.
     * Starts empty so a form with no edited email field can be saved.
     */
    private HashSet<Integer> invalidEmails = new HashSet<>();

    /**
     * The steps run in a fixed order: the session values are read before loadOwnerData because the
     * owner request sends them, and the progress dialog must exist first because loadOwnerData
     * shows it without a null check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_owner_settings2, container, false);
        context = getActivity();
        session = new SessionManagement(getActivity());

        getSessionData();

        // Init view references
        lv_owner_details = (LinearLayout) view.findViewById(R.id.lv_owner_details);
        tv_update = (Button) view.findViewById(R.id.tv_update);

        // A dialog that survives from an earlier view is reused; onDestroyView dismisses it and
        // clears the field, so each new view gets a fresh one.
        if(pDialog == null)
            pDialog = AppData.getPDialog(getContext());

        clickEvents();

        loadOwnerData();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(pDialog != null)
            pDialog.dismiss();
        // Clearing the field lets callbacks that arrive after the view is gone skip the dialog
        // through their null checks.
        pDialog = null;
    }

    /**
     * The "pswd" and "user_id" entries of the session map become the credentials for the owner
     * request and the first two elements of the update payload.
     */
    private void getSessionData(){
        HashMap<String, String> user = session.getUserDetails();
        session_pswd = user.get("pswd");
        session_uuid = user.get("user_id");
    }

    /**
     * Starts the load chain. When offline it only shows a toast, so no request is sent and the
     * form keeps whatever rows it already has.
     */
    private void loadOwnerData(){
        if(AppData.internetOnline(getActivity())){
            pDialog.show();

            // Pending requests under the owner-details and prefecture ids are cancelled first, so
            // an earlier chain cannot finish after this one has started.
            AppController.getInstance().cancelPendingRequests(R.id.get_owner_details , R.id.get_prefectures);

            GetOwnerDetailsRequester getOwnerDetailsRequester = new GetOwnerDetailsRequester(getActivity(), session_uuid, session_pswd);
            getOwnerDetailsRequester.setDelegateDetails(this);
            getOwnerDetailsRequester.response_getOwner();
        }else{
            Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second link of the load chain: once the owner request succeeds, the prefecture list is
     * fetched, and its callback draws the rows. The dialog stays up across both requests; it is
     * hidden here only when going offline ends the chain.
     */
    @Override
    public void onGetOwnerResult2() {
        if(AppData.internetOnline(getActivity())){
            GetPrefectureRequester requester = new GetPrefectureRequester(getContext());
            requester.setDelegate(this);
            requester.response_getPrefectures();
        }else{
            if(pDialog != null)
                pDialog.hide();
            Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ends the chain with no retry; the form keeps its previous rows, if any.
     */
    @Override
    public void onGetOwnerResult2Error() {
        if(pDialog != null)
            pDialog.hide();
        Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * The checks below read only AppData.ownerDetails and invalidEmails, which the row listeners
     * keep up to date on every edit, so the views themselves are never read at save time.
     */
    private void clickEvents(){

        tv_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A save goes ahead only when no email field failed its check, no required field is
                // blank after trimming, and the city is not the placeholder.
                if(invalidEmails.isEmpty()){
                    // The first failing field stops the loop with its own toast. Because of the
                    // else-if, a required city that is blank reports the empty-field message and
                    // not the placeholder one.
                    for (int i = 0; i < AppData.ownerDetails.size(); i++) {
                        if (AppData.ownerDetails.get(i).getValue().trim().equals("") && AppData.ownerDetails.get(i).isRequired()) {
                            Toast.makeText(context, R.string.required_fields_empty, Toast.LENGTH_LONG).show();
                            return;
                        } else if(AppData.ownerDetails.get(i).getVariable_name().equals("city") && AppData.ownerDetails.get(i).getValue().equals(getString(R.string.city_not_set))) {
                            Toast.makeText(context, R.string.city_not_set, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    updateOwner();
                }else{
                    Toast.makeText(context, R.string.invalid_mail_message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Handles the server's reply to updateOwner and shows one toast for the outcome.
     */
    @Override
    public void onUpdateOwnerDetailsResult(JSONObject obj) {
        // A reply without "code" reads as 1 and is treated as an unknown error, which also
        // triggers the reload below.
        int code = obj.optInt("code", 1);

        if(pDialog != null)
            pDialog.hide();

        if(code == 0){
            Toast.makeText(context, R.string.update_success, Toast.LENGTH_LONG).show();
        }else if(code == -2){
            Toast.makeText(context, R.string.authentication_failed, Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }

        // On any failure the fields are fetched again, so local edits are replaced by the stored
        // values. Once the view is gone nothing is fetched: a new view loads them itself.
        if(code != 0 && getView() != null){
            loadOwnerData(); // reload owner's info
        }
    }

    /**
     * A transport failure only hides the dialog and shows a toast; unlike a server error code, it
     * does not reload the fields, so the local edits stay on screen.
     */
    @Override
    public void onUpdateOwnerDetailsResultError() {
        if(pDialog != null)
            pDialog.hide();
        Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the payload [uuid, password, data] from the shared field list, then sends it if the
     * device is online. The data array holds one {name, value, private} object per ordinary field,
     * followed by one 住所 object whose value is an array of {variable_name, value, private} for the
     * address parts.
     */
    private void updateOwner(){
        JSONArray ownerFieldUpdate = new JSONArray();
        // The order matters: the credentials take positions 0 and 1, and the field data goes at
        // position 2.
        ownerFieldUpdate.put(session_uuid);
        ownerFieldUpdate.put(session_pswd);

        JSONArray address = new JSONArray();
        JSONArray data = new JSONArray();
        for(int i = 0; i < AppData.ownerDetails.size(); i++){
            OwnerFields fields = AppData.ownerDetails.get(i);
            // A field joins the address group only when its name is 住所 and its variable_name is
            // one of the five address parts; any other 住所 field goes to data as an ordinary {name,
            // value, private} entry.
            if(fields.getName().equals("住所") && (fields.getVariable_name().equals("zipcode") || fields.getVariable_name().equals("prefecture") || fields.getVariable_name().equals("city") || fields.getVariable_name().equals("address1") || fields.getVariable_name().equals("address2"))){
                JSONObject tmp = new JSONObject();
                try {
                    tmp.put("variable_name", fields.getVariable_name());
                    tmp.put("value", fields.getValue());
                    tmp.put("private", fields.isStatus_private());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                address.put(tmp);
            }else{
                JSONObject tmp = new JSONObject();
                try {
                    tmp.put("name", fields.getName());
                    tmp.put("value", fields.getValue());
                    tmp.put("private", fields.isStatus_private());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                data.put(tmp);
            }
        }
        // The 住所 entry is always appended last, even when no address field was found, in which
        // case its value is an empty array.
        JSONObject tmp = new JSONObject();
        try {
            tmp.put("name", "住所");
            tmp.put("value", address);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        data.put(tmp);

        ownerFieldUpdate.put(data);

        // The payload is built before the online check, so being offline costs nothing more than a
        // toast.
        if(AppData.internetOnline(getActivity())){
            pDialog.show();

            UpdateOwnerDetailsRequester updateOwnerDetailsRequester = new UpdateOwnerDetailsRequester(getActivity());
            updateOwnerDetailsRequester.setDelegate(this);
            updateOwnerDetailsRequester.response_UpdateOwner(ownerFieldUpdate);
        }else{
            Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Final link of the load chain: rebuilds every row from AppData.ownerDetails, and the
     * prefectures and cities maps are captured by the pickers' listeners for as long as the rows
     * live.
     */
    @Override
    public void getPrefectureResult(final LinkedHashMap<Integer,String> prefectures, final LinkedHashMap<String,ArrayList<String>> cities) {
        // A null context means the fragment was detached while the requests were running, so there
        // is nothing to draw into.
        if(getContext() == null)
            return;

        // Clearing old rows keeps a reload after a failed update from adding a second copy of
        // every field.
        if (lv_owner_details.getChildCount() > 0)
            lv_owner_details.removeAllViews();

        // The density is truncated to an int, so 2.75 gives 2 and the separator below is 4 px
        // tall.
        int dp = (int) getResources().getDisplayMetrics().density;

        for (int i = 0; i < AppData.ownerDetails.size(); i++) {

            if (AppData.ownerDetails.get(i) == null)
                return;

            // Each row is a list item into whose relative1 section a second layout is inflated;
            // the title, required marker, button and text box are looked up in that inner layout.
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.owner_info_details_list_item, lv_owner_details, false);

            LinearLayout layout = (LinearLayout) view.findViewById(R.id.relative1);
            RelativeLayout relative2 = (RelativeLayout) inflater.inflate(R.layout.owner_info_details_list_item2, layout, false);
            // INVISIBLE rather than GONE keeps the marker's space, so titles of optional and
            // required fields still line up.
            if(!AppData.ownerDetails.get(i).isRequired())
                relative2.findViewById(R.id.ownerField_required).setVisibility(View.INVISIBLE);
            layout.addView(relative2);

            // Making the row itself focusable and taking focus on a tap draws focus away from a
            // text box, and the text box's focus listener then hides the keyboard.
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setFocusable(true);
                    v.setFocusableInTouchMode(true);
                    v.requestFocus();
                }
            });

            // The relative2 section starts hidden and is shown only for the five names tested
            // below.
            RelativeLayout rel2 = (RelativeLayout) view.findViewById(R.id.relative2);
            rel2.setVisibility(View.GONE);

            // Show UI elements for the editable fields
            if(AppData.ownerDetails.get(i).getName().equals("表示名")
                    || AppData.ownerDetails.get(i).getName().equals("性別")
                    || AppData.ownerDetails.get(i).getName().equals("生年月日")
                    || AppData.ownerDetails.get(i).getName().equals("職業")
                    || AppData.ownerDetails.get(i).getName().equals("住所")){
                rel2.setVisibility(View.VISIBLE);
            }

            // Address parts are matched on variable_name first, because they share a name; the
            // other known names get localized titles, and any unknown name is shown as sent.
            TextView name = (TextView) relative2.findViewById(R.id.ownerField_title);

            if (AppData.ownerDetails.get(i).getVariable_name().equals("zipcode")) {
                name.setText(R.string.owner_zipcode);
            } else if (AppData.ownerDetails.get(i).getVariable_name().equals("address1")) {
                name.setText(R.string.owner_address1);
            } else if (AppData.ownerDetails.get(i).getVariable_name().equals("address2")) {
                name.setText(R.string.owner_address2);
            } else if (AppData.ownerDetails.get(i).getVariable_name().equals("city")) {
                name.setText(R.string.owner_city);
            } else if (AppData.ownerDetails.get(i).getVariable_name().equals("prefecture")) {
                name.setText(R.string.owner_prefecture);
            } else if (AppData.ownerDetails.get(i).getName().equals("表示名")) {
                name.setText(R.string.owner_display_name);
            } else if (AppData.ownerDetails.get(i).getName().equals("性別")) {
                name.setText(R.string.owner_sex);
            } else if (AppData.ownerDetails.get(i).getName().equals("生年月日")) {
                name.setText(R.string.owner_day_of_birth);
            } else if (AppData.ownerDetails.get(i).getName().equals("職業")) {
                name.setText(R.string.owner_business);
            } else if (AppData.ownerDetails.get(i).getName().equals("氏名(もしくは法人名)")) {
                name.setText(R.string.owner_name);
            } else if (AppData.ownerDetails.get(i).getName().equals("業種")) {
                name.setText(R.string.owner_industry);
            } else if (AppData.ownerDetails.get(i).getName().equals("ウェブサイトURL")) {
                name.setText(R.string.owner_web_url);
            } else if (AppData.ownerDetails.get(i).getName().equals("電話番号")) {
                name.setText(R.string.owner_telephone);
            } else if (AppData.ownerDetails.get(i).getName().equals("担当者名")) {
                name.setText(R.string.owner_person_in_charge);
            } else if (AppData.ownerDetails.get(i).getName().equals("担当者メールアドレス")) {
                name.setText(R.string.owner_person_in_charge_email);
            } else if (AppData.ownerDetails.get(i).getName().equals("技術担当者名")) {
                name.setText(R.string.owner_technical_person_in_charge);
            } else if (AppData.ownerDetails.get(i).getName().equals("技術担当者メールアドレス")) {
                name.setText(R.string.owner_technical_person_in_charge_email);
            } else if (AppData.ownerDetails.get(i).getName().equals("経理担当者名")) {
                name.setText(R.string.owner_accountant);
            } else if (AppData.ownerDetails.get(i).getName().equals("経理担当者メールアドレス")) {
                name.setText(R.string.owner_accountant_email);
            } else if (AppData.ownerDetails.get(i).getName().equals("キーワード")) {
                name.setText(R.string.owner_keyword);
            } else {
                name.setText(AppData.ownerDetails.get(i).getName());
            }

            // LIST, RADIO and DATE fields, and only the prefecture and city LOCATION fields, get a
            // picker button; every other field, zipcode and the address lines included, gets a
            // text box in the else branch.
            if (AppData.ownerDetails.get(i).getType().equals("LIST") || AppData.ownerDetails.get(i).getType().equals("RADIO") || AppData.ownerDetails.get(i).getType().equals("DATE") || (AppData.ownerDetails.get(i).getType().equals("LOCATION") && (AppData.ownerDetails.get(i).getVariable_name().equals("city") || AppData.ownerDetails.get(i).getVariable_name().equals("prefecture")))) {

                final Button button = (Button) relative2.findViewById(R.id.ownerField_button);
                button.setVisibility(View.VISIBLE);

                // How the button's first text is chosen: a field with no choice list shows its
                // value (DATE values reformatted), LOCATION shows its value, and any other field
                // treats the value as a 1-based index into its choices.
                if (AppData.ownerDetails.get(i).getObj_collections().size() == 0 && !AppData.ownerDetails.get(i).getType().equals("LOCATION")) {
                    if(AppData.ownerDetails.get(i).getType().equals("DATE")) {
                        // A stored date is read in the server's "yyyy-MM-dd HH:mm:ss zzz" form and
                        // shown as "yyyy/MM/dd", which is also the form the date picker writes.
                        SimpleDateFormat sdf_in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
                        SimpleDateFormat sdf_out = new SimpleDateFormat("yyyy/MM/dd");
                        String BDStr;
                        try{
                            Date birthday = sdf_in.parse(AppData.ownerDetails.get(i).getValue());
                            BDStr = sdf_out.format(birthday);
                        }catch (ParseException e) {
                            e.printStackTrace();
                            // An unparsable stored date is shown as "0000/00/00", while the
                            // field's value itself is left as it was.
                            BDStr = "0000/00/00";
                        }
                        button.setText(BDStr);
                    }else {
                        button.setText(AppData.ownerDetails.get(i).getValue());
                    }
                }else if(AppData.ownerDetails.get(i).getType().equals("LOCATION")){
                    button.setText(AppData.ownerDetails.get(i).getValue());
                }else {

                    // initial value if set
                    if (AppData.ownerDetails.get(i).getValue().equals("0")) {
                        // Do nothing
                    } else if(AppData.ownerDetails.get(i).getName().equals("性別")){
                        // sex labels come from the local string array, indexed by the stored value
                        button.setText(context.getResources().getStringArray(R.array.sexes)[Integer.parseInt(AppData.ownerDetails.get(i).getValue()) - 1]);
                    }else{
                        // The value is 1-based, so "3" picks choice index 2, whose column 0 is the
                        // label; a value of "0" skips this and leaves the button's layout text.
                        button.setText(AppData.ownerDetails.get(i).getObj_collections().get(Integer.parseInt(AppData.ownerDetails.get(i).getValue()) - 1)[0]);
                    }
                }

                button.setAllCaps(false);
                button.setTextSize(18);
                // The tag carries the field's position, so the shared listener below knows which
                // list entry to update.
                button.setTag(i);

                // The child count before addView is the index this row is about to take; on
                // pre-Lollipop devices the separators added earlier are counted too, so the index
                // still matches.
                if(AppData.ownerDetails.get(i).getVariable_name().equals("city")){
                    btnIdxCity = lv_owner_details.getChildCount();
                }
                // Set when the prefecture row is built, so the city picker has a key even when the
                // city row comes first and no prefecture has been picked yet.
                if(AppData.ownerDetails.get(i).getVariable_name().equals("prefecture")){
                    currentPrefectureName = AppData.ownerDetails.get(i).getValue();
                }

                // Dispatches on the field's name or variable_name; a button field that matches
                // none of the six cases does nothing when tapped.
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Each picker writes its choice straight into the shared list entry at
                        // this position and mirrors it on the button.
                        final int pos = (Integer) v.getTag();
                        OwnerFields fields = AppData.ownerDetails.get(pos);

                        // The picker opens on today's date, and its maximum date is now, so no
                        // future date can be chosen.
                        if (fields.getName().equals("生年月日")) {
                            Calendar calender = Calendar.getInstance();
                            DatePickerDialog mDialog = new DatePickerDialog(getContext(),
                                    new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(DatePicker view, int year, int month, int day) {
                                            // DatePicker months start at 0, so 2 becomes 3 and is
                                            // padded to "03", just as a day of 7 becomes "07".
                                            month += 1;
                                            String date = new StringBuilder().append(year).append("/")
                                                    .append((month < 10) ? "0" + month : month).append("/")
                                                    .append((day < 10) ? "0" + day : day).toString();

                                            AppData.ownerDetails.get(pos).setValue(date);
                                            button.setText(date);
                                        }
                                    }, calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), calender.get(Calendar.DAY_OF_MONTH));
                            mDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                            mDialog.show();
                        } else if(fields.getName().equals("性別")) {

                            // Each choice's column 1 is read as a 1-based index into the local
                            // sexes array, so "2" shows the second local label.
                            final String sexArray[] = new String[fields.getObj_collections().size()];
                            for (int a = 0; a < fields.getObj_collections().size(); a++) {
                                sexArray[a] = context.getResources().getStringArray(R.array.sexes)[Integer.parseInt(fields.getObj_collections().get(a)[1]) - 1];
                            }

                            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                            b.setItems(sexArray, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // What is saved is the picked list position plus one, so the
                                    // first entry saves "1", matching the index read when the
                                    // button text is first set.
                                    AppData.ownerDetails.get(pos).setValue(Integer.toString(which + 1));
                                    button.setText(sexArray[which]);
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = b.create();
                            alert.show();

                        } else if (fields.getName().equals("業種")) {
                            // The labels are column 0 of each choice, and the saved value is again
                            // the picked position plus one.
                            final String[] workplaceArray = new String[fields.getObj_collections().size()];
                            for (int a = 0; a < fields.getObj_collections().size(); a++)
                                workplaceArray[a] = fields.getObj_collections().get(a)[0];

                            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                            b.setItems(workplaceArray, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    AppData.ownerDetails.get(pos).setValue(Integer.toString(which + 1));
                                    button.setText(workplaceArray[which]);
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = b.create();
                            alert.show();

                        } else if (fields.getName().equals("職業")) {

                            final String professionArray[] = new String[fields.getObj_collections().size()];
                            for (int a = 0; a < fields.getObj_collections().size(); a++)
                                professionArray[a] = fields.getObj_collections().get(a)[0];

                            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                            b.setItems(professionArray, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    AppData.ownerDetails.get(pos).setValue(Integer.toString(which + 1));
                                    button.setText(professionArray[which]);
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = b.create();
                            alert.show();
                        }else if(fields.getVariable_name().equals("prefecture")){

                            // Unlike the other pickers, this one saves the prefecture's name, not
                            // an index, because that name is the key into the cities map.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            final String prefectureArray[] = new String[prefectures.size()];
                            // LinkedHashMap values come out in insertion order, so the list shows
                            // prefectures in the order the requester put them in.
                            prefectures.values().toArray(prefectureArray);
                            builder.setItems(prefectureArray, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppData.ownerDetails.get(pos).setValue(prefectureArray[which]);
                                            button.setText(prefectureArray[which]);

                                            // reset the selected city for the new prefecture
                                            currentPrefectureName = prefectureArray[which];

                                            // A city chosen under the old prefecture is cleared:
                                            // each city entry's value and the city button are set
                                            // to the placeholder text, and the save check rejects
                                            // that text until a new city is picked.
                                            for (int b = 0; b < AppData.ownerDetails.size(); b++) {
                                                if (AppData.ownerDetails.get(b).getVariable_name().equals("city")) {
                                                    // This walks a fixed path of child indices from the
                                                    // city row down to its button, so the cast chain
                                                    // breaks if the nesting of the row layouts changes.
                                                    Button city = (Button) ((RelativeLayout) ((LinearLayout) ((RelativeLayout) ((LinearLayout) ((LinearLayout) lv_owner_details.getChildAt(btnIdxCity)).getChildAt(0)).getChildAt(0)).getChildAt(0)).getChildAt(2)).getChildAt(0);
                                                    city.setText(getString(R.string.city_not_set));

                                                    AppData.ownerDetails.get(b).setValue(getString(R.string.city_not_set));

                                                    Toast.makeText(getContext(), R.string.city_not_set, Toast.LENGTH_LONG).show();
                                                }
                                            }

                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else if(fields.getVariable_name().equals("city")){

                            // The city choices are the list stored under the current prefecture
                            // name. Picking a city stores that list's text as the value. With no
                            // list (no prefecture stored, or an unknown one) a prefecture comes first.
                            if (cities.get(currentPrefectureName) == null) {
                                Toast.makeText(getContext(), R.string.prefecture_not_set, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The list is looked up again when a city is picked, and the picked
                            // item's text becomes the stored value and the button label.
                            final String cityArray[] = new String[cities.get(currentPrefectureName).size()];
                            cities.get(currentPrefectureName).toArray(cityArray);
                            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                            b.setItems(cityArray, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AppData.ownerDetails.get(pos).setValue(cities.get(currentPrefectureName).get(which));
                                    button.setText(cities.get(currentPrefectureName).get(which));
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = b.create();
                            alert.show();
                        }

                    } // end onclick method
                }); // end OnClickListener

            } else {
                // Text fields write every edit straight into the list entry; required and email
                // fields also recolour their border as the text changes.
                final EditText et = (EditText) relative2.findViewById(R.id.ownerField_edittext);
                et.setVisibility(View.VISIBLE);
                et.setBackgroundResource(R.drawable.rounded_corner_grey_border);
                // The text is set before the watcher is attached, so loading a value neither
                // writes it back nor validates it: a stored bad email is not flagged until it is
                // edited.
                et.setText(AppData.ownerDetails.get(i).getValue());
                et.setImeOptions(EditorInfo.IME_ACTION_DONE);
                et.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                et.setTag(i);
                // Losing focus hides the soft keyboard; tapping a row, which takes focus, is one
                // way this happens.
                et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus == false) {
                            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                });

                // The email and required checks read the entry through this captured index, while
                // the value is written through the tag; both hold the same position.
                final int finalI = i;
                et.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Writing on every change keeps the list current, so the save button needs
                        // no step to collect text from the views.
                        int pos2 = (Integer) et.getTag();
                        AppData.ownerDetails.get(pos2).setValue(et.getText().toString());
                        // email validation when this field is about email address
                        if (AppData.ownerDetails.get(finalI).getName().contains("メールアドレス")) {
                            // The text is trimmed and lowercased before matching, so surrounding
                            // spaces or upper-case letters never fail it. The pattern needs a
                            // local part of letters, digits and listed symbols with single dots
                            // between runs, an @, domain labels joined by dots or hyphens, and a
                            // final dot with 2 to 6 letters.
                            if (!et.getText().toString().trim().toLowerCase().matches("^[a-z0-9!#$%&'*+/=\\?\\^_`\\{\\|\\}~-]+(\\.[a-z0-9!#$%&'*+/=\\?\\^_`\\{\\|\\}~-]+)*@[a-z0-9]+([.-][a-z0-9]+)*\\.[a-z]{2,6}$")) {
                                et.setBackgroundResource(R.drawable.rounded_corner_grey_border_error);
                                invalidEmails.add(finalI);
                            } else {
                                et.setBackgroundResource(R.drawable.rounded_corner_grey_border);
                                invalidEmails.remove(finalI);
                            }
                        } else if (AppData.ownerDetails.get(finalI).isRequired()) {
                            // This border is only a hint; what actually blocks the save is the
                            // trimmed-blank check in the save button's listener.
                            if (et.getText().toString().trim().equals(""))
                                et.setBackgroundResource(R.drawable.rounded_corner_grey_border_error);
                            else
                                et.setBackgroundResource(R.drawable.rounded_corner_grey_border);
                        }
                    }
                });
            } // end check if current field is EditText or a CustomButton

            // The switch shows "public", which is the inverse of the stored private flag.
            SwitchCompat sw_public_permission = (SwitchCompat) view.findViewById(R.id.sw_public_permission);
            // Set before the listener is attached, so the initial state is not written back to the
            // list.
            sw_public_permission.setChecked(!AppData.ownerDetails.get(i).isStatus_private());
            sw_public_permission.setTag(i);
            sw_public_permission.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int pos = (Integer) buttonView.getTag();
                    // Every toggle updates the list entry at once, and updateOwner sends it as
                    // "private".
                    AppData.ownerDetails.get(pos).setStatus_private(!isChecked);
                }
            });

            lv_owner_details.addView(view);

            // Before Lollipop each row is followed by a separate 2 dp line, which is why
            // btnIdxCity has to be read from the child count instead of the field index.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                View line = new View(getContext());
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp * 2);
                line.setLayoutParams(lineParams);
                // An alpha of 204 is 80 percent opaque, drawn over a light grey.
                line.setBackgroundColor(Color.argb(204, 204, 204, 204));
                lv_owner_details.addView(line);
            }
        }

        // The dialog is hidden only after all rows exist, so the user cannot tap a partly built
        // form.
        if (pDialog != null)
            pDialog.hide();
    }

    /**
     * Ends the chain that started in loadOwnerData; the owner fields may be loaded, but no rows
     * are built without the prefecture data.
     */
    @Override
    public void getPrefectureResultError() {
        if(pDialog != null)
            pDialog.hide();
        Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
    }

}
