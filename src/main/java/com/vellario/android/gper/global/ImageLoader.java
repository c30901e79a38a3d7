/*
 * Loads bitmaps from URLs into ImageViews through a BitmapCache. A cached bitmap is applied at
 * once. On a miss, the view gets a placeholder DownloadedDrawable that weakly refers to a new
 * download task. A later request for the same view can then find that task and cancel it if the
 * URL differs. When a task finishes, it caches its bitmap and applies it only if the view still
 * holds that task's placeholder.
 */
package com.vellario.android.gper.global;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader
{
	private final BitmapCache imageCache;
	private Bitmap defaultBitmap;

	public ImageLoader( BitmapCache cache )
	{
		imageCache = cache;
	}

	static class DownloadedDrawable extends BitmapDrawable
	{
		/**
		 * Weak, so a placeholder drawable doesn't keep a finished or cancelled task alive.
		 */
		private final WeakReference<BitmapDownloaderTask> taskReference;

		DownloadedDrawable( Bitmap bitmap, BitmapDownloaderTask downloaderTask )
		{
			super( bitmap );
			taskReference = new WeakReference<BitmapDownloaderTask>( downloaderTask );
		}

		public BitmapDownloaderTask getBitmapDownloaderTask()
		{
			return taskReference.get();
		}
	}

	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap>
	{
		private final WeakReference<ImageView> imageViewRef;
		private String url;

		public BitmapDownloaderTask( ImageView imageView )
		{
			imageViewRef = new WeakReference<ImageView>( imageView );
		}

		@Override
		protected Bitmap doInBackground( String... params )
		{
			Bitmap bitmap = null;

			url = params[ 0 ];

			bitmap = downloadBitmap( url );

			return bitmap;
		}

		@Override
		protected void onPostExecute( Bitmap bitmap )
		{
			if( bitmap == null )
				return;

			// The bitmap is cached before the view check, so a download whose view has moved on
			// still fills the cache.
			imageCache.putBitmap( url, bitmap );

			if( imageViewRef != null )
			{
				ImageView imageView = imageViewRef.get();
				BitmapDownloaderTask bitmapDownloaderTask = getDownloaderTask( imageView );

				// Applies the bitmap to the image only if this task is still the one in the view's
				// drawable. Otherwise it checks the background, which is where setImageBackground
				// put its placeholder.
				if( this == bitmapDownloaderTask )
				{
					imageView.setImageBitmap( bitmap );
				}
				else if( imageView != null && imageView.getBackground() instanceof DownloadedDrawable
						&& ( (DownloadedDrawable) imageView.getBackground() ).getBitmapDownloaderTask() == this )
				{
					imageView.setBackgroundDrawable( new BitmapDrawable( bitmap ) );
				}
			}
		}
	}

	/**
	 * Looks only at the foreground drawable, so a placeholder set as background is never found
	 * here.
	 */
	static BitmapDownloaderTask getDownloaderTask( ImageView imageView )
	{
		if( imageView != null )
		{
			Drawable drawable = imageView.getDrawable();
			if( drawable instanceof DownloadedDrawable )
			{
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	/**
	 * Returns false when a task for the same URL is already running, so no duplicate starts. A
	 * task for another URL, or with no URL yet, is cancelled and true is returned. True is also
	 * returned when the view has no task.
	 */
	static boolean cancelPotentialDownload( String url, ImageView imageView )
	{
		BitmapDownloaderTask bitmapDownloaderTask = getDownloaderTask( imageView );

		if( bitmapDownloaderTask != null )
		{
			String bitmapUrl = bitmapDownloaderTask.url;

			if( ( bitmapUrl == null ) || ( !bitmapUrl.equals( url ) ) )
			{
				bitmapDownloaderTask.cancel( true );
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null on any exception or when the stream can't be decoded. The stream and connection
	 * are closed in every case.
	 */
	Bitmap downloadBitmap( String url )
	{
		HttpURLConnection con = null;
		InputStream is = null;
		try
		{
			con = (HttpURLConnection) new URL( url ).openConnection();

			con.connect();

			is = con.getInputStream();

			BufferedInputStream bis = new BufferedInputStream( is );

			Bitmap image = BitmapFactory.decodeStream( bis );

			return image;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			if( is != null )
			{
				try
				{
					is.close();
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}
			}
			if( con != null )
			{
				con.disconnect();
			}
		}

		return null;
	}

	public BitmapCache getImageCache()
	{
		return imageCache;
	}

	public void setDefaultBitmap( Bitmap bitmap )
	{
		defaultBitmap = bitmap;
	}

	/**
	 * The placeholder is defaultBitmap, which stays null until setDefaultBitmap is called.
	 */
	public void setImageBitmap( String url, ImageView imageView )
	{
		Bitmap bitmap = imageCache.getBitmap( url );

		if( bitmap == null )
		{
			if( cancelPotentialDownload( url, imageView ) )
			{
				final BitmapDownloaderTask task = new BitmapDownloaderTask( imageView );
				DownloadedDrawable downloadedDrawable = new DownloadedDrawable( defaultBitmap, task );
				imageView.setImageDrawable( downloadedDrawable );
				task.execute( url );
			}
		}
		else
		{
			imageView.setImageDrawable( new BitmapDrawable( bitmap ).getCurrent() );
		}
	}

	public void setImageBackground( String url, ImageView imageView )
	{
		Bitmap bitmap = imageCache.getBitmap( url );

		if( bitmap == null )
		{
			if( cancelPotentialDownload( url, imageView ) )
			{
				final BitmapDownloaderTask task = new BitmapDownloaderTask( imageView );
				DownloadedDrawable downloadedDrawable = new DownloadedDrawable( defaultBitmap, task );
				imageView.setBackgroundDrawable( downloadedDrawable );
				task.execute( url );
			}
		}
		else
		{
			imageView.setBackgroundDrawable( new BitmapDrawable( bitmap ).getCurrent() );
		}
	}
}
