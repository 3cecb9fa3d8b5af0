// Stand-in for YuvImage.compressToJpeg, native on Android and missing in Robolectric: the rectangle's luminance
// (Y plane, all that scanning reads) as a grey JPEG, written by javax.imageio at its default quality.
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
				image.setRGB( x - rectangle.left, y - rectangle.top, ( data[ y * width + x ] & 0xFF ) * 0x010101 );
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
}
