/*
 * Turns HTML text into styled text, loading each image source through the app's asset helper with
 * R.drawable.image passed in.
 */
package ims.mobile.common;

import android.graphics.drawable.Drawable;
import android.text.Spanned;

import ims.mobile.capi.R;
import ims.mobile.main.ProjectActivity;

@SuppressWarnings("deprecation")
public class Html
{
	public static Spanned fromHtml(ProjectActivity context, String text)
	{
		ImageGetter imgget = new ImageGetter(context);

		return android.text.Html.fromHtml(text, imgget, null);
	}

	private static class ImageGetter implements android.text.Html.ImageGetter
	{
		
		private ProjectActivity context;
		
		public ImageGetter(ProjectActivity context)
		{
			super();
			this.context = context;			
		}

		@Override
		public Drawable getDrawable(String source)
		{
			Drawable d = Utils.getDrawableFromAssets(context, source, R.drawable.image, -1, -1);

			// android.text.Html needs the drawable's bounds set, so the image is given its own
			// intrinsic size.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

			return d;
		}
	}
}
