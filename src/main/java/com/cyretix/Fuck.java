/*
 * Shows a one-time alert dialog when an activity calls ModInfo. A boolean in shared preferences,
 * defaulting to true, gates the dialog and is set to false before the dialog is built, so later
 * calls do nothing. The message is parsed as HTML and made to follow tapped links, and Fuck1
 * handles the neutral button.
 */
package com.cyretix;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

public class Fuck {
    private static String BUTTON_TEXT = "GO PREMIUM";
    private static String MESSAGE = "";
    public static void ModInfo(Activity context) {
        if (context.getSharedPreferences("", 0).getBoolean("", true)) {
            Toast.makeText(context, MESSAGE, Toast.LENGTH_LONG);
            // Don't show again
            context.getSharedPreferences("", 0).edit().putBoolean("", false).apply();

            String message = "";
            Spanned myMessage;
            myMessage = Html.fromHtml(message);
            AlertDialog.Builder ADB = new AlertDialog.Builder(context);
            ADB.setTitle(MESSAGE);
            ADB.setMessage(myMessage);
            ADB.setCancelable(false);
            // With a null listener, tapping this button just closes the dialog.
            ADB.setPositiveButton(BUTTON_TEXT, null);
            ADB.setNeutralButton("", new Fuck1(context));

            AlertDialog alert = ADB.create();
            alert.show();

            // Looked up after show() so that the dialog's layout has been inflated and the message
            // view can be found.
            TextView msgText = (TextView) alert.findViewById(android.R.id.message);
            msgText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
