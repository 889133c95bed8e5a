/*
 * Shows one picture as this view's background and sizes the view so the picture keeps its aspect
 * ratio. With no source set, initGUI installs the R.drawable.photo resource straight away. With a
 * source set, the asset is loaded on the first measure pass that offers a positive width, scaled
 * to that width. close drops both the source and the loaded picture.
 */
package ims.mobile.ctrls;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import ims.mobile.capi.R;
import ims.mobile.common.Utils;

public class ImgCtrl extends AbstractItem 
{
    private String src = null;
    private Drawable picture = null;

    public ImgCtrl(ScreenForm form) 
    {
        super(form);
    }

    public void initGUI() 
    {
        super.initGUI();
        init();
    }

    public String getSrc() 
    {
        return src;
    }

    public void setSrc(String src) 
    {
        this.src = src;
    }
 
    private void init() 
    {
        if (getSrc() == null) {
            picture = ContextCompat.getDrawable(getProjectActivity(), R.drawable.photo);
            setBackground(picture);
        }
    }
 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);

        if (picture == null && wSize > 0) {
            picture = Utils.getDrawableFromAssets(getProjectActivity(), getSrc(), R.drawable.image, wSize, -1);
            setBackground(picture);
        }

        int width = 0;
        // EXACTLY takes the offered width as given; AT_MOST caps the picture's own width at the
        // offered width; UNSPECIFIED uses the picture's own width.
        if (wMode != MeasureSpec.EXACTLY) {
            int w = (picture == null) ? 0 : picture.getIntrinsicWidth();
            width = (wMode == MeasureSpec.AT_MOST) ? Math.min(w, wSize) : w;
        } else {
            width = wSize;
        }
        // Height follows the picture's ratio: a 200x100 picture measured at width 400 gives
        // 100*400/200 = 200; no picture gives height 0.
        int height = (picture != null) ? (picture.getIntrinsicHeight() * width / picture.getIntrinsicWidth()) : 0;
        setMeasuredDimension(width, height);
    }

    @Override
    public void close() 
    {
        src = null;
        picture = null;
    }
}
