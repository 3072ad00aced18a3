/*
 * Routes a launch intent to the right home screen, using its "type" and "chat_type" string extras.
 * isLaunchedFromNotification returns true only when it has started HomeActivity. It returns false
 * for location notifications and for unmatched types, so the caller falls back to its normal
 * start-up. Chat launches read the sender as JSON through Gson and fall back to empty details when
 * the JSON cannot be used.
 */
package com.it.vipguardapp.ui.launcher;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.it.vipguardapp.data.common.NotificationSenderDetails;
import com.it.vipguardapp.support.Debug;
import com.it.vipguardapp.ui.home.HomeActivity;
import com.it.vipguardapp.ui.panics.PanicChatFragment;
import com.it.vipguardapp.utils.StringUtils;

final class LaunchHelper
{
    private static final String TAG="LaunchHelper";

    /**
     * The result tells the caller whether a screen was already opened, so the caller should not
     * redirect again. For a "chat" intent it is whatever launchChat reports.
     */
    static boolean isLaunchedFromNotification(@NonNull Activity activity, @NonNull Intent intent)
    {
        //If this is for Location fetch notification then return false;
        if(intent.getBooleanExtra("is_location_notification",false)) return false;

        // The switch below would throw a NullPointerException on a null string, so the extra
        // passes through StringUtils.nonNull first.
        String type= StringUtils.nonNull(intent.getStringExtra("type"));
        boolean isLaunched=false;
        switch (type)
        {
            case "chat":
                isLaunched=launchChat(activity,intent);
                break;
            case "general":
                HomeActivity.startWith(activity,HomeActivity.Target.HOME);
                isLaunched=true;
                break;
        }
        return isLaunched;
    }


    /**
     * "controlroom" opens the control-room chat and never uses the sender details. "client" opens
     * the panic chat with the sender's id, mobile number, full name and avatar. Any other chat
     * type starts nothing and returns false.
     */
    private static boolean launchChat(@NonNull Activity activity, @NonNull Intent intent)
    {
        boolean isLaunched=false;
        String chatType= StringUtils.nonNull(intent.getStringExtra("chat_type"));
        NotificationSenderDetails notificationSenderDetails;
        try
        {
            String senderDetailJson=intent.getStringExtra("sender_detail");
            // Gson throws on malformed JSON; the catch below swaps in empty details, so the
            // "client" branch never dereferences null.
            notificationSenderDetails=new Gson().fromJson(senderDetailJson,NotificationSenderDetails.class);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            notificationSenderDetails=new NotificationSenderDetails();
            Debug.LogE(TAG,exception);
        }
        // An absent or empty sender detail parses to null without throwing; it gets the same
        // empty details as a failed parse.
        if(notificationSenderDetails==null)
            notificationSenderDetails=new NotificationSenderDetails();
        switch (chatType)
        {
            case "controlroom":
                HomeActivity.startWith(activity,HomeActivity.Target.CONTROL_ROOM_CHAT);
                isLaunched=true;
                break;
            case "client":
                HomeActivity.startWith(activity,HomeActivity.Target.PANIC_CHAT,PanicChatFragment.buildArgs(notificationSenderDetails.getId()
                        ,notificationSenderDetails.getMobileNumber()
                        ,notificationSenderDetails.getFullName()
                        ,notificationSenderDetails.getAvatar()));
                isLaunched=true;
                break;

        }
        return isLaunched;
    }
}
