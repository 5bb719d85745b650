/*
 * Keeps the running application in a static field so code handed no Context can reach it, and
 * reads the signed-in user from the private "user" preferences. The field is set only in onCreate,
 * so getInstance returns null until the application has been created.
 */
package com.telbetor.zentao;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.telbetor.zentao.utils.User;

public class ZentaoApplication extends Application {
    private static ZentaoApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The running application, for work that is handed no Context, such as ZentaoAPI.postData.
     */
    public static ZentaoApplication getInstance() {
        return instance;
    }

    public static SharedPreferences getUserPreferences(Context context) {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /**
     * The signed-in user, or null when nobody has signed in.
     */
    public User getUser() {
        SharedPreferences preferences = getUserPreferences(this);
        // Whether anyone is signed in depends only on the "account" key being present. Its value
        // is not checked here.
        return preferences.contains("account") ? new User(preferences) : null;
    }
}
