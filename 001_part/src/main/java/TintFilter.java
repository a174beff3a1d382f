import java.awt.image.RGBImageFilter;

/**
 * Turns an image into shades of a single color: each opaque
 * pixel's grey level is scaled by the tint components, fully
 * transparent pixels stay transparent.
 */
class TintFilter extends RGBImageFilter
{
	// a classical tint component (unscaled, i.e. from 0 to 255)
	int red;
	int green;
	int blue;
	// Is the image an inverted one?
	boolean invert = false;

	/**
	 * Creates a filter tinting with the given color, framed as an
	 * integer.
	 */
	public TintFilter(int argb)
	{
		// split up color components
		red = (argb >> 16) & 0xff;
		// The alpha byte of the tint is ignored.
		green = (argb >> 8) & 0xff;
		blue = argb & 0xff;
		// the operation is the same for every color map entry
		canFilterIndexColorModel = true;
	}

	/**
	 * Variant that can invert the grey levels, producing
	 * negatives of images.
	 */
	public TintFilter(int argb, boolean invert)
	{
		// split up color components
		red = (argb >> 16) & 0xff;
		green = (argb >> 8) & 0xff;
		blue = argb & 0xff;
		// optimization hints
		canFilterIndexColorModel = true;
		// remember we have to invert
		this.invert = invert;
	}

	/**
	 * Computes the tinted value of a single pixel.
	 */
	public int filterRGB(int x, int y, int rgbColor)
	{
		// Are we talking about a transparent pixel?
		if(((rgbColor & 0xff000000) >> 24) == 0) return 0;
		// get the mean grey for the new pixel by averaging
		int mean = (((rgbColor & 0x00ff0000) >> 16) +
			((rgbColor & 0x0000ff00) >> 8) +
			(rgbColor & 0x000000ff)) / 3;
		// Inverting happens before scaling. Each component becomes mean*tint/256, so the output is
		// always opaque. For example, mean 200 with red 128 gives 100, and white with tint 255
		// gives 254.
		if(invert) {
			mean = 255 - mean;
		}
		// then combine with the reference tint component
		return 0xff000000 | (mean * red >> 8) << 16 |
			(mean * green >> 8) << 8 | (mean * blue >> 8);
	}
}
