package ims.mobile.common;

/**
 * Immutable Color class.
 *
 */
public class Color {
	private int rgb;

	/**
	 * Creates an opaque sRGB color with the specified red, green, and blue
	 * values in the range (0 - 255).
	 *
	 * @param r
	 *            The red component.
	 * @param g
	 *            The green component.
	 * @param b
	 *            The blue component.
	 *
	 */
	public Color(int r, int g, int b) {
		// Each component is masked to 8 bits, so 256 becomes 0. Alpha is 255.
		this.rgb = (0xFF << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | ((b & 0xFF) << 0);
	}

	public Color(int rgb) {
		// Kept as given, including any alpha in bits 24-31.
		this.rgb = rgb;
	}

	/**
	 * Returns the RGB value representing the color with alpha-channel
	 * (bits 24-31 are alpha, 16-23 are red, 8-15 are green, 0-7 are blue).
	 *
	 * @return the RGB value of the color
	 *
	 */
	public int getRGB() {
		return rgb;
	}

	/**
	 * Returns the alpha component in the range 0-255.
	 *
	 * @return the alpha component.
	 *
	 */
	public int getAlpha() {
		// The mask removes the sign bits that >> copies in when alpha is 128 or more.
		return (this.getRGB() >> 24) & 0xFF;
	}

	/**
	 * Returns the red component in the range 0-255 in the default sRGB space.
	 *
	 * @return the red component.
	 *
	 */
	public int getRed() {
		return (this.getRGB() >> 16) & 0xFF;
	}

	/**
	 * Returns the green component in the range 0-255 in the default sRGB space.
	 *
	 * @return the green component.
	 *
	 */
	public int getGreen() {
		return (this.getRGB() >> 8) & 0xFF;
	}

	/**
	 * Returns the blue component in the range 0-255 in the default sRGB space.
	 *
	 * @return the blue component.
	 *
	 */
	public int getBlue() {
		return (this.getRGB() >> 0) & 0xFF;
	}

	/**
	 * Return the color representing the opposite color.
	 *
	 * @return
	 *
	 */
	public Color getOpposite() {
		// Built with the three-argument constructor, so the result is opaque. For example, (10,
		// 200, 255) becomes (245, 55, 0).
		return new Color(255 - this.getRed(), 255 - this.getGreen(),
				255 - this.getBlue());
	}

	/**
	 * Returns the colors int representation in RGB
	 *
	 * @return
	 *
	 */
	public int getColorInt() {
		// Color.rgb sets alpha to 255, so this value is opaque even when the stored value has
		// alpha 0.
		return android.graphics.Color.rgb(this.getRed(), this.getGreen(), this
				.getBlue());
	}

	/**
	 * Conviniance method for getting a color suitable for indicating the
	 * "ACTIVATION" of this color.
	 * <p>
	 * <p>
	 * The default implementation returns a slightly darker color than the
	 * provided value.
	 * <p>
	 * <p>
	 * Darkening is performed using the current color model.
	 *
	 * @return the darker color
	 *
	 */
	public int darker() {
		int alpha = android.graphics.Color.alpha(this.rgb);
		float hsv[] = new float[3];
		// A fully transparent color becomes black at alpha 50.
		if (alpha == 0) {
			hsv[0] = 0f;
			hsv[1] = 0f;
			hsv[2] = 0f;
			return android.graphics.Color.HSVToColor(50, hsv);
		} else {
			android.graphics.Color.colorToHSV(this.rgb, hsv);
			// Only brightness is scaled, by 0.8. For example, V 0.5 becomes 0.4, and hue and
			// saturation stay the same.
			hsv[2] *= 0.8f;
			return android.graphics.Color.HSVToColor(alpha, hsv);
		}
	}

	/**
	 * Convinience method for getting a color suitable for indicating the MOUSE
	 * OVERED of this color.
	 * <p>
	 * <p>
	 * The default implementation returns a slightly ligher color than the
	 * provided value.
	 * <p>
	 * <p>
	 * Brightening is performed using the current color model.
	 *
	 * @return
	 *
	 */
	public int lighter() {
		int alpha = android.graphics.Color.alpha(this.rgb);
		float hsv[] = new float[3];
		if (alpha == 0) {
			hsv[0] = 255f;
			hsv[1] = 0f;
			hsv[2] = 1f;
			return android.graphics.Color.HSVToColor(50, hsv);
		} else {
			android.graphics.Color.colorToHSV(this.rgb, hsv);
			hsv[2] = 1f - (1f - hsv[2]) * 0.8f;
			// HSVToColor without an alpha argument returns an opaque color, so the original alpha
			// is dropped here.
			return android.graphics.Color.HSVToColor(hsv);
		}
	}
}
