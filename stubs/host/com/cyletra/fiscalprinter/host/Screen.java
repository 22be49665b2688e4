package com.cyletra.fiscalprinter.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The user's hands and eyes on a screen, for the host run and the tests (see README): taps a
 * button or a dialog item by its text, types into a field found by its hint or the label above
 * it, picks a document in the system's picker, and reads the texts shown.
 */
public final class Screen {

    private Screen() {
    }

    /** Taps the item of the dialog in front, or else the button of the activity, with that text. */
    public static void tap(Activity activity, String text) {
        ListView list = dialogList();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (text.equalsIgnoreCase(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof Button && text.equalsIgnoreCase(((Button) view).getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("No button \"" + text + "\" on " + activity.getClass().getSimpleName());
    }

    /** Fills the field whose hint, or the label just above it, starts the words; the rest is the text. */
    public static void type(Activity activity, String hintAndText) {
        View previous = null;
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof EditText) {
                EditText field = (EditText) view;
                String label = field.getHint() != null ? field.getHint().toString()
                        : previous instanceof TextView ? ((TextView) previous).getText().toString() : "";
                if (!label.isEmpty() && hintAndText.startsWith(label + " ")) {
                    field.setText(hintAndText.substring(label.length() + 1));
                    return;
                }
            }
            previous = view;
        }
        throw new IllegalArgumentException("No field for \"" + hintAndText + "\"");
    }

    /**
     * Answers the document picker that the activity started last, as the system's picker does:
     * RESULT_OK with a content URI, named after the document, that serves its bytes, or
     * RESULT_CANCELED when there are none. False when no document picker waits.
     */
    public static boolean pick(Activity activity, String name, byte[] document) {
        ShadowActivity screen = shadowOf(activity);
        ShadowActivity.IntentForResult picker = screen.getNextStartedActivityForResult();
        if (picker == null || !Intent.ACTION_OPEN_DOCUMENT.equals(picker.intent.getAction())) {
            return false;
        }
        if (document == null) {
            screen.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
            return true;
        }
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + Uri.encode(name));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(document));
        screen.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return true;
    }

    /** The texts of the labels on the screen, fields and buttons left out. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && !(view instanceof Button) && !(view instanceof EditText)) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /** The items of the list dialog in front, if one shows. */
    public static List<String> dialogItems() {
        List<String> items = new ArrayList<>();
        ListView list = dialogList();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    private static ListView dialogList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            for (View view : views(dialog.getWindow().getDecorView())) {
                if (view instanceof ListView) return (ListView) view;
            }
        }
        return null;
    }

    /** The view and all below it, in the order they are drawn. */
    private static List<View> views(View view) {
        List<View> views = new ArrayList<>();
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }
}
