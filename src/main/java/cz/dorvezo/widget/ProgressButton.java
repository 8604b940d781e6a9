/*
 * A button layout combining a text label with a progress spinner whose visibility the caller
 * toggles. When the theme delivers a color rule, both the text and the spinner take that color.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.theme.OnThemeListener;
import cz.dorvezo.theme.rule.ColorRule;
import cz.dorvezo.theme.rule.Rule;

public class ProgressButton extends RelativeLayout implements OnThemeListener {

    private final ProgressBar mSubmitProgress;
    private final NoThemeAppCompatTextView mSubmit;

    public ProgressButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.progress_button, this);

        mSubmitProgress = findViewById(R.id.button_progress);
        mSubmit = findViewById(R.id.submit);
    }

    public void setProgressStatus(boolean progress) {
        mSubmitProgress.setVisibility(progress ? VISIBLE : GONE);
    }

    public void setSubmitText(String text) {
        mSubmit.setText(text);
    }

    private void setProgressColor(@ColorInt int color) {
        // SRC_ATOP tints the spinner's drawn pixels with the color while keeping its shape.
        mSubmitProgress.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public boolean onTheme(@NonNull Rule rule) {
        // Any ColorRule is reported as handled, even when it carries no color and nothing changes;
        // every other rule type is declined.
        if (rule instanceof ColorRule) {
            Integer color = ((ColorRule) rule).get();
            if (color != null) {
                mSubmit.setTextColor(color);
                setProgressColor(color);
            }
            return true;
        }
        return false;
    }

}
