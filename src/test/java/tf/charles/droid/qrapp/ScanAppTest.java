package tf.charles.droid.qrapp;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class ScanAppTest
{
	//==================================================================================================================
	@Test
	public void launchShowsSurfaceAndScanBorder()
	{
		final Context context = RuntimeEnvironment.getApplication();
		final Intent launch = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
		final ScanApp app = Robolectric.buildActivity( ScanApp.class, launch ).setup().get();

		final View surface = app.findViewById( R.id.surfaceView );
		final ImageView border = app.findViewById( R.id.scanBorder );
		assertEquals( View.VISIBLE, surface.getVisibility() );
		assertEquals( View.VISIBLE, border.getVisibility() );
		assertNotNull( border.getDrawable() );

		final Rect s = new Rect( surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom() );
		final Rect b = new Rect( border.getLeft(), border.getTop(), border.getRight(), border.getBottom() );
		assertTrue( s.contains( b ) && b.width() < s.width() && b.height() < s.height() && !b.isEmpty() );
	}
}
