package com.dalderex.caderno;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: Robolectric is the Android host here. Opens the launcher's activity, as the
 * launcher does, and prints the texts its screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStart {
    @Test public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> activity = Class.forName(launch.getComponent().getClassName());
        View screen = Robolectric.buildActivity(activity.asSubclass(android.app.Activity.class), launch)
                .setup().get().getWindow().getDecorView();
        print(screen);
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) System.out.println(text.getText());
            else if (text.getHint() != null) System.out.println("[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) print(((ViewGroup) view).getChildAt(index));
        }
    }
}
