/*
 * Form screen for an incident report about one panic, opened for a result with the panic id in the
 * Intent extras. The user can submit the form to the server as a form-encoded POST or build an
 * email body from the same fields, and both buttons first require Validator.isValidated and then a
 * connection. One Retrofit call field holds the submission in flight: a new submit cancels the one
 * before it, and back press and destroy cancel it as well. A reply whose success field reads
 * "success" sets RESULT_OK and shows the server message, and the screen closes only when the user
 * taps OK. Any other reply shows a red toast and sets RESULT_CANCELED.
 */
package com.it.vipguardapp.ui.panics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import com.cjsvm.validator.Validator;
import com.it.vipguardapp.R;
import com.it.vipguardapp.base.rest.JustResponse;
import com.it.vipguardapp.base.ui.BaseActivity;
import com.it.vipguardapp.data.rest.ApiClient;
import com.it.vipguardapp.utils.SystemUtils;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class IncidentReportActivity extends BaseActivity {

    public static final String TAG = IncidentReportActivity.class.getSimpleName();

    private static final String PANIC_ID = "panic_id";
    /**
     * Built once for the class from the Gson client and shared by every instance of this screen.
     */
    private static final Api API = ApiClient.getGsonClient().create(Api.class);

    /**
     * Overload for fragments: the result goes to that fragment's onActivityResult with the given
     * request code.
     */
    public static void startForResult(
            @NonNull Fragment fragment,
            @NonNull Context context,
            @NonNull String panicId,
            int code
    ) {
        Intent intent = new Intent(context, IncidentReportActivity.class);
        intent.putExtra(PANIC_ID, panicId);
        fragment.startActivityForResult(intent, code);
    }

    /**
     * Overload for activities: the result goes to the calling activity's onActivityResult with the
     * given request code.
     */
    public static void startForResult(
            @NonNull Activity activity,
            @NonNull String panicId,
            int code
    ) {
        Intent intent = new Intent(activity, IncidentReportActivity.class);
        intent.putExtra(PANIC_ID, panicId);
        activity.startActivityForResult(intent, code);
    }

    /**
     * The submission in flight; it stays null until the first submit and is replaced by each later
     * one.
     */
    private Call<JustResponse> mSubmitReportCall;

    private EditText secureCaseNumber;
    private EditText crOperationInput;
    private EditText outcomeInput;
    private EditText panicNatureInput;
    private EditText customerClientInput;
    private EditText cusContactNoInput;
    private EditText guardNameRankInput;
    private EditText resVehicleRegNumberInput;
    private EditText dateTimeOfIncidentInput;
    private EditText dateTimeOfActivationInput;
    private EditText locIncidentAddressInput;
    private EditText locRecoveredAddressInput;
    private EditText startingTimeInput;
    private EditText recoveredTimeInput;
    private EditText standDownTimeInput;
    private EditText timeAtLocationInput;
    private EditText totalTimeInput;
    private EditText sapsStationInput;
    private EditText sapsCaseClusterInput;
    private EditText sapsOfcNameRankInput;
    private EditText sapsOfcNumberInput;
    private EditText dateTimeOfLastComInput;
    private EditText wasClientAloneInput;
    private EditText clientDetailsCorInput;
    private EditText lastSucLocationInput;
    private EditText anyInjuryInput;
    private EditText suspectsArrestedInput;
    private EditText assistingClientInput;

    private ContentLoadingProgressBar mProgressBar;

    // ------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incident_reports);
        initMembers();
        setupViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers this activity with Validator on every start, and the two button handlers later
        // ask Validator.isValidated for the result.
        Validator.injectActivity(this, null, null);
    }

    // ------------------------------------------------------------------------------------------

    private void initMembers() {

        secureCaseNumber = findViewById(R.id.secureCaseNumber);
        crOperationInput = findViewById(R.id.crOperationInput);
        outcomeInput = findViewById(R.id.outcomeInput);
        panicNatureInput = findViewById(R.id.panicNatureInput);
        customerClientInput = findViewById(R.id.customerClientInput);
        cusContactNoInput = findViewById(R.id.cusContactNoInput);
        guardNameRankInput = findViewById(R.id.guardNameRankInput);
        resVehicleRegNumberInput = findViewById(R.id.resVehicleRegNumberInput);
        dateTimeOfIncidentInput = findViewById(R.id.dateTimeOfIncidentInput);
        dateTimeOfActivationInput = findViewById(R.id.dateTimeOfActivationInput);
        locIncidentAddressInput = findViewById(R.id.locIncidentAddressInput);
        locRecoveredAddressInput = findViewById(R.id.locRecoveredAddressInput);
        startingTimeInput = findViewById(R.id.startingTimeInput);
        recoveredTimeInput = findViewById(R.id.recoveredTimeInput);
        standDownTimeInput = findViewById(R.id.standDownTimeInput);
        timeAtLocationInput = findViewById(R.id.timeAtLocationInput);
        sapsStationInput = findViewById(R.id.sapsStationInput);
        totalTimeInput = findViewById(R.id.totalTimeInput);
        sapsCaseClusterInput = findViewById(R.id.sapsCaseClusterInput);
        sapsOfcNameRankInput = findViewById(R.id.sapsOfcNameRankInput);
        sapsOfcNumberInput = findViewById(R.id.sapsOfcNumberInput);
        dateTimeOfLastComInput = findViewById(R.id.dateTimeOfLastComInput);
        wasClientAloneInput = findViewById(R.id.wasClientAloneInput);
        clientDetailsCorInput = findViewById(R.id.clientDetailsCorInput);
        lastSucLocationInput = findViewById(R.id.lastSucLocationInput);
        anyInjuryInput = findViewById(R.id.anyInjuryInput);
        suspectsArrestedInput = findViewById(R.id.suspectsArrestedInput);
        assistingClientInput = findViewById(R.id.assistingClientInput);

        mProgressBar = findViewById(R.id.progressBar);
    }

    private void setupViews() {
        // Nothing is loading when the screen opens, so the progress bar starts hidden.
        hideLoading();

        findViewById(R.id.emailReportBtn)
                .setOnClickListener(v -> {
                    // Validation is checked before connectivity, so an incomplete form while
                    // offline shows the required-fields toast, not the internet message.
                    if (Validator.isValidated()) {
                        if (isOffline()) {
                            displayInternetIssue();
                        } else {
                            sendEmail();
                        }
                    } else {
                        displayRedToast(R.string.msg_report_all_field_required);
                    }
                });

        findViewById(R.id.submitReportBtn)
                .setOnClickListener(v -> {
                    if (Validator.isValidated()) {
                        if (isOffline()) {
                            displayInternetIssue();
                        } else {
                            // The panic id is read from the launching Intent on each submit, not
                            // cached in a field.
                            sendNow(getIntent().getStringExtra(PANIC_ID));
                        }
                    } else {
                        displayRedToast(R.string.msg_report_all_field_required);
                    }
                });

        findViewById(R.id.ibtBack).setOnClickListener(view -> {
            // Hides the soft keyboard for the focused view before leaving, so it does not stay on
            // screen over the screen below.
            SystemUtils.hideKeyboard(this, getCurrentFocus());
            onBackPressed();
        });
    }

    // ------------------------------------------------------------------------------------------

    private void sendNow(String panicId) {
        // Form fields for the POST; every value is the trimmed text of one input, so a field
        // filled only with spaces is sent empty.
        Map<String, String> args = new HashMap<>();

        args.put("panic_id", panicId);
        // The guard id comes from BaseActivity, which sends it next to the panic id with every
        // report.
        args.put("guard_id", getGuardId());

        args.put("case_number", secureCaseNumber.getText().toString().trim());
        args.put("control_room_operator", crOperationInput.getText().toString().trim());
        args.put("outcome_of_incident", outcomeInput.getText().toString().trim());
        args.put("nature_of_panic", panicNatureInput.getText().toString().trim());
        args.put("client", customerClientInput.getText().toString().trim());
        args.put("client_contact_number", cusContactNoInput.getText().toString().trim());
        args.put("guard_name_rank", guardNameRankInput.getText().toString().trim());
        args.put("vehicle_reg_num", resVehicleRegNumberInput.getText().toString().trim());
        args.put("incident_date_time", dateTimeOfIncidentInput.getText().toString().trim());
        args.put("activation_date_time", dateTimeOfActivationInput.getText().toString().trim());
        args.put("incident_location", locIncidentAddressInput.getText().toString().trim());
        args.put("recovered_location", locRecoveredAddressInput.getText().toString().trim());
        args.put("starting_time", startingTimeInput.getText().toString().trim());
        args.put("recovered_time", recoveredTimeInput.getText().toString().trim());
        args.put("stand_down_time", standDownTimeInput.getText().toString().trim());
        args.put("time_at_location", timeAtLocationInput.getText().toString().trim());
        args.put("total_time", totalTimeInput.getText().toString().trim());
        args.put("saps_station", sapsStationInput.getText().toString().trim());
        args.put("saps_case_number_cluster", sapsCaseClusterInput.getText().toString().trim());
        args.put("saps_officer_name_rank", sapsOfcNameRankInput.getText().toString().trim());
        args.put("saps_officer_number", sapsOfcNumberInput.getText().toString().trim());
        args.put("client_communication_date_time", dateTimeOfLastComInput.getText().toString().trim());
        args.put("was_client_alone", wasClientAloneInput.getText().toString().trim());
        args.put("is_client_detail_correct", clientDetailsCorInput.getText().toString().trim());
        args.put("client_last_location", lastSucLocationInput.getText().toString().trim());
        // The server key client_vehicle_damage takes its value from the injury/damage input.
        args.put("client_vehicle_damage", anyInjuryInput.getText().toString().trim());
        args.put("suspect_description", suspectsArrestedInput.getText().toString().trim());
        args.put("exact_time_assist_client", assistingClientInput.getText().toString().trim());

        // Cancelling the earlier call makes its onFailure run with isCanceled true, so a double
        // tap leaves only the newest submission active.
        if (mSubmitReportCall != null) {
            mSubmitReportCall.cancel();
        }

        // A fresh Call is built for each submit, because a Retrofit Call can only be enqueued
        // once.
        mSubmitReportCall = API.submitReport(args);
        showLoading();

        mSubmitReportCall.enqueue(new Callback<JustResponse>() {
            @Override
            public void onResponse(@NonNull Call<JustResponse> call, @NonNull Response<JustResponse> response) {
                // The progress bar is hidden on every reply before the body is checked.
                hideLoading();
                // Success needs a non-null body whose success field equals "success"; an HTTP
                // error status gives a null body and falls to the else branch.
                if (response.body() != null && response.body().getSuccess().equals("success")) {
                    setResult(RESULT_OK);
                    // RESULT_OK is set at once, but finish runs only after the user taps OK in the
                    // alert, and it runs inside SystemUtils.tryCatch.
                    SystemUtils.displayAlert(IncidentReportActivity.this, response.body().getMsg(), R.string.label_ok, () -> SystemUtils.tryCatch(TAG, IncidentReportActivity.this::finish));
                } else {
                    // Shows the server's message when a body came back, or the fixed text "Api
                    // Failure" when there was no body.
                    displayRedToast(response.body() != null ? response.body().getMsg() : "Api Failure");
                    setResult(RESULT_CANCELED);
                }
            }

            @Override
            public void onFailure(@NonNull Call<JustResponse> call, @NonNull Throwable throwable) {
                // Passes on whether this call was cancelled. That covers the cancels in sendNow,
                // onBackPressed and onDestroy.
                handleRequestFailure(call.isCanceled(), false, throwable.getMessage());
            }
        });
    }

    private void sendEmail() {
        // Builds a plain-text body in five headed sections, one "Label : value" line per input in
        // the same order as the form.
        SystemUtils.sendMail(
                this,
                "",

                "-----Main Details-----\n\n" +
                "Vip Protection Case Number : " +  secureCaseNumber.getText().toString().trim() + "\n" +
                "Control Room Operator : " +  crOperationInput.getText().toString().trim() + "\n" +
                "Outcome of Incident : " +  outcomeInput.getText().toString().trim() + "\n" +
                "Nature of Panic : " + panicNatureInput.getText().toString().trim() + "\n" +
                "Customer/Client : " + customerClientInput.getText().toString() + "\n" +
                "Customer Contact Number/s : " + cusContactNoInput.getText().toString().trim() + "\n" +
                "Guard Name and Rank : " + guardNameRankInput.getText().toString().trim() + "\n" +
                "Response Vehicle Registration Number : " + resVehicleRegNumberInput.getText().toString().trim() + "\n" +
                "Date and Time of Incident : " + dateTimeOfIncidentInput.getText().toString().trim() + "\n" +
                "Date and Time of Activation : " + dateTimeOfActivationInput.getText().toString().trim() + "\n" +
                "Location of Incident Address : " + locIncidentAddressInput.getText().toString().trim() + "\n" +
                "Location Recovered Address : " + locRecoveredAddressInput.getText().toString().trim() + "\n" +

                "\n-----Control Room Response Time-----\n\n" +
                "Starting Time : " + startingTimeInput.getText().toString().trim() + "\n" +
                "Recovered Time : " + recoveredTimeInput.getText().toString().trim() + "\n" +
                "Stand Down Time : " + standDownTimeInput.getText().toString().trim() + "\n" +
                "Time at Location : " + timeAtLocationInput.getText().toString().trim() + "\n" +
                "Total Time : " + totalTimeInput.getText().toString().trim() + "\n" +

                "\n-----SAPS Details-----\n\n" +
                "SAPS Station : " + sapsStationInput.getText().toString().trim() + "\n" +
                "SAPS Case Number, Type of Case SAPS Cluster : " + sapsCaseClusterInput.getText().toString().trim() + "\n" +
                "SAPS Officer Name and Rank (Respondent) : " + sapsOfcNameRankInput.getText().toString().trim() + "\n" +
                "SAPS Officer Number : " + sapsOfcNumberInput.getText().toString().trim() + "\n" +

                "\n-----Recovery Details-----\n\n" +
                "Date and time of Last Successful Communication from Client : " + dateTimeOfLastComInput.getText().toString().trim() + "\n" +
                "Was Client Alone : " + wasClientAloneInput.getText().toString().trim() + "\n" +
                "Client details correct on system? : " + clientDetailsCorInput.getText().toString().trim() + "\n" +
                "Last successful Location from the client : " + lastSucLocationInput.getText().toString().trim() + "\n" +

                "\n-----Post Recovery Details (Successful)------\n\n" +
                "Any Injury/Damage to the Client/Vehicle : " + anyInjuryInput.getText().toString().trim() + "\n" +
                "Amount and Description of suspects arrested : " + suspectsArrestedInput.getText().toString().trim() + "\n" +
                "Exact Time of reaching and assisting Client : " + assistingClientInput.getText().toString().trim(),

                "",
                ""
        );
    }

    @Override
    protected void showLoading() {
        SystemUtils.tryCatch(TAG, mProgressBar::show);
    }

    @Override
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, mProgressBar::hide);
    }

    // ------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // The superclass back handling runs first, and then any submission still in flight is
        // cancelled.
        super.onBackPressed();

        if (mSubmitReportCall != null) {
            mSubmitReportCall.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // A screen destroyed without back, as on rotation, cancels its submission too, so the
        // reply never reaches the dead screen.
        super.onDestroy();

        if (mSubmitReportCall != null) {
            mSubmitReportCall.cancel();
        }
    }

    // ------------------------------------------------------------------------------------------

    private interface Api {

        /**
         * The fields map becomes the form-encoded POST body, while the query parameters are fixed
         * in the path and are the same on every call.
         */
        @FormUrlEncoded
        @POST("panicalerts/add_incident_report?submit=1&company_id=5")
        Call<JustResponse> submitReport(@FieldMap @NonNull Map<String, String> fields);
    }
}
