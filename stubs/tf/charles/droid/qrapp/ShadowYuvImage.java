// Stand-in for YuvImage.compressToJpeg, native on Android and missing in Robolectric: the NV21 data inside the
// rectangle as RGB, written as a JPEG by javax.imageio at its default quality.
package tf.charles.droid.qrapp;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

@Implements( YuvImage.class )
public class ShadowYuvImage
{
	@RealObject private YuvImage m_real;

	//==================================================================================================================
	@Implementation
	protected boolean compressToJpeg( final Rect rectangle, final int quality, final OutputStream stream )
	{
		final byte[] data  = m_real.getYuvData();
		final int    width = m_real.getWidth();
		final BufferedImage image = new BufferedImage( rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB );

		for( int y = rectangle.top; y < rectangle.bottom; y++ )
		{
			for( int x = rectangle.left; x < rectangle.right; x++ )
			{
				// NV21: the whole Y plane, then a V,U pair for each 2x2 block
				final int    vu = width * m_real.getHeight() + ( y / 2 ) * width + ( x / 2 ) * 2;
				final double l  = data[ y * width + x ] & 0xFF;
				final double v  = ( data[ vu     ] & 0xFF ) - 128;
				final double u  = ( data[ vu + 1 ] & 0xFF ) - 128;
				image.setRGB( x - rectangle.left, y - rectangle.top, ( clamp( l + 1.402 * v ) << 16 ) | ( clamp( l - 0.344 * u - 0.714 * v ) << 8 ) | clamp( l + 1.772 * u ) );
			}
		}

		try
		{
			return ImageIO.write( image, "jpeg", stream );
		}
		catch( final IOException e )
		{
			return false;
		}
	}

	//==================================================================================================================
	private static int clamp( final double value )
	{
		return ( int )Math.max( 0, Math.min( 255, Math.round( value ) ) );
	}
}
