import java.awt.image.RGBImageFilter;

// BrightnessEffect
//
//      scales each color channel of the image by a percentage
//      value (0..100): the channel is multiplied with this value
//      and finally divided by 100. The alpha channel is kept.
//
class BrightnessFilter extends RGBImageFilter
{
	int percent;

	public BrightnessFilter(int newPercent)
		throws IllegalArgumentException
	{
		if (newPercent < 0 || newPercent > 100)
			throw new IllegalArgumentException();
		percent = newPercent;
		// The filter's operation does not depend on the
		// pixel's location, so IndexColorModels can be
		// filtered directly.
		canFilterIndexColorModel = true;
	}

	public int filterRGB(int x, int y, int rgb)
	{
		// Alpha passes through unchanged. For example, at 50 percent, 0xFF80C040 becomes
		// 0xFF406020.
		return rgb & 0xff000000 | 
				(((rgb >> 16) & 0xff) * percent / 100) << 16 |
				(((rgb >> 8) & 0xff) * percent / 100) << 8 |
				(((rgb >> 0) & 0xff) * percent / 100) << 0;
	}
}
