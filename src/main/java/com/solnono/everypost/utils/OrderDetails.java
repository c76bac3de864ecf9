/*
 * Holds one order's settings and derives from them a display state, its labels and colors, and a
 * wake-up alarm. Setters fill plain fields, except the date setters, which copy their instant into
 * five UTC Calendars created in the constructor. calculateState reads the dates, farmStatus,
 * recipeStatus, deleteDate and the sensor flags to pick an OrderState and caches it in state.
 * getOrderStateString recomputes that state before mapping it to text, but getStateColor only
 * reads the cached value. startSchedule sets one exact AlarmManager broadcast to SensorReceiver
 * carrying the order id, and cancelSchedule releases it on the same instance.
 */
package com.solnono.everypost.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.receiver.SensorReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class OrderDetails {
    /**
     * Used for string resources and the alarm service, and held for the object's lifetime.
     */
    Context context;

    /**
     * When true, startSchedule fires after suspend milliseconds instead of at the next interval
     * boundary; nothing here clears it.
     */
    public boolean isFirstTime = false;
    /**
     * Delay in milliseconds for first-time scheduling: 0 on the first such call, then one minute
     * for every later one.
     */
    private int suspend = 0;

    /**
     * Checked first by calculateState; when true the state is InvalidState whatever the dates say.
     */
    public boolean hasUnavailableSensor = false;
    private String deviceId = "";
    private String orderId = "";

    private boolean allSensorsEnabled = false;
    private String orgName = "";
    private int restaurantOwnerRank;
    private String restaurantOwnerBusinessType = "";
    private String restaurantOwnerWebUrl = "";
    private String recipeName = "";
    private String orderDescription = "";
    private String purpose = "";
    private String farmId = "";
    private String farmClassName = "";

    /**
     * Created once in the constructor and changed in place by the setters, so the getters hand out
     * the live instances and a caller editing one changes this order.
     */
    private Calendar submissionStartDate;
    private Calendar submissionEndDate;
    private Calendar dataQueryStartDate;
    private Calendar dataQueryEndDate;

    private String farmStatus = "";
    private String recipeStatus = "";
    private String eventTrigger = "";
    private int timeInterval;
    private String timeUnit = "";
    private int timeMaximumLatency;
    private String timeMaximumLatencyUnit = "";
    private int timePermissibleRange;
    private String timePermissibleRangeUnit = "";
    private Calendar updateDate;
    private String deleteDate = "";
    /**
     * setSensorIdList replaces this with the caller's own map reference.
     */
    private Map<String, String> sensorIdList = new HashMap<>();

    private boolean thirdParty;
    private String thirdPartyName = "";
    private boolean commercialUse;
    private boolean mismatched;
    private boolean orderDisabled;
    private String sharedSecret = "";

    private boolean judgeType;
    /**
     * Stays null until setJudgeStatus is called, and both judge-status getters compare against it.
     */
    private OrderJudgeStatus judgeStatus;

    private boolean pointSupplyEnabled = false;
    private String pointRate = "";
    private int minimumPostCountToPoint;
    private int bonusPoint;
    private int minimumPostCountToComplete;
    private int maximumPostCount;

    /**
     * When false and the farm is "executable", startSchedule retries in 10-second steps shortly
     * after a missed send time instead of waiting a full interval.
     */
    public boolean hasReachedSensorData = true;



    private int nowPostCount;
    private int orderScorePostRate;
    private double maximumGainPoint;

    /**
     * Both are assigned only by startSchedule once its date check passes, and they are what
     * cancelSchedule releases.
     */
    private PendingIntent pendingIntent;
    private AlarmManager alarmManager;
    /**
     * The last value from calculateState; it is null until getSetState or getOrderStateString
     * runs.
     */
    private OrderState state;

    public enum OrderState {
        NoneState,
        InvalidState,
        ApplicationStateAllow,
        ApplicationStateNotAllow,
        WaitingState,
        WaitingStateDeny,
        WaitingStateSuspend,
        CollectingStateAllow,
        CollectingStateDeny,
        CollectingStateSuspend,
        EndCollectingState,
        DeletedState
    }

    public enum OrderJudgeStatus {
        OrderJudgeStatusUnUse, OrderJudgeStatusUse
    }

    /**
     * All five dates start at the construction instant in UTC, so until they are set,
     * calculateState compares the clock against that instant.
     */
    public OrderDetails(Context ctx) {
        context = ctx;
        submissionStartDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        submissionEndDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        dataQueryStartDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        dataQueryEndDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        updateDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    public void setDeviceId(String id) {
        this.deviceId = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setOrderId(String oId) {
        this.orderId = oId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setAllOrderSensorsEnabled(boolean sensorsOn) {
        this.allSensorsEnabled = sensorsOn;
    }

    public boolean getAllOrderSensorsEnabled() {
        return allSensorsEnabled;
    }

    public void setOrgName(String on) {
        this.orgName = on;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setRestaurantOwnerRank(int rank) {
        this.restaurantOwnerRank = rank;
    }

    public int getRestaurantOwnerRank() {
        return restaurantOwnerRank;
    }

    public void setRestaurantOwnerBusinessType(String str) {
        this.restaurantOwnerBusinessType = str;
    }

    public String getRestaurantOwnerBusinessType() {
        return restaurantOwnerBusinessType;
    }

    public void setRecipeName(String rcpName) {
        this.recipeName = rcpName;
    }

    public String getRecipeName() {
        return recipeName;
    }

    public void setOrderDescription(String oDescr) {
        this.orderDescription = oDescr;
    }

    public String getOrderDescription() {
        return orderDescription;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setFarmId(String farmId) {
        this.farmId = farmId;
    }

    public String getFarmId() {
        return farmId;
    }

    public void setFarmClassName(String fmClName) {
        this.farmClassName = fmClName;
    }

    public String getFarmClassName() {
        return farmClassName;
    }

    /**
     * setTime copies the Date's instant into the existing Calendar, which keeps its UTC zone.
     */
    public void setSubmissionStartDate(Date submStartDate) {
        this.submissionStartDate.setTime(submStartDate);
    }

    public Calendar getSubmissionStartDate() {
        return submissionStartDate;
    }

    public void setSubmissionEndDate(Date submEndDate) {
        this.submissionEndDate.setTime(submEndDate);
    }

    public Calendar getSubmissionEndDate() {
        return submissionEndDate;
    }

    public void setDataQueryStartDate(Date qStartDate) {
        this.dataQueryStartDate.setTime(qStartDate);
    }

    public Calendar getDataQueryStartDate() {
        return dataQueryStartDate;
    }

    public void setDataQueryEndDate(Date qEndDate) {
        this.dataQueryEndDate.setTime(qEndDate);
    }

    public Calendar getDataQueryEndDate() {
        return dataQueryEndDate;
    }

    public void setFarmStatus(String farmStat) {
        this.farmStatus = farmStat;
    }

    public String getFarmStatus() {
        return farmStatus;
    }

    public void setRecipeStatus(String recipeStat) {
        this.recipeStatus = recipeStat;
    }

    public String getRecipeStatus() {
        return recipeStatus;
    }

    public void setTimeInterval(int timeIntv) {
        this.timeInterval = timeIntv;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public void setEventTrigger(String eventTrigg) {
        this.eventTrigger = eventTrigg;
    }

    public String getEventTrigger() {
        return eventTrigger;
    }

    public void setTimeUnit(String timeUnit) {
        this.timeUnit = timeUnit;
    }

    public String getTimeUnit() {
        return timeUnit;
    }

    public void setTimeMaximumLatency(int maxTimeLat) {
        this.timeMaximumLatency = maxTimeLat;
    }

    public int getTimeMaximumLatency() {
        return timeMaximumLatency;
    }

    public void setTimeMaximumLatencyUnit(String maxTimeLatUnit) {
        this.timeMaximumLatencyUnit = maxTimeLatUnit;
    }

    public String getTimeMaximumLatencyUnit() {
        return timeMaximumLatencyUnit;
    }

    public void setTimePermissibleRange(int permTimeRange) {
        this.timePermissibleRange = permTimeRange;
    }

    public int getTimePermissibleRange() {
        return timePermissibleRange;
    }

    public void setTimePermissibleRangeUnit(String permTimeRangeUnit) {
        this.timePermissibleRangeUnit = permTimeRangeUnit;
    }

    public String getTimePermissibleRangeUnit() {
        return timePermissibleRangeUnit;
    }

    public void setUpdateDate(Date updateD) {
        this.updateDate.setTime(updateD);
    }

    public Calendar getUpdateDate() {
        return updateDate;
    }

    public void setDeleteDate(String delDate) {
        this.deleteDate = delDate;
    }

    public String getDeleteDate() {
        return deleteDate;
    }

    public void setSensorIdList(Map<String, String> sensorIdLst) {
        this.sensorIdList = sensorIdLst;
    }

    public Map<String, String> getSensorIdList() {
        return sensorIdList;
    }

    public void setThirdParty(boolean isThirdP) {
        this.thirdParty = isThirdP;
    }

    public boolean getThirdParty() {
        return thirdParty;
    }

    public void setThirdPartyName(String thPName) {
        this.thirdPartyName = thPName;
    }

    public String getThirdPartyName() {
        return thirdPartyName;
    }

    public void setCommercialUse(boolean isCommercialUsed) {
        this.commercialUse = isCommercialUsed;
    }

    public boolean getCommercialUse() {
        return commercialUse;
    }

    public void setMismatched(boolean isMismatched) {
        this.mismatched = isMismatched;
    }

    public boolean getMismatched() {
        return mismatched;
    }

    public void setOrderDisabled(boolean orderIsDisabled) {
        this.orderDisabled = orderIsDisabled;
    }

    public boolean getOrderDisabled() {
        return orderDisabled;
    }

    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    public void setJudgeType(boolean isJudgeType) {
        this.judgeType = isJudgeType;
    }

    public boolean getJudgeType() {
        return judgeType;
    }

    /**
     * Only the exact lowercase string "use" selects OrderJudgeStatusUse; any other value,
     * including "USE" or "", selects UnUse.
     */
    public void setJudgeStatus(String statStr) {
        if (statStr.equals("use")) {
            judgeStatus = OrderJudgeStatus.OrderJudgeStatusUse;
        } else {
            judgeStatus = OrderJudgeStatus.OrderJudgeStatusUnUse;
        }
    }

    public void setPointSupplyEnabled(boolean isPSupplyEnabled) {
        this.pointSupplyEnabled = isPSupplyEnabled;
    }

    public boolean getPointSupplyEnabled() {
        return pointSupplyEnabled;
    }

    public void setPointRate(String pointRate) {
        this.pointRate = pointRate;
    }

    public String getPointRate() {
        return pointRate;
    }

    public void setMinimumPostCountToPoint(int minPostCountToPoint) {
        this.minimumPostCountToPoint = minPostCountToPoint;
    }

    public int getMinimumPostCountToPoint() {
        return minimumPostCountToPoint;
    }

    public void setBonusPoint(int bonusPnt) {
        this.bonusPoint = bonusPnt;
    }

    public int getBonusPoint() {
        return bonusPoint;
    }

    public void setMinimumPostCountToComplete(int minPostCountToCompl) {
        this.minimumPostCountToComplete = minPostCountToCompl;
    }

    public int getMinimumPostCountToComplete() {
        return minimumPostCountToComplete;
    }

    public void setNowPostCount(int nowPostCnt) {
        this.nowPostCount = nowPostCnt;
    }

    public int getNowPostCount() {
        return nowPostCount;
    }

    public void setOrderScorePostRate(int orderScorePostRte) {
        this.orderScorePostRate = orderScorePostRte;
    }

    public int getOrderScorePostRate() {
        return orderScorePostRate;
    }

    public void setMaximumGainPoint(double maxGainPoint) {
        this.maximumGainPoint = maxGainPoint;
    }

    public double getMaximumGainPoint() {
        return maximumGainPoint;
    }

    public void setRestaurantOwnerWebUrl(String restaurantOwnerWebUrl) {
        this.restaurantOwnerWebUrl = restaurantOwnerWebUrl;
    }

    public String getRestaurantOwnerWebUrl() {
        return restaurantOwnerWebUrl;
    }

    public void setMaximumPostCount(int count) {
        this.maximumPostCount = count;
    }

    public int getMaximumPostCount() {
        return maximumPostCount;
    }

    /**
     * Checks run in strict priority: unavailable sensor, cancelled recipe, non-empty deleteDate, a
     * disabled order with all sensors enabled, then the current UTC time against the data query
     * window and then the gap between submission end and query start. Anything else falls to the
     * last branch. Within each window, farmStatus and allSensorsEnabled pick the state. after and
     * before are strict, so an instant exactly on a boundary fails both window tests and drops to
     * the final branch.
     */
    private OrderState calculateState() {
        int index = 0;
        if (hasUnavailableSensor) {
            state = OrderState.InvalidState;
        } else {

            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            // This runs before the deleteDate test, so a cancelled recipe shows as ended even when
            // a delete date is set.
            if (recipeStatus.equals("cancel")) {
                state = OrderState.EndCollectingState;

            } else if (!deleteDate.equals("")) {
                state = OrderState.DeletedState;

            } else if (orderDisabled && allSensorsEnabled) {
                state = OrderState.InvalidState;

            } else if (now.after(this.dataQueryEndDate)) {
                state = OrderState.EndCollectingState;

            } else if (now.after(this.dataQueryStartDate) && now.before(this.dataQueryEndDate)) {

                // -1 marks an unrecognised farmStatus, which reaches the default case and gives
                // EndCollectingState.
                index = -1;
                if(this.farmStatus.equals("none")){
                    index = 0;

                } else if(this.farmStatus.equals("executable")){
                    index = 1;

                } else if(this.farmStatus.equals("suspend")){
                    index = 2;
                }

                switch (index) {
                    case 0:
                        // Example: farmStatus "none" inside the query window but outside the
                        // submission window gives EndCollectingState; inside both windows it gives
                        // ApplicationStateNotAllow when all sensors are enabled.
                        if (now.after(this.submissionStartDate) && now.before(this.submissionEndDate)) {
                            if(allSensorsEnabled){
                                state = OrderState.ApplicationStateNotAllow;
                            } else {
                                state = OrderState.InvalidState;
                            }
                        } else {
                            state = OrderState.EndCollectingState;
                        }
                        break;
                    case 1:
                        if (allSensorsEnabled) {
                            // An "executable" farm inside the query window with all sensors
                            // enabled is the only path to CollectingStateAllow.
                            state = OrderState.CollectingStateAllow;
                        } else {
                            state = OrderState.CollectingStateDeny;
                        }
                        break;
                    case 2:
                        if (allSensorsEnabled) {
                            state = OrderState.CollectingStateSuspend;
                        } else {
                            state = OrderState.CollectingStateDeny;
                        }
                        break;
                    default:
                        state = OrderState.EndCollectingState;
                }

            } else if (now.after(this.submissionEndDate) && now.before(this.dataQueryStartDate)) {

                // Reached when submission has closed but data query has not begun; here farmStatus
                // "none" maps straight to EndCollectingState.
                index = -1;
                if(this.farmStatus.equals("none")){
                    index = 0;

                } else if(this.farmStatus.equals("executable")){
                    index = 1;

                } else if(this.farmStatus.equals("suspend")){
                    index = 2;
                }

                switch (index) {
                    case 0:
                        state = OrderState.EndCollectingState;
                        break;
                    case 1:
                        if (allSensorsEnabled) {
                            // This is the only assignment of WaitingState.
                            state = OrderState.WaitingState;
                        } else {
                            state = OrderState.WaitingStateDeny;
                        }
                        break;
                    case 2:
                        if (allSensorsEnabled) {
                            state = OrderState.WaitingStateSuspend;
                        } else {
                            state = OrderState.WaitingStateDeny;
                        }
                        break;
                    default:
                        state = OrderState.EndCollectingState;
                }

            } else {

                // This branch covers times before submission end plus exact boundary instants.
                // Here "suspend" shares index 1 with "none", so the index numbers mean something
                // different from the two blocks above.
                index = -1;
                if(this.farmStatus.equals("none")){
                    index = 0;

                } else if(this.farmStatus.equals("suspend")){
                    index = 1;

                } else if(this.farmStatus.equals("executable")){
                    index = 2;
                }

                switch (index) {
                    // Any recognised farm status without all sensors enabled gives InvalidState in
                    // this branch.
                    case 0:
                    case 1:
                        if (allSensorsEnabled) {
                            state = OrderState.ApplicationStateNotAllow;
                        } else {
                            state = OrderState.InvalidState;
                        }
                        break;
                    case 2:
                        if (allSensorsEnabled) {
                            state = OrderState.ApplicationStateAllow;
                        } else {
                            state = OrderState.InvalidState;
                        }
                        break;
                    default:
                        state = OrderState.EndCollectingState;
                }
            }
        }
        return state;
    }

    /**
     * Recomputes and caches the state against the current clock; getState only returns the cached
     * value.
     */
    public OrderState getSetState() {
        state = calculateState();
        return state;
    }

    public OrderState getState() {
        return state;
    }

    /**
     * The dates are stored in UTC but formatted in the device's default time zone, so the text
     * follows the device setting. This variant breaks the line after the separator, while
     * getApplicationTimeFrame2 keeps it on one line.
     */
    public String getApplicationTimeFrame() {

        String timeFrame = "";
        String startDateString;
        String endDateString;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        sdf.setTimeZone(TimeZone.getDefault());

        startDateString = sdf.format(submissionStartDate.getTime());
        endDateString = sdf.format(submissionEndDate.getTime());

        timeFrame = startDateString + " 〜\n" + endDateString;

        return timeFrame;
    }

    public String getApplicationTimeFrame2() {

        String timeFrame = "";
        String startDateString;
        String endDateString;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        sdf.setTimeZone(TimeZone.getDefault());

        startDateString = sdf.format(submissionStartDate.getTime());
        endDateString = sdf.format(submissionEndDate.getTime());

        timeFrame = startDateString + " 〜 " + endDateString;

        return timeFrame;
    }


    /**
     * Uses the same one-line format as getApplicationTimeFrame2, applied to the data query window
     * instead of the submission window.
     */
    public String getDataAcquisitionPeriod() {

        String timeFrame = "";
        String startDateString;
        String endDateString;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        sdf.setTimeZone(TimeZone.getDefault());

        startDateString = sdf.format(dataQueryStartDate.getTime());
        endDateString = sdf.format(dataQueryEndDate.getTime());

        timeFrame = startDateString + " 〜 " + endDateString;
        return timeFrame;
    }

    /**
     * Returns "" only when neither enum value matches; judgeStatus must first be set through
     * setJudgeStatus.
     */
    public String getOrderJudgeStatusString() {

        String judgeStatStr = "";

        if (judgeStatus.equals(OrderJudgeStatus.OrderJudgeStatusUnUse)) {
            judgeStatStr = context.getString(R.string.judge_status_not_used);
        } else if (judgeStatus.equals(OrderJudgeStatus.OrderJudgeStatusUse)) {
            judgeStatStr = context.getString(R.string.judge_status_used);
        }

        return judgeStatStr;
    }

    public int getOrderJudgeStatusColor() {

        int judgeColor;

        if (judgeStatus.equals(OrderJudgeStatus.OrderJudgeStatusUnUse)) {
            judgeColor = Color.RED;
        } else if (judgeStatus.equals(OrderJudgeStatus.OrderJudgeStatusUse)) {
            judgeColor = Color.rgb(0,96,0);
        } else {
            judgeColor = Color.BLACK;
        }

        return judgeColor;
    }

    /**
     * Calls getSetState first, so the text matches the current time. Entries are read from index 1
     * to 11, entry 0 is never used here, and NoneState maps to "", so R.array.states must hold at
     * least 12 items.
     */
    public String getOrderStateString() {
        getSetState();

        String stateString = "";

        String[] stateArray = context.getResources().getStringArray(R.array.states);

        switch (state) {
            case NoneState:
                stateString = "";
                break;
            case InvalidState:
                stateString = stateArray[1];
                break;
            case ApplicationStateAllow:
                stateString = stateArray[2];
                break;
            case ApplicationStateNotAllow:
                stateString = stateArray[3];
                break;
            case WaitingState:
                stateString = stateArray[4];
                break;
            case WaitingStateDeny:
                stateString = stateArray[5];
                break;
            case WaitingStateSuspend:
                stateString = stateArray[6];
                break;
            case CollectingStateAllow:
                stateString = stateArray[7];
                break;
            case CollectingStateDeny:
                stateString = stateArray[8];
                break;
            case CollectingStateSuspend:
                stateString = stateArray[9];
                break;
            case EndCollectingState:
                stateString = stateArray[10];
                break;
            case DeletedState:
                stateString = stateArray[11];
                break;
        }
        return stateString;
    }

    /**
     * Reads the cached state without recomputing it, so call getSetState or getOrderStateString
     * first. It returns a color resource id from R.color, not a packed ARGB value, and 0 for
     * NoneState, so callers must resolve it through resources.
     */
    public int getStateColor() {
        int color = 0;

        switch (state) {
            case NoneState:
                break;
            case InvalidState:
                color = R.color.SUSPEND_COLOR;
                break;
            case ApplicationStateAllow:
                color = R.color.ALLOW_COLOR;
                break;
            case ApplicationStateNotAllow:
                color = R.color.NONE_COLOR_OK;
                break;
            case WaitingState:
                color = R.color.WAIT_ACTIVE_COLOR;
                break;
            case WaitingStateDeny:
                color = R.color.SUSPEND_COLOR;
                break;
            case WaitingStateSuspend:
                color = R.color.SUSPEND_COLOR;
                break;
            case CollectingStateAllow:
                color = R.color.ACTIVE_COLOR;
                break;
            case CollectingStateDeny:
                color = R.color.SUSPEND_COLOR;
                break;
            case CollectingStateSuspend:
                color = R.color.SUSPEND_COLOR;
                break;
            case EndCollectingState:
                color = R.color.DONE_COLOR;
                break;
            case DeletedState:
                color = R.color.SUSPEND_COLOR;
                break;
        }
        return color;
    }

    /**
     * Does nothing once the data query end has passed or a delete date is set. Otherwise it sets
     * exactly one exact RTC_WAKEUP broadcast to SensorReceiver with the order id, so a repeating
     * schedule needs this method to be called again.
     */
    public void startSchedule() {

        long now = System.currentTimeMillis();

        if ((now <= dataQueryEndDate.getTimeInMillis()) && deleteDate.equals("")) {

            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, SensorReceiver.class);
            intent.putExtra("Schedule_OrderID", orderId);

            // The request code is the order id's hash, and FLAG_CANCEL_CURRENT cancels any earlier
            // matching PendingIntent, so rescheduling an order replaces its pending alarm.
            pendingIntent = PendingIntent.getBroadcast(context, orderId.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (isFirstTime) {
                // setExact exists from KitKat on, where plain set may be deferred by the system;
                // older versions fall back to set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + suspend, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + suspend, pendingIntent);
                }
                // After the first immediate alarm, every later first-time call waits one minute.
                suspend = 1000 * 60;
            } else {

                // Send times form a grid: dataQueryStartDate plus whole multiples of the interval.
                long startDateMillis = this.dataQueryStartDate.getTimeInMillis();
                // Requires a positive interval. An unrecognised unit or a zero interval gives 0
                // here, which names no send time, so nothing is scheduled.
                long timeIntv = (long) getSendIntervalSeconds(timeInterval, timeUnit) * 1000;
                if (timeIntv <= 0) return;

                now = System.currentTimeMillis();

                long queryTime;

                // If now is not yet past the start, the alarm is set for dataQueryStartDate
                // itself.
                if (now > startDateMillis) {

                    // step forward to the first send time after now
                    now = now - timeIntv;

                    // Trace with interval 600000, start 0 and now 2500000: now becomes 1900000,
                    // and start steps 0, 600000 and so on up to 2400000, the last send time before
                    // now. Restoring now and adding one interval on the reached-data path gives
                    // 3000000.
                    while (now > startDateMillis) {
                        startDateMillis = startDateMillis + timeIntv;
                    }

                    now = now + timeIntv;

                    // hasReachedSensorData changes the outcome only for an "executable" farm;
                    // every other path moves to the next interval boundary.
                    if (!hasReachedSensorData) {

                        if (farmStatus.equals("executable")) {

                            // retry in 10 second steps shortly after a missed send time
                            if (now <= startDateMillis + 50000) {

                                // Example: with the last send time at 2400000 and now at 2425000,
                                // which is within 50 s, start steps 2410000, 2420000 and 2430000.
                                // From now 2450001 on, the next full interval is used instead.
                                while (now > startDateMillis) {

                                    startDateMillis = startDateMillis + 10000;
                                }
                            } else {

                                startDateMillis = startDateMillis + timeIntv;

                            }


                        } else {

                            startDateMillis = startDateMillis + timeIntv;
                        }

                    } else {

                        startDateMillis = startDateMillis + timeIntv;

                    }
                }
                queryTime = startDateMillis;
                // Written to the shared static AppData field, so with several orders the most
                // recent call wins.
                AppData.queryTimeMillis = queryTime;


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, queryTime, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, queryTime, pendingIntent);
                }
            }
        }
    }

    /**
     * Releases only what this instance's startSchedule stored; on an instance where it never ran,
     * both fields are null and this does nothing.
     */
    public void cancelSchedule() {

        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
        if (pendingIntent != null) {
            pendingIntent.cancel();
        }
    }

    /**
     * Converts the interval and unit to seconds. Unit matching is exact and case-sensitive, so "m"
     * means minutes and "M" months, and an unknown unit returns 0. Example: 15 "min" gives 900.
     */
    private int getSendIntervalSeconds(int interv, String time_unit) {

        int seconds = 0;

        switch (time_unit) {

            case "second":
            case "seconds":
            case"sec":
            case "s":
                seconds = interv;
                break;

            case "minute":
            case "minutes":
            case"min":
            case "m":
                seconds = (interv * 60);
                break;

            case "hour":
            case "hours":
            case "h":
                seconds = (interv * 60 * 60);
                break;

            case "day":
            case "days":
            case "d":
                seconds = (interv * 60 * 60 * 24);
                break;

            case "month":
            case "months":
            case "M":
                // A month is counted as 30 days, so 1 "M" gives 2592000 seconds.
                seconds = (interv * 60 * 60 * 24 * 30);
                break;
        }

        return seconds;
    }

}
