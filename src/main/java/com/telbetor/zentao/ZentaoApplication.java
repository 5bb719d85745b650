package com.telbetor.zentao;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.telbetor.zentao.utils.User;

public class ZentaoApplication extends Application {

    public static SharedPreferences getUserPreferences(Context context) {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /**
     * The signed-in user, or null when nobody has signed in.
     */
    public User getUser() {
        SharedPreferences preferences = getUserPreferences(this);
        return preferences.contains("account") ? new User(preferences) : null;
    }
}
