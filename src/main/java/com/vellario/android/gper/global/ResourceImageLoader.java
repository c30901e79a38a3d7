/*
 * Single shared ImageLoader whose cache is loaded from a fixed file in the download cache
 * directory when that file exists, and is otherwise empty.
 */
package com.vellario.android.gper.global;

import android.os.Environment;

import java.io.File;

public class ResourceImageLoader extends ImageLoader
{
	private static final String cachePath =  Environment.getDownloadCacheDirectory() + "/resource_image.cache";

	public static final ResourceImageLoader INSTANCE = new ResourceImageLoader();

	private ResourceImageLoader()
	{
		super( new File( cachePath ).exists() ? BitmapCache.toImageCache( cachePath ) : new BitmapCache() );

		save();
	}

	/**
	 * If the parent folder is missing it is only created, one level deep. Otherwise the path and
	 * current cache go to BitmapCache.fromImageCache.
	 */
	public void save()
	{
		File file = new File( cachePath );
		File directory = file.getParentFile();

		if( ! directory.isDirectory() )
			directory.mkdir();
		
		else
			BitmapCache.fromImageCache( cachePath, getImageCache() );
	}
}
