/*
 * Gathers stateless helpers plus one piece of shared state, the static sDialogs list. Every dialog
 * built here goes through buildDialog, which adds only the buttons whose text is non-null, and
 * then show(). show() registers the dialog in sDialogs and removes it again from its dismiss
 * listener, and hideAnyDialogs walks that list to close whatever is still open. The money helpers
 * convert between cents and units by a factor of 100. The time helpers build zero-padded "HH:mm"
 * strings.
 */
package com.jalnetro.jalnetro.other;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jalnetro.jalnetro.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers: dialogs, price and time formatting, keyboard, profile checks.
 * Prices and times are formatted with Locale.US ("12.50", "09:05").
 */
public class Util {

    /** The dialogs shown through Util and not yet dismissed; hideAnyDialogs() closes them. */
    private static final List<Dialog> sDialogs = new ArrayList<>();

    /** Shows a dialog. A null button text means no such button; a null listener just closes. */
    public static void showDialog(String title, String message, Context context,
                                  DialogInterface.OnClickListener positiveListener, String positiveText,
                                  DialogInterface.OnClickListener negativeListener, String negativeText) {
        // Leaves the button rules to buildDialog and the tracking in sDialogs to show().
        show(buildDialog(title, message, context, positiveListener, positiveText, negativeListener, negativeText));
    }

    /** The same dialog; the code (always 101 in the app) is not used. */
    public static void showDialog(String title, String message, Context context,
                                  DialogInterface.OnClickListener positiveListener, String positiveText,
                                  DialogInterface.OnClickListener negativeListener, String negativeText,
                                  int code) {
        showDialog(title, message, context, positiveListener, positiveText, negativeListener, negativeText);
    }

    public static void showDialogForRemoveCard(String title, String message, Context context,
                                               DialogInterface.OnClickListener positiveListener, String positiveText,
                                               DialogInterface.OnClickListener negativeListener, String negativeText) {
        // Builds exactly the dialog showDialog builds; nothing here is specific to card removal.
        showDialog(title, message, context, positiveListener, positiveText, negativeListener, negativeText);
    }

    /** Like showDialog, but it can only be left through one of its buttons. */
    public static void showDialogWhenRestaurantClosed(String title, String message, Context context,
                                                      DialogInterface.OnClickListener positiveListener, String positiveText,
                                                      DialogInterface.OnClickListener negativeListener, String negativeText) {
        // setCancelable(false) blocks the back key and outside touches. A button press still
        // dismisses the dialog and so still reaches the dismiss listener set in show().
        show(buildDialog(title, message, context, positiveListener, positiveText, negativeListener, negativeText)
                .setCancelable(false));
    }

    public static void buildAndShowTemporaryClosingDialog(Context context, String header, String message) {
        // Passing null for the negative text leaves a single OK button whose null listener only
        // closes the dialog.
        showDialog(header, message, context, null, context.getString(R.string.dialog_btn_ok_cap), null, null);
    }

    /** Tells that the server could not be reached; retry sends the same request again. */
    public static void showNoInternetConnectionDialog(Context context, final IWaiterRequest request) {
        // The retry listener keeps a reference to request until the dialog is gone. Cancel has a
        // null listener, so it only closes the dialog.
        showDialog(context.getString(R.string.no_connection_title),
                context.getString(R.string.no_connection_message), context,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.makeRequest();
                    }
                }, context.getString(R.string.no_connection_retry),
                null, context.getString(R.string.no_connection_cancel));
    }

    public static void hideAnyDialogs() {
        // Iterates over a copy because each dismiss fires the listener from show(), which removes
        // the dialog from sDialogs while this loop is walking it.
        for (Dialog dialog : new ArrayList<>(sDialogs)) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        // Also drops entries that were no longer showing, so the list is empty after this call
        // whatever state its dialogs were in.
        sDialogs.clear();
    }

    private static AlertDialog.Builder buildDialog(String title, String message, Context context,
                                                   DialogInterface.OnClickListener positiveListener, String positiveText,
                                                   DialogInterface.OnClickListener negativeListener, String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
        // A null text skips setPositiveButton entirely, so the dialog has no such button rather
        // than a blank one.
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        return builder;
    }

    private static void show(AlertDialog.Builder builder) {
        // The dismiss listener belongs to the built dialog, not the builder, so create() has to
        // come first.
        final AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Removes exactly this instance, so dismissing one dialog leaves the others in the
                // list.
                sDialogs.remove(dialog);
            }
        });
        // Added before show() so hideAnyDialogs can reach the dialog as soon as it can be visible.
        sDialogs.add(dialog);
        dialog.show();
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of view, so the view must be attached to a window. Flag 0 hides
        // the keyboard whether it was shown explicitly or implicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboardAndFocusOnView(Context context, View view) {
        // Focus comes first because showSoftInput acts on the view that currently has input focus.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static boolean isBundleExtrasValid(Bundle extras) {
        // A Bundle with no keys counts as invalid, just like null.
        return extras != null && !extras.isEmpty();
    }

    /** ProfileUtils stores "null" for a missing value, so "null" counts as empty. */
    public static boolean isEmptyProfileString(String value) {
        return TextUtils.isEmpty(value) || "null".equals(value);
    }

    /** True while no login token is stored. */
    public static boolean isNeedLogin(Context context) {
        // Only the exact literal "null" means logged out. This test is narrower than
        // isEmptyProfileString, which also treats an empty string as missing.
        return "null".equals(ProfileUtils.getProfileIWaiterToken(context));
    }

    public static boolean isScreenGrab() {
        return DemoUtils.SCREEN_GRAB;
    }

    /** Appends the device description to the request parameters. */
    public static void addDeviceInfoToParams(Map<String, Object> params) {
        // Map.put replaces any earlier entry under these four keys. deviceModel joins manufacturer
        // and model with a single space.
        params.put("deviceType", "Android");
        params.put("osVersion", Build.VERSION.RELEASE);
        params.put("deviceModel", Build.MANUFACTURER + " " + Build.MODEL);
        params.put("appVersion", "5.3.0");
    }

    /** Example postcodes of the current restaurant's country, Denmark's by default. */
    public static String getExamplesZipCodes(IWaiterApplication application) {
        // Needs a restaurant bean with a non-null country. The code itself may be null, because
        // each check calls equals on the literal, so a null or unlisted code falls through to the
        // default.
        String code = application.getRestaurantBean().getCountry().getCode();
        if ("DE".equals(code)) {
            return "10115, 80331, 50667";
        } else if ("FR".equals(code)) {
            return "75001, 69001, 13001";
        } else if ("GB".equals(code)) {
            return "SW1A 1AA, M1 1AE, B1 1BB";
        } else if ("IE".equals(code)) {
            return "D02 X285, T12 R2NC, H91 E2K3";
        } else if ("SE".equals(code)) {
            return "111 22, 411 03, 211 19";
        }
        return "2100, 8000, 5000";
    }

    public static String getFormattedTime(int hour, int minute) {
        // %02d pads to two digits with leading zeros, so (9, 5) gives "09:05"; values of 100 or
        // more print all their digits.
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /** Milliseconds since midnight as "HH:mm"; 24:00 and later wrap to the next day's time. */
    public static String millisTimeToStr(int millis) {
        // Integer division drops the seconds. For example, 95400000 ms is 1590 minutes, that is 26
        // h 30 min, and % 24 turns the hour into 2, giving "02:30".
        int minutes = millis / 60000;
        return getFormattedTime((minutes / 60) % 24, minutes % 60);
    }

    /** The localized weekday names, Monday first. */
    public static List<String> daysOfWeek() {
        // getWeekdays() is indexed by the Calendar constants, from SUNDAY = 1 to SATURDAY = 7,
        // with index 0 empty.
        String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();
        List<String> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // Calendar.MONDAY is 2, so the index is (1 + i) % 7 + 1. i = 0 gives 2 (Monday), i = 5
            // gives 7 (Saturday), and i = 6 wraps to 1 (Sunday).
            days.add(weekdays[(Calendar.MONDAY - 1 + i) % 7 + 1]);
        }
        return days;
    }

    public static double centsToDouble(double cents) {
        // 1250 cents give 12.5.
        return cents / 100.0;
    }

    public static float doubleToCents(double units) {
        // 12.5 gives 1250.0; the product is computed in double and only then narrowed to float.
        return (float) (units * 100);
    }

    /** 1250 cents -> "12.50" */
    public static String priceInCentsToString(double cents) {
        // Divides first and leaves the rounding to two places to priceToString.
        return priceToString(cents / 100.0);
    }

    /** 1250 cents -> "12.5", 1200 cents -> "12" */
    public static String priceInCentsToStringWithoutTrailingZeroes(double cents) {
        // setScale(2, HALF_UP) rounds any third decimal away before the zeros are stripped.
        // toPlainString prints 100000 cents as "1000", where toString after stripTrailingZeros
        // would give "1E+3".
        return BigDecimal.valueOf(cents / 100.0).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /** 12.5 -> "12.50" */
    public static String priceToString(double units) {
        // Locale.US fixes the decimal point; under a locale such as Danish the same format would
        // print "12,50".
        return String.format(Locale.US, "%.2f", units);
    }
}
