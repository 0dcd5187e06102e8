/*
 * Shows text in which pairs of ## markers give the enclosed run a fixed foreground color and pairs
 * of @@ markers enlarge it to 1.3 times size, with the markers removed from what is displayed.
 * setTextString counts the markers, lets stripMarkers record each marker's position in the
 * stripped text into markerIndices, and then spans each consecutive pair of positions. Text set in
 * layout XML goes through the same path at construction.
 */
package com.android.demovideo.demo.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {

    /**
     * Kept for the resource-id overload of setTextString.
     */
    private Context context;
    /**
     * Sized by setTextString to the marker count just before stripMarkers fills it, so each even
     * entry starts a span and the odd entry after it ends that span.
     */
    private int[] markerIndices;

    public CustomTextView(Context context) {
        this(context, null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        // Only non-blank layout text is parsed, and it is trimmed first, so leading and trailing
        // whitespace from the XML is dropped.
        if (!this.getText().toString().trim().equals("")) {
            setTextString(this.getText().toString().trim());
        }
    }

    /**
     * Counts non-overlapping matches, because the search resumes after the end of each match:
     * "###" holds one "##".
     */
    public static int countOccurrences(String line, String word) {
        int count = 0;
        int index = line.indexOf(word);
        while (index >= 0) {
            count++;
            index = line.indexOf(word, index + word.length());
        }
        return count;
    }

    /**
     * Each index is read before that marker is removed, so it is a position in the text with all
     * earlier markers already gone. For "a##bc##d" it records 1, strips to "abc##d", records 3 and
     * returns "abcd", so the span from 1 to 3 covers "bc".
     */
    private String stripMarkers(String line, String word) {
        int index = line.indexOf(word);
        int k = 0;
        while (index >= 0) {
            markerIndices[k] = index;
            // replaceFirst takes a regular expression; "##" and "@@" hold no regex metacharacters,
            // so they match literally.
            line = line.replaceFirst(word, "");
            index = line.indexOf(word);
            k++;
        }
        return line;
    }

    public void setTextString(int stringId) {
        setTextString(context.getText(stringId).toString());
    }

    public void setTextString(String string) {
        // A string containing ## is only checked for ##; the @@ branch is reached only when ## is
        // absent, so the two markups are not combined in one string.
        if (string.contains("##")) {
            int markerCount = countOccurrences(string, "##");
            // An odd count has an unpaired marker, so control falls through to show the raw string
            // with its markers.
            if (markerCount % 2 == 0) {
                markerIndices = new int[markerCount];
                SpannableString spannableString = new SpannableString(stripMarkers(string, "##"));
                for (int i = 0; i < markerIndices.length; i += 2) {
                    // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a span outside
                    // that span.
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#F55353")),
                            markerIndices[i], markerIndices[i + 1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                super.setText(spannableString);
                return;
            }
        } else if (string.contains("@@")) {
            int markerCount = countOccurrences(string, "@@");
            if (markerCount % 2 == 0) {
                markerIndices = new int[markerCount];
                SpannableString spannableString = new SpannableString(stripMarkers(string, "@@"));
                for (int i = 0; i < markerIndices.length; i += 2) {
                    spannableString.setSpan(new RelativeSizeSpan(1.3f),
                            markerIndices[i], markerIndices[i + 1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                super.setText(spannableString);
                return;
            }
        }
        // Reached for text without markers or with an odd marker count.
        super.setText(string);
    }
}
