/*
 * Drives the scanning activity under Robolectric by playing the system's part. start launches it
 * through the package's launcher intent and replays the surface callbacks, answer feeds back a
 * permission result, and scan hands the camera one made-up preview frame. Each test calls start
 * first, which replaces the shared controller, activity and surface fields, so camera, answer and
 * scan only work after it. The tests then check what comes out: toasts, started activities,
 * whether the activity is finishing, and the camera shadow's state.
 */
package tf.charles.droid.qrapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith( RobolectricTestRunner.class )
public class ScanAppTest
{
	/**
	 * Set by start. Later steps such as pause and resume go through this controller.
	 */
	private ActivityController< ScanApp > m_controller;
	private ScanApp m_app;
	private SurfaceView m_surface;

	//==================================================================================================================
	// The system's part: the launcher intent, then the surface's callbacks
	private void start( final boolean granted )
	{
		if( granted )
		{
			// Granting before the build means the permission is already held when the activity
			// starts.
			shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.CAMERA );
		}

		m_controller = Robolectric.buildActivity( ScanApp.class, RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage( "tf.charles.droid.qrapp" ) ).setup();
		m_app = m_controller.get();
		m_surface = m_app.findViewById( R.id.surfaceView );

		// Each registered callback hears surfaceCreated and then a change at the view's laid-out
		// size, as the system would send them after layout.
		shadowOf( m_surface ).getFakeSurfaceHolder().getCallbacks().forEach( callback -> callback.surfaceCreated( m_surface.getHolder() ) );
		shadowOf( m_surface ).getFakeSurfaceHolder().emitSurfaceChanged( 0, m_surface.getWidth(), m_surface.getHeight() );
	}

	private Camera camera()
	{
		// Read afresh on each call, so after a pause and resume it returns whatever camera the
		// activity holds at that moment.
		return ReflectionHelpers.getField( m_app, "m_camera" );
	}

	// The permission request's answer, through the activity's dispatch
	private void answer( final int... results )
	{
		final Intent answer = new Intent().putExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results );
		// The permission request appears as an activity started for result. Answering that intent
		// sends the results back through the activity's result dispatch.
		shadowOf( m_app ).receiveResult( shadowOf( m_app ).getNextStartedActivityForResult().intent, 0, answer );
	}

	// A second later, a white NV21 frame with an 80 pixel QR code of the text at (left, top)
	private void scan( final String text, final int left, final int top ) throws Exception
	{
		// Idling the main looper for a second first lets any delay the activity has scheduled
		// between scans run out before the frame arrives.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );

		final Camera.Size size = camera().getParameters().getPreviewSize();
		// NV21 is a full-size Y plane followed by interleaved chroma at half that size. For
		// example, 640x480 gives 307200 + 153600 = 460800 bytes.
		final byte[] data = new byte[ size.width * size.height * 3 / 2 ];
		Arrays.fill( data, ( byte )255 );
		// The chroma starts at two thirds of the length and is set to 128, the neutral value, so
		// the frame carries no colour.
		Arrays.fill( data, data.length * 2 / 3, data.length, ( byte )128 );

		final BitMatrix code = new QRCodeWriter().encode( text, BarcodeFormat.QR_CODE, 80, 80 );
		for( int i = 0; i < 80 * 80; i++ )
		{
			// Index i walks the code row by row: row i/80, column i%80 lands at byte
			// (top+row)*width + left+column of the Y plane. With width 640, left 10 and top 5,
			// i=81 writes byte 6*640+11 = 3851.
			data[ ( top + i / 80 ) * size.width + left + i % 80 ] = ( byte )( code.get( i % 80, i / 80 ) ? 0 : 255 );
		}

		shadowOf( camera() ).invokePreviewCallback( data );
		// Clearing the stored callback mimics a one-shot callback being used up, so the next scan
		// only reaches the app if it registers again.
		ReflectionHelpers.setField( shadowOf( camera() ), "previewCallback", null ); // a one-shot callback is spent
	}

	//==================================================================================================================
	@Test
	public void launchShowsSurfaceAndScanBorder()
	{
		start( false );

		final ImageView border = m_app.findViewById( R.id.scanBorder );
		assertTrue( m_surface.isShown() && border.isShown() && ( border.getDrawable() != null ) );
		assertTrue( border.getLeft() > 0 && border.getTop() > 0 && border.getRight() < m_surface.getWidth() && border.getBottom() < m_surface.getHeight() );
	}

	//==================================================================================================================
	@Test
	public void cameraPermissionIsAskedThenDeniedOrGranted()
	{
		start( false );
		// The camera permission is asked for with request code 200.
		assertEquals( 200, shadowOf( m_app ).getLastRequestedPermission().requestCode );
		assertEquals( Manifest.permission.CAMERA, shadowOf( m_app ).getLastRequestedPermission().requestedPermissions[ 0 ] );
		answer( PackageManager.PERMISSION_DENIED );
		assertEquals( "Sorry!!!, you can't use this app without granting permission", ShadowToast.getTextOfLatestToast() );
		assertTrue( m_app.isFinishing() );
		// After a denial, no second request may be started.
		assertNull( "asked again", shadowOf( m_app ).getNextStartedActivityForResult() );

		start( false );
		answer(); // an interrupted request has no results
		assertTrue( m_app.isFinishing() );

		start( false );
		// The grant is recorded before answering, so any permission check made while handling the
		// answer agrees with the result.
		shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.CAMERA );
		answer( PackageManager.PERMISSION_GRANTED );
		assertSame( m_surface.getHolder(), shadowOf( camera() ).getPreviewDisplay() );
		assertTrue( shadowOf( camera() ).isPreviewing() );
	}

	//==================================================================================================================
	@Test
	public void surfaceChangeRestartsPreviewForEachRotation()
	{
		start( true );
		assertEquals( ImageFormat.NV21, camera().getParameters().getPreviewFormat() );
		assertEquals( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera().getParameters().getFocusMode() );

		// These are the expected camera orientations for display rotations 0 to 3: each quarter
		// turn of the display lowers the value by 90, modulo 360.
		final int[] orientations = { 90, 0, 270, 180 };
		for( int rotation = 0; rotation < 4; rotation++ )
		{
			shadowOf( ShadowDisplay.getDefaultDisplay() ).setRotation( rotation );
			// The activity only sees the new rotation through a fresh surface change, which must
			// restart the preview.
			shadowOf( m_surface ).getFakeSurfaceHolder().emitSurfaceChanged( 0, m_surface.getWidth(), m_surface.getHeight() );
			assertEquals( orientations[ rotation ], shadowOf( camera() ).getDisplayOrientation() );
			assertTrue( shadowOf( camera() ).isPreviewing() );
		}
	}

	//==================================================================================================================
	@Test
	public void scanToastsEachCodeUnderTheBorderOnceASecond() throws Exception
	{
		start( true );
		// Portrait swaps the axes; the border sits in the corner, where its rounded-up crop overruns the frame
		final Camera.Size size = camera().getParameters().getPreviewSize();
		final ImageView border = m_app.findViewById( R.id.scanBorder );
		border.setX( m_surface.getWidth() - border.getWidth() );
		border.setY( m_surface.getHeight() - border.getHeight() );
		// The axes are swapped: the frame column comes from the border's y over the surface
		// height, and the row from its x over the width, each scaled by the preview size.
		final int left = size.width * ( int )border.getY() / m_surface.getHeight(), top = size.height * ( int )border.getX() / m_surface.getWidth();
		scan( "first", left, top );
		assertEquals( "first", ShadowToast.getTextOfLatestToast() );

		ShadowToast.reset();
		// A code at the frame's origin lies outside the cornered border, so it must produce no
		// toast.
		scan( "outside the border", 0, 0 );
		assertNull( ShadowToast.getLatestToast() );
		scan( "second", left, top );
		assertEquals( "second", ShadowToast.getTextOfLatestToast() );
	}

	//==================================================================================================================
	@Test
	public void qrappLinkStartsThatPackageAndCloses() throws Exception
	{
		start( true );
		scan( "qrapp://tf.charles.droid.qrapp", 280, 200 );

		// The link names this app's own package, so the activity started is its launcher activity,
		// ScanApp.
		assertEquals( ScanApp.class.getName(), shadowOf( m_app ).getNextStartedActivity().getComponent().getClassName() );
		assertTrue( m_app.isFinishing() );
	}

	//==================================================================================================================
	@Test
	public void pauseReleasesCameraAndStopsScanning()
	{
		start( true );
		final Camera camera = camera();
		m_controller.pause();

		// The camera captured before the pause is the one checked here, since camera() could
		// return a new one afterwards.
		assertTrue( shadowOf( camera ).isReleased() );
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
		// A zero next-task time after idling means nothing is left scheduled on the main looper,
		// so no further scan is pending.
		assertEquals( Duration.ZERO, shadowOf( Looper.getMainLooper() ).getNextScheduledTaskTime() );

		m_controller.resume();
		// Resume must open a camera and preview again, and camera() reads it anew.
		assertTrue( shadowOf( camera() ).isPreviewing() );
	}
}
