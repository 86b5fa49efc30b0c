/*
 * Shows text as a long-duration toast in the given context.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    public static void showToast(Context ctx, String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
    }
}
