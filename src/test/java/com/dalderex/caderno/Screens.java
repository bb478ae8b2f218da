/*
 * Walks a view tree depth-first, node before children, to list every TextView's text or to find
 * and click the first TextView whose text or hint equals a given string.
 */
package com.dalderex.caderno;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Finds the views of a screen built in code by the text or hint they show. */
final class Screens {
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) texts.addAll(texts(((ViewGroup) view).getChildAt(index)));
        }
        return texts;
    }
    static TextView find(View view, String text) {
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint())))) return (TextView) view;
        // Views that are not groups skip the loop and fall through to null.
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            TextView found = find(((ViewGroup) view).getChildAt(index), text);
            if (found != null) return found;
        }
        return null;
    }
    static void click(View view, String text) {
        TextView found = find(view, text);
        // Fails the test, with the sought string as the message, when nothing matched.
        assertNotNull(text, found);
        found.performClick();
    }
}
