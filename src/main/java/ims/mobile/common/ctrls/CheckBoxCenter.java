package ims.mobile.common.ctrls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

/**
 * A custom {@link AppCompatCheckBox} that draws only the checkbox button, centered
 * horizontally within its bounds and placed vertically according to its gravity.
 * This class overrides the {@code onDraw} method to draw the button drawable itself.
 */
public class CheckBoxCenter extends AppCompatCheckBox {

    public CheckBoxCenter(Context context) {
        super(context);
    }

    /**
     * super.onDraw is never called, so the label text is not drawn; only the button drawable is
     * painted, at the position worked out below.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable buttonDrawable = CompoundButtonCompat.getButtonDrawable(this);
        if (buttonDrawable != null) {
            // Only the vertical gravity bits are kept, so horizontal flags cannot change the case
            // taken. TOP, or no vertical gravity at all, falls to the default, which is top 0.
            int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            int drawableHeight = buttonDrawable.getIntrinsicHeight();
            int drawableTop;
            switch (verticalGravity) {
                case Gravity.CENTER_VERTICAL:
                    drawableTop = (getHeight() - drawableHeight) / 2;
                    break;
                case Gravity.BOTTOM:
                    drawableTop = getHeight() - drawableHeight;
                    break;
                default:
                    drawableTop = 0;
            }
            int drawableWidth = buttonDrawable.getIntrinsicWidth();
            // Horizontal centring ignores gravity. For example, a width of 100 and a drawable 48
            // wide give left 26.
            int drawableLeft = (getWidth() - drawableWidth) / 2;

            buttonDrawable.setBounds(drawableLeft, drawableTop, drawableLeft + drawableWidth, drawableTop + drawableHeight);
            buttonDrawable.draw(canvas);
        }
    }
}
