package com.it.vipguardapp.utils;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.it.vipguardapp.support.Debug;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public final class StringUtils {
    private static final String TAG = StringUtils.class.getSimpleName();

    /**
     * Default locale region country
     */
    public static final String DEFAULT_REGION = Locale.getDefault().getCountry();

    private StringUtils() {
    }

    public static boolean isEmpty(@Nullable String string) {
        return string == null || string.isEmpty();
    }

    public static boolean isBlank(@Nullable String string) {
        return (string == null || string.trim().isEmpty());
    }

    public static String capitalize(@Nullable String string) {
        return capitalize(string, true);
    }

    /**
     * <p>
     * Capitalizes all the delimiter separated words in a String.
     * Only the first letter of each word is changed, unless lowerCase is set,
     * in which case the rest of each word is converted to lowercase as well.
     * Without delimiters, whitespace as defined by
     * {@link Character#isWhitespace(char)} is used.
     * </p>
     *
     * @param string The string to capitalize. Can be null.
     * @param lowerCase Convert rest of word to lowercase at the same time
     * @param delims the delimiters to use, null implies whitespace
     * @return Capitalized String. If the string is null and lowerCase is false, null will be returned
     */
    public static String capitalize(String string, boolean lowerCase, char... delims) {
        // With lowerCase set, a null string becomes "" and is returned as "".
        if (lowerCase)
            string = nonNull(string).toLowerCase();

        // Null or no delims mean whitespace.
        if (delims != null && delims.length == 0)
            delims = null;
        if (isEmpty(string))
            return string;

        char[] buffer = string.toCharArray();
        boolean capitalizeNext = true;
        for (int i = 0; i < buffer.length; i++) {
            char ch = buffer[i];
            if (isDelimiter(ch, delims))
                capitalizeNext = true;
            else if (capitalizeNext) {
                // Title case rather than upper case matters for digraphs: 'ǆ' becomes 'ǅ'.
                buffer[i] = Character.toTitleCase(ch);
                capitalizeNext = false;
            }
        }

        return new String(buffer);
    }

    /**
     * Is the character a delimiter?
     *
     * @param ch the character to check
     * @param delims the delimiters
     * @return true if it is a delimiter
     */
    private static boolean isDelimiter(char ch, char[] delims) {
        if (delims == null) {
            return Character.isWhitespace(ch);
        }
        for (char delim : delims) {
            if (ch == delim)
                return true;
        }

        return false;
    }

    /**
     * @param result value to check.
     * @return true if it's "1" or false otherwise
     */
    public static boolean isOne(@Nullable String result) {
        return result != null && result.trim().equalsIgnoreCase("1");
    }

    public static boolean isTrue(@Nullable String result) {
        return result != null && result.trim().equalsIgnoreCase("true");
    }

    @NonNull
    public static String extractPhoneNumber(@NonNull String phone) {
        try {
            // Only numbers starting with "+" or "0" are parsed. The national number drops the
            // country code and, being a long, any leading zero. On parse failure, inputs of four
            // characters or fewer give "", and longer ones are returned as they are.
            if (phone.startsWith("+") || phone.startsWith("0"))
                phone = String.valueOf(PhoneNumberUtil.getInstance().parse(phone, DEFAULT_REGION).getNationalNumber()).trim();
        } catch (NumberParseException e) {
            Debug.LogE(TAG, e);

            // Not a valid phone number
            if (phone.length() < 5)
                return "";
        }

        return nonNull(phone);
    }

    @NonNull
    public static String buildUrl(@NonNull String baseUrl, @NonNull HashMap<String, String> params) {
        Uri.Builder uri = Uri.parse(baseUrl).buildUpon();

        Iterator<String> keys = params.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys and values are percent-encoded. HashMap gives no fixed order, so parameter
            // order may vary between calls.
            uri.appendQueryParameter(key, params.get(key));
        }

        return uri.build().toString();
    }

    public static boolean isNotBlank(@Nullable String string) {
        return !isBlank(string);
    }

    public static int getIntValue(@Nullable String string, int defaultValue){
        try{
            // Null, non-numeric or out-of-int-range input such as "2147483648" is logged and gives
            // defaultValue.
            return Integer.parseInt(string);
        }catch(Exception e){
            Debug.LogE(TAG, e);
            return defaultValue;
        }
    }

    public static boolean trimEquals(@Nullable String string, @NonNull String compareTo) {
        // Both sides are trimmed but case still matters. A null string is always false.
        return string != null && string.trim().equals(compareTo.trim());
    }

    @NonNull
    public static CharSequence nonNull(@Nullable CharSequence string) {
        return string != null ? string : "";
    }

    @NonNull
    public static String nonNull(@Nullable String string) {
        return string != null ? string : "";
    }

    public static String nonNull(@Nullable String string, @NonNull String defString) {
        // defString replaces only null, not an empty string.
        return string != null ? string : defString;
    }
}
