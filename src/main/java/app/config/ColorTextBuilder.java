/*
 * Joins text pieces into one spannable text and can colour the piece appended last.
 */
package app.config;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/** Builds a text from pieces; a colour applies to the piece appended last. */
public class ColorTextBuilder {

    private final SpannableStringBuilder text = new SpannableStringBuilder();
    private int lastStart;

    public ColorTextBuilder append(CharSequence piece) {
        lastStart = text.length();
        text.append(piece);
        return this;
    }

    public ColorTextBuilder setForegroundColor(int color) {
        // Example: append("ab") then append("cd") leaves lastStart at 2, so the span covers only
        // "cd" (2 to 4). Exclusive ends keep text appended later uncoloured.
        text.setSpan(new ForegroundColorSpan(color), lastStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public CharSequence create() {
        return text;
    }
}
