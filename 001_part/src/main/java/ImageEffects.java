import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

// Klasse, die besondere Effekte auf Bilder legt

class ImageEffects
{


	// Erzeugt Bild mit Rauschen
	
	static Image createNoiseImage(Component c, int width, int height, Color basecolor, int maxbloom, int bloomoscillation)
	{
		// Pixels are filled row by row and passed to MemoryImageSource with scan width equal to
		// width.
		int pixels[] = new int[width*height];
		int base_red=basecolor.getRed();
		int base_green=basecolor.getGreen();
		int base_blue=basecolor.getBlue();
		int density = 0;
		int growing = 1;
		
		// Density does a random walk. Each step moves it by a random amount below bloomoscillation
		// and mostly stays between 0 and maxbloom.
		for (int i=0; i<width*height; i++)
		{
			int osc = (int)(bloomoscillation*Math.random());  // oscilliere Dichte
			// Only a draw of 9 passes, so the direction flips on about one pixel in ten.
			if ((int)(Math.random()*10) > 8)
			{
				if (growing != 0) growing=0;
				else growing=1;
			}
			if (growing!=0)
			{	// aufsteigende Dichter
				if (density + osc > maxbloom)
				{	// bitte nicht überbeliebten
					growing=0;
					density-=osc;
				}
				else density+=osc;
			}
			else
			{	// absteigende Dichte
				if (density - osc < 0)
				{	// bitte nicht unterbelichten
					growing=1;
					density+=osc;
				}
				else density-=osc;
			}

			// Each channel is scaled by density/maxbloom, so maxbloom must not be 0. Example: red
			// 200, density 50, maxbloom 100 gives 100. Alpha is always forced to opaque.
			pixels[i] =	(base_red*density/maxbloom<<16)+
					(base_green*density/maxbloom<<8)+
					base_blue*density/maxbloom+0xff000000;
		}

		return c.createImage(new MemoryImageSource(width, height, pixels, 0, width));
	}

	
	static int min(int a, int b)
	{	// Hilfsfunktion bestimmt das Minimum
		if (a > b) return b;
		else return a;
	}
	
	
	static int[] getPixels(Image image)
	{	// lese die Bildpunkte in einen elementaren Puffer um
		// Sizes are read without an observer, so the image must already be fully loaded.
		int width = image.getWidth(null);
		int height = image.getHeight(null);
		int[] pixels = new int[width*height];
		
		PixelGrabber pixelgrabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
		
		try
		{	// versuche auszulesen
			pixelgrabber.grabPixels();
		}
		catch (InterruptedException e)
		{	// im Falle eines Fehers
			// Callers treat null as "no pixels" and return null themselves.
			return null;
		}

		if ((pixelgrabber.getStatus() & ImageObserver.ABORT) != 0)
		{
			return null;
		}
			
		return pixels;	// liefere das Pixel-Array
	}


	static Image centerInSquare(Component c, Image image)
	{	// bette Bild in ein quadratisches um
		int[] pixels = getPixels(image);
		int width = image.getWidth(null);
		int height = image.getHeight(null);
		
		if (pixels == null) return null;

		// The side is the diagonal, so the image fits at any rotation. Example: 30x40 gives 50,
		// with offsets 10 and 5. Border pixels stay 0, which is transparent black.
		int longer = (int)Math.round(Math.sqrt(width*width + height*height));
					
		int[] pixels2 = new int[longer*longer];

		int offset_x = (longer - width)/2;
		int offset_y = (longer - height)/2;
		
		for (int y=0;y < height; y++)
		{	// Oberlade die Pixel in den erweiterten Puffer
			for (int x=0;x < width; x++)
			{
				pixels2[(y+offset_y)*longer+x+offset_x] = pixels[y*width+x];
			}
		}
		
		return c.createImage(new MemoryImageSource(longer, longer, pixels2, 0, longer));
	}
	

	
	static Image swirl(Component c, Image image, int degree)
	{	// erzeuge Karusselleffekt auf Bild
		int[] pixels = getPixels(image);
		int width = image.getWidth(null);
		int height = image.getHeight(null);
		
		if (pixels == null) return null;		

		// Example: degree 90 gives 1.5π. The same angle is added to every pixel.
		double rotation = 2*Math.PI-degree*Math.PI/180.0;
		
		double center_x=width/2.0;
		double center_y=height/2.0;
		double circle,angle,x2,y2;

		int[] pixels2 = new int[width*height];
		
		for (int y=0;y<height;y++)
		{
			for (int x=0;x<width;x++)
			{	// interpoliere Bild alá Karusselleffekt
				circle = Math.sqrt((x-center_x)*(x-center_x)+(y-center_y)*(y-center_y));

				angle = circle==0 ? 0 : Math.asin((x-center_x)/circle);

				// asin only covers half a turn. Mirroring the rows above the center gives the full
				// circle.
				if (y-center_y<0) angle=Math.PI-angle;
				
				angle += rotation;

				x2 = (center_x+circle*Math.sin(angle));
				y2 = (center_y+circle*Math.cos(angle));
				
				int x3 = (int)Math.round(x2);
				int y3 = (int)Math.round(y2);
				if (x3 >= 0 && x3 < width && y3 >= 0 && y3 < height)
				{	// unterbinde Bereichsexzessedruck
					pixels2[y3*width+x3]=pixels[y*width+x];
				}
			}
		}

		// Forward mapping leaves holes, and value 0 marks them. The scan runs in raster order, so
		// holes filled earlier feed later ones.
		for (int y=0;y<height;y++)
		{	// unbesetzer Speicher wird gerundert
			for (int x=0;x<width;x++)
			{
				if (pixels2[y*width+x]==0)
				{	// leerer Bildpunkt wird mit Durchschnittsfarbe der Nachbarn belegt

					int count=0;

					int red=0, green=0, blue=0, alpha=0;
					
					if (y>0)
					{
						count++;
						red+=(pixels2[(y-1)*width+x]>>16)&0xff;
						green+=(pixels2[(y-1)*width+x]>>8)&0xff;
						blue+=(pixels2[(y-1)*width+x])&0xff;
						// The unsigned shift reads alpha as 0 to 255, and the average is shifted
						// back where the pixel is written below.
						alpha+=(pixels2[(y-1)*width+x])>>>24;
					}
					
					if (y+1<height)
					{
						count++;
						red+=(pixels2[(y+1)*width+x]>>16)&0xff;
						green+=(pixels2[(y+1)*width+x]>>8)&0xff;
						blue+=(pixels2[(y+1)*width+x])&0xff;
						alpha+=(pixels2[(y+1)*width+x])>>>24;
					}
					
					if (x>0)
					{
						count++;
						red+=(pixels2[y*width+x-1]>>16)&0xff;
						green+=(pixels2[y*width+x-1]>>8)&0xff;
						blue+=(pixels2[y*width+x-1])&0xff;
						alpha+=(pixels2[y*width+x-1])>>>24;
					}
					
					if (x+1<width)
					{
						count++;
						red+=(pixels2[y*width+x+1]>>16)&0xff;
						green+=(pixels2[y*width+x+1]>>8)&0xff;
						blue+=(pixels2[y*width+x+1])&0xff;
						alpha+=(pixels2[y*width+x+1])>>>24;
					}
				
					pixels2[y*width+x]=(red/count<<16)+(green/count<<8)+blue/count+(alpha/count<<24);
				}
			}
		}

		return c.createImage(new MemoryImageSource(width, height, pixels2, 0, width));
	}

	
	static Image vignette(Component c, Image image, int border) throws IllegalArgumentException
	{	// Bild mit schwarzem Rand umgeben
		int[] pixels = getPixels(image);
		int width = image.getWidth(null);
		int height = image.getHeight(null);
			
		// border is the edge thickness. It is checked before the null test.
		if (border >= height/2 || border >= width/2 || border <= 0)
		{
			throw new IllegalArgumentException();
		}
		
		if (pixels == null) return null;		

		for (int x=0; x<border; x++)
		{
			// The row index is x here. Example: border 10 scales row 0 to 5/10 and row 9 to 9/10.
			int alpha = x/2+border/2;
			// lasse Ober- und Unterseite von Transparent zu Schwarz wechseln
			for (int y=0; y<width; y++)
			{
				int pixel = pixels[x*width+y];
				pixels[x*width+y] = (pixel&0xff000000) + (((pixel>>16)&0xff)*alpha/border<<16) + (((pixel>>8)&0xff)*alpha/border<<8) + (pixel&0xff)*alpha/border;
				pixel = pixels[(height-x-1)*width+y];
				pixels[(height-x-1)*width+y] = (pixel&0xff000000) + (((pixel>>16)&0xff)*alpha/border<<16) + (((pixel>>8)&0xff)*alpha/border<<8) + (pixel&0xff)*alpha/border;
			}
		}
		
		for (int x=0; x<border; x++)
		{
			// lasse rechte und Linke Seite von Transparent in schwarz wechseln
			for (int y=0; y<height; y++)
			{
				int pixel = pixels[y*width+x];
				// The outermost column is scaled by 0, so it is black. Corners get both factors.
				pixels[y*width+x] = (pixel&0xff000000) + (((pixel>>16)&0xff)*x/border<<16) + (((pixel>>8)&0xff)*x/border<<8) + (pixel&0xff)*x/border;
				pixel = pixels[y*width+width-x-1];
				pixels[y*width+width-x-1] = (pixel&0xff000000) + (((pixel>>16)&0xff)*x/border<<16) + (((pixel>>8)&0xff)*x/border<<8) + (pixel&0xff)*x/border;
			}
		}

		return c.createImage(new MemoryImageSource(width, height, pixels, 0, width));
	}

	
}
