package ims.mobile.common.ctrls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

/**
 * A custom radio button that draws only its button graphic, centered horizontally within its bounds.
 * This class extends {@link AppCompatRadioButton} and overrides the onDraw method to draw
 * the radio button graphic itself.
 * <p>
 * The vertical position is determined based on its gravity settings and the dimensions of the drawable.
 * </p>
 */
public class RadioButtonCenter extends AppCompatRadioButton {

    public RadioButtonCenter(Context context) {
        super(context);
    }

    /**
     * super.onDraw is skipped, so no label text appears; only the button graphic is drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable buttonDrawable = CompoundButtonCompat.getButtonDrawable(this);
        if (buttonDrawable != null) {
            // Masking keeps only vertical gravity. TOP or an unset value falls to the default,
            // which is top 0.
            int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            int drawableHeight = buttonDrawable.getIntrinsicHeight();
            int drawableTop;
            switch (verticalGravity) {
                case Gravity.CENTER_VERTICAL:
                    // For example, a height of 60 and a drawable 32 high give top 14.
                    drawableTop = (getHeight() - drawableHeight) / 2;
                    break;
                case Gravity.BOTTOM:
                    drawableTop = getHeight() - drawableHeight;
                    break;
                default:
                    drawableTop = 0;
            }
            int drawableWidth = buttonDrawable.getIntrinsicWidth();
            // The button is always centred horizontally, whatever the horizontal gravity. Width
            // 100 with a 48-wide drawable gives left 26.
            int drawableLeft = (getWidth() - drawableWidth) / 2;

            buttonDrawable.setBounds(drawableLeft, drawableTop, drawableLeft + drawableWidth, drawableTop + drawableHeight);
            buttonDrawable.draw(canvas);
        }
    }
}
