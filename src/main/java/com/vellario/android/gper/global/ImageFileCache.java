/*
 * Caches downloaded images as files in a "famy" folder under the app's external pictures
 * directory. Each file is named after the last path segment of its URL. One constructor fills an
 * ImageView whose tag holds the URL. The other only downloads a URL to disk. Both create the
 * folder and start an AsyncTask. That task uses the cached file when it exists, and otherwise
 * fetches the file over HTTP first.
 */
package com.vellario.android.gper.global;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageFileCache
{
	private String cacheDirectory;

	public ImageFileCache( Context context, ImageView imageView )
	{
		cacheDirectory = context.getExternalFilesDir( Environment.DIRECTORY_PICTURES ) + "/famy";

		AppUtil.makeDirectory( cacheDirectory );

		new ImageViewLoadTask().execute( imageView );
	}

	public ImageFileCache( Context context, String url )
	{
		cacheDirectory = context.getExternalFilesDir( Environment.DIRECTORY_PICTURES ) + "/famy";

		AppUtil.makeDirectory( cacheDirectory );

		new UrlFetchTask().execute( url );
	}

	/**
	 * Streams the response into the cache file in 1024-byte chunks and returns its path. On any
	 * exception it deletes the partly written file and returns null.
	 */
	private String downloadToFile( String url )
	{
		HttpURLConnection con = null;
		InputStream is = null;
		FileOutputStream fos = null;
		File file = null;

		try
		{
			URL imgUrl = new URL( url );
			con = (HttpURLConnection) imgUrl.openConnection();

			con.connect();

			is = con.getInputStream();

			int defaultLen = 1024;
			byte[] buffer = new byte[ defaultLen ];
			int len;

			file = new File( convertUrlToFileName( imgUrl.toString() ) );

			fos = new FileOutputStream( file );

			while( ( len = is.read( buffer ) ) > 0 )
			{
				fos.write( buffer, 0, len );
			}

			fos.close();
			con.disconnect();
			is.close();

			return file.toString();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			AppUtil.closeQuietly( fos );
			if( file != null )
				file.delete();
		}
		finally
		{
			AppUtil.closeQuietly( fos );
			AppUtil.closeQuietly( is );
			if( con != null )
				con.disconnect();
		}

		return null;
	}

	public String convertUrlToFileName( String url )
	{
		String imgName = url.substring( url.lastIndexOf( "/" ) + 1, url.length() );

		return cacheDirectory + "/" + imgName;
	}

	public boolean isFile( File file )
	{
		if( file == null )
			return false;

		return file.exists() && file.isFile();
	}

	private class ImageViewLoadTask extends AsyncTask<ImageView, Integer, String>
	{
		private ImageView imageView;

		@Override
		protected String doInBackground( ImageView... params )
		{
			imageView = params[ 0 ];

			// Runs on a background thread; the view's tag must hold the URL text, since the file
			// name and the download both come from it.
			File cacheFile = new File( convertUrlToFileName( imageView.getTag().toString() ) );

			if( isFile( cacheFile ) )
			{
				return cacheFile.toString();
			}

			return downloadToFile( imageView.getTag().toString() );
		}

		@Override
		protected void onPostExecute( String result )
		{
			// Sets the image from the path derived from the view's tag, not from result, so a
			// failed download points the view at a file that doesn't exist.
			super.onPostExecute( result );

			Uri imgUri = Uri.parse( convertUrlToFileName( imageView.getTag().toString() ) );
			imageView.setImageURI( imgUri );
		}
	}

	private class UrlFetchTask extends AsyncTask<String, Integer, String>
	{
		private String url;

		@Override
		protected String doInBackground( String... param )
		{
			url = param[ 0 ];

			File cacheFile = new File( convertUrlToFileName( url ) );

			if( isFile( cacheFile ) )
			{
				return cacheFile.toString();
			}

			return downloadToFile( url );
		}

		@Override
		protected void onPostExecute( String result )
		{
			super.onPostExecute( result );
		}
	}
}
