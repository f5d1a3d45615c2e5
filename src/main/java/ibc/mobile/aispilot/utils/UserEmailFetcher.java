package ibc.mobile.aispilot.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The e-mail address of the device's accounts.
 */
public final class UserEmailFetcher {

    /** The name of the first account that is an e-mail address, or "" when there is none. */
    public static String getEmail(Context context) {
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (account.name.contains("@")) {
                return account.name;
            }
        }
        return "";
    }
}
