package ims.mobile.common.ctrls;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import ims.mobile.capi.R;

/**
 * Custom password edit text with a visibility toggle button.
 */
public class PasswordEditText extends AppCompatEditText {

    /**
     * The toggle visibility drawable.
     */
    private Drawable toggleDrawableVisible;
    /**
     * The toggle hidden drawable.
     */
    private Drawable toggleDrawableHidden;
    /**
     * The visibility flag.
     */
    private boolean passwordVisible = false;

    /**
     * Instantiates a new custom password edit text.
     *
     * @param context the application context
     */
    public PasswordEditText(Context context) {
        super(context);
        init();
        // A password input type switches TextView to a monospace font, so the default typeface is
        // set again here. The other constructors do not do this.
        setTypeface(Typeface.DEFAULT);
    }

    /**
     * Instantiates a new custom password edit text.
     *
     * @param context the application context
     * @param attrs   the atributes set
     */
    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Instantiates a new custom password edit text.
     *
     * @param context  the application context
     * @param attrs    the atributes set
     * @param defStyle the style
     */
    public PasswordEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Initializes the visibility button toggle.
     */
    private void init() {
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        setupPasswordVisibilityToggle();
    }

    /**
     * Initializes the drawable and sets the visibility button.
     */
    private void setupPasswordVisibilityToggle() {
        // Load drawables
        toggleDrawableVisible = ContextCompat.getDrawable(getContext(), R.drawable.ic_eye);
        // Explicit bounds make getBounds().width() in the touch test equal the icon's intrinsic
        // width.
        toggleDrawableVisible.setBounds(0, 0, toggleDrawableVisible.getIntrinsicWidth(),
                toggleDrawableVisible.getIntrinsicHeight());
        toggleDrawableHidden = ContextCompat.getDrawable(getContext(), R.drawable.ic_eye_off);
        toggleDrawableHidden.setBounds(0, 0, toggleDrawableHidden.getIntrinsicWidth(),
                toggleDrawableHidden.getIntrinsicHeight());

        // Set initial drawable
        updateToggleDrawable();

        // Set touch listener for the toggle function
        setOnTouchListener((v, event) -> {
            // The icon's left edge is the width minus the right padding minus the icon width. For
            // example, width 400, padding 16 and icon 48 mean a release at x ≥ 336 toggles. The
            // visible icon's width is used in both states.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Calculate the X coordinate of the toggle button, relative to this view
                int drawableXStart = getWidth() - getPaddingRight();
                // Check if the touch event occurred within the bounds of the toggle button
                if (event.getX() >= (drawableXStart - toggleDrawableVisible.getBounds().width())) {
                    togglePasswordVisibility();
                    // Consuming the release keeps it from also being handled as a tap on the text.
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Toggles the visibility of the password.
     * If the password is hidden, it makes it visible; if visible, it makes it hidden.
     */
    private void togglePasswordVisibility() {
        if (passwordVisible) {
            // Hide password
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // setInputType resets the font to monospace for passwords, so the typeface is restored
            // after each change.
            setTypeface(Typeface.DEFAULT);
        } else {
            // Show password
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            setTypeface(Typeface.DEFAULT);
        }
        // The flag must flip before updateToggleDrawable. Visible text then shows the eye-off
        // icon, and hidden text shows the eye icon.
        passwordVisible = !passwordVisible;
        updateToggleDrawable();

        // Move the cursor to the end of the text after changing the input type
        setSelection(length());
    }

    /**
     * Updates the drawable used for the password visibility toggle based on its current state.
     */
    private void updateToggleDrawable() {
        setCompoundDrawablesWithIntrinsicBounds(null, null, passwordVisible ? toggleDrawableHidden : toggleDrawableVisible, null);
    }
}
