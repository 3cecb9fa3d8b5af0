package tf.charles.droid.qrapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;

public class ScanApp extends AppCompatActivity
{
	private SurfaceView  m_surfaceView = null;
	private ImageView	 m_scanBorder  = null;
	private Camera		 m_camera	   = null;
	/**
	 * Set and cleared by the surface callbacks so onResume reopens the camera only when there is a
	 * surface to draw the preview on.
	 */
	private boolean		 m_hasSurface  = false;

	/**
	 * Request code sent by openCamera and matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_CAMERA_PERMISSION = 200;

	//==================================================================================================================
	@Override
	protected void onCreate( @Nullable final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_scan_app );

		m_surfaceView = findViewById( R.id.surfaceView );
		m_scanBorder  = findViewById( R.id.scanBorder  );

		m_surfaceView.getHolder().addCallback( new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceCreated( final SurfaceHolder holder )
			{
				m_hasSurface = true;
				openCamera();
			}

			@Override
			public void surfaceChanged( final SurfaceHolder holder, final int format, final int width, final int height )
			{
				if( m_camera != null )
				{
					// Preview is stopped before orientation and parameters change and is restarted
					// below once they are set.
					m_camera.stopPreview();

					// Each display rotation gets a fixed preview rotation; e.g. ROTATION_0
					// (portrait) rotates the preview by 90 degrees.
					switch( getWindowManager().getDefaultDisplay().getRotation() )
					{
						case Surface.ROTATION_0   : m_camera.setDisplayOrientation(  90 ); break;
						case Surface.ROTATION_90  : m_camera.setDisplayOrientation(   0 ); break;
						case Surface.ROTATION_180 : m_camera.setDisplayOrientation( 270 ); break;
						case Surface.ROTATION_270 : m_camera.setDisplayOrientation( 180 ); break;
					}

					final Camera.Parameters params = m_camera.getParameters();
					// NV21 is the format grab later reads back through getPreviewFormat to build
					// its YuvImage.
					params.setPreviewFormat( ImageFormat.NV21 );
					params.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );
					m_camera.setParameters( params );

					m_camera.startPreview();
				}
			}

			@Override
			public void surfaceDestroyed( final SurfaceHolder holder )
			{
				m_hasSurface = false;
			}
		} );
	}

	//==================================================================================================================
	@Override
	protected void onResume()
	{
		super.onResume();

		Log.i( "QrApp", "OnResume" );

		// Reopen the camera that onPause released
		if( m_hasSurface && ( m_camera == null ) )
		{
			openCamera();
		}
	}

	//==================================================================================================================
	@Override
	public void onRequestPermissionsResult( final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults )
	{
		if( requestCode == REQUEST_CAMERA_PERMISSION )
		{
			// An empty result array, as when the request is cancelled, is treated as a denial and
			// closes the activity.
			if( ( grantResults.length == 0 ) || ( grantResults[ 0 ] == PackageManager.PERMISSION_DENIED ) )
			{
				Toast.makeText( this, "Sorry!!!, you can't use this app without granting permission", Toast.LENGTH_LONG ).show();
				finish();
				return;
			}
		}

		// Reached on a grant or for any other request code; openCamera checks the permission again
		// before opening.
		openCamera();
	}

	//==================================================================================================================
	public void openCamera()
	{
		if( ActivityCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) == PackageManager.PERMISSION_GRANTED )
		{
			m_camera = Camera.open();

			try
			{
				m_camera.setPreviewDisplay( m_surfaceView.getHolder() );
				m_camera.startPreview();
			}
			catch( final Throwable t )
			{
				t.printStackTrace();
				finish();
			}

			// Try to decode a frame every second while the camera is open
			( new Handler() ).postDelayed( new Runnable()
			{
				@Override
				public void run()
				{
					grab();

					if( m_camera != null )
					{
						( new Handler() ).postDelayed( this, 1000 );
					}
				}
			}, 1000 );
		}
		else
		{
			ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION );
		}
	}

	//==================================================================================================================
	private void grab()
	{
		if( m_camera != null )
		{
			// A one-shot callback receives only the next preview frame, so each tick decodes at
			// most one frame.
			m_camera.setOneShotPreviewCallback( new Camera.PreviewCallback()
			{
				@Override
				public void onPreviewFrame( final byte[] data, final Camera camera )
				{
					// Border position and size as fractions of the view; e.g. a border at x=100 in
					// a 1000-pixel-wide view gives dX=0.1.
					double dX = m_scanBorder.getX     () / m_surfaceView.getWidth ();
					double dY = m_scanBorder.getY     () / m_surfaceView.getHeight();
					double dW = ( double )m_scanBorder.getWidth () / m_surfaceView.getWidth ();
					double dH = ( double )m_scanBorder.getHeight() / m_surfaceView.getHeight();

					// In portrait the camera image is rotated relative to the view, so swap the axes
					switch( getWindowManager().getDefaultDisplay().getRotation() )
					{
						case Surface.ROTATION_0  :
						case Surface.ROTATION_180: final double t = dX; dX = dY; dY = t; final double u = dW; dW = dH; dH = u; break;
					}

					// A zero-size border, such as one not yet laid out, skips decoding.
					if( ( dW != 0 ) && ( dH != 0 ) )
					{
						final Camera.Parameters params = camera.getParameters();

						// The raw frame is compressed to JPEG at quality 99 and decoded into a
						// Bitmap to get the ARGB pixels RGBLuminanceSource needs.
						final YuvImage yuv_image = new YuvImage( data, params.getPreviewFormat(), params.getPreviewSize().width, params.getPreviewSize().height, null );

						final ByteArrayOutputStream out = new ByteArrayOutputStream();

						if( yuv_image.compressToJpeg( new Rect( 0, 0, yuv_image.getWidth(), yuv_image.getHeight() ), 99, out ) == false )
						{
							Log.e( "QrApp", "Capture compression failed" );
						}
						else
						{
							final Bitmap bmp = BitmapFactory.decodeByteArray( out.toByteArray(), 0, out.size() );

							if( bmp == null )
							{
								Log.e( "QrApp", "Capture loading failed" );
							}
							else
							{
								// The crop size is rounded up to the next multiple of 16 and then
								// clamped to the bitmap edge; e.g. width 640 and dW 0.5 give 320,
								// then 336, clamped to 320 when x is 320.
								final int x = ( int )( bmp.getWidth () * dX );
								final int y = ( int )( bmp.getHeight() * dY );
								final int w = Math.min( ( ( ( int )( bmp.getWidth () * dW ) ) / 16 + 1 ) * 16, bmp.getWidth () - x );
								final int h = Math.min( ( ( ( int )( bmp.getHeight() * dH ) ) / 16 + 1 ) * 16, bmp.getHeight() - y );

								final int[] intArray = new int[ w * h ];
								// With stride w, the crop fills intArray row by row and exactly
								// fits w*h entries.
								bmp.getPixels( intArray, 0, w, x, y, w, h );

								final LuminanceSource source = new RGBLuminanceSource( w, h, intArray );
								final BinaryBitmap bitmap = new BinaryBitmap( new HybridBinarizer( source ) );

								final QRCodeReader reader = new QRCodeReader();

								try
								{
									// decode throws when the crop holds no QR code; the catch
									// below logs it and the next tick tries again.
									final Result result = reader.decode( bitmap );

									if( result != null )
									{
										Toast.makeText( ScanApp.this, result.getText(), Toast.LENGTH_LONG ).show();

										if( result.getText().startsWith( "qrapp://" ) == true )
										{
											final Intent intent = getPackageManager().getLaunchIntentForPackage( result.getText().substring( 8 ) );
											startActivity( intent );
											finish();
										}
									}
								}
								catch( final Throwable t )
								{
									t.printStackTrace();
								}
							}
						}
					}
				}
			} );
		}
	}

	//==================================================================================================================
	@Override
	protected void onPause()
	{
		super.onPause();
		// Releasing here frees the camera while the activity is paused; onResume opens it again if
		// the surface still exists.
		if( m_camera != null )
		{
			m_camera.release();
			m_camera = null;
		}
	}

	//==================================================================================================================
	@Override
	protected void onStop()
	{
		super.onStop();
		// Repeats the release for the case where the camera is still held when the activity stops;
		// the null check makes a second release a no-op.
		if( m_camera != null )
		{
			m_camera.release();
			m_camera = null;
		}
	}
}
