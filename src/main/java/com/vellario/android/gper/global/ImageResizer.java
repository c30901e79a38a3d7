/*
 * Turns one image path or http URL into up to three JPEG copies in the app's private files
 * directory. The original is capped at 1280 pixels on its longer side, and the 600-pixel middle
 * and 200-pixel thumbnail are squares cut from its centre. setImageResource is the entry point: it
 * resets the bitmap and file fields, chooses the sizes from the type, then runs ImageResize to
 * decode, scale, crop and rotate by the EXIF tag, and ImageFileSave to write each built bitmap and
 * record its File. Results are left in the public fields, so one instance handles one image at a
 * time.
 */
package com.vellario.android.gper.global;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageResizer {

	/**
	 * Source path or URL, user number and type, all set by setImageResource.
	 */
	public String mImagePath;
    public int mUsn;
    public String mType;

	/**
	 * Files written by ImageFileSave; each stays null when its bitmap was not built or its write
	 * failed.
	 */
	public File mAttachThumb = null;
	public File mAttachMiddle = null;
	public File mAttachOrigin = null;
	public File mAttachMarker = null;

	/**
	 * Bitmaps built by ImageResize and possibly replaced by rotated copies in setImageRotate.
	 */
	public Bitmap mBitmapThumb = null;
	public Bitmap mBitmapMiddle = null;
	public Bitmap mBitmapOrigin = null;

	/**
	 * Which sizes ImageResize builds, chosen in setImageResource.
	 */
	public boolean mIsThumb = false;
	public boolean mIsMiddle = false;
	public boolean mIsOrigin = false;
    
	/**
	 * Target sizes in pixels; they are plain public fields and are read at the time ImageResize
	 * runs.
	 */
	public int IMAGE_SIZE_THUMB 	= 200;
    public int IMAGE_SIZE_MIDDLE = 600;
    public int IMAGE_SIZE_ORIGIN = 1280;

    public Context mMainCon;

	public ImageResizer( Context Context )
	{
		mMainCon = Context;
	}

    /**
     * Returns the clockwise rotation in degrees: 90, 180 or 270 for the three rotate tags, and 0
     * for everything else, including mirrored orientations, a missing tag and a file ExifInterface
     * cannot read.
     */
    public static synchronized int GetExifOrientation(String filepath) 
    {
        int degree = 0;
        ExifInterface exif = null;
        
        try 
        {
            exif = new ExifInterface(filepath);
        } 
        catch (IOException ex) 
        {
        	ex.printStackTrace();
        }
        
        if (exif != null) 
        {
            int orientation = exif.getAttributeInt("Orientation", -1);
            if (orientation != -1) 
            {
                // We only recognize a subset of orientation tag values
                switch(orientation) 
                {
                    case ExifInterface.ORIENTATION_ROTATE_90: degree = 90;	break;
                    case ExifInterface.ORIENTATION_ROTATE_180: degree = 180; break;
                    case ExifInterface.ORIENTATION_ROTATE_270: degree = 270; break;
                }
            }
        }
        
        return degree;
    }

    /**
     * Copies the URL's body to the file named by convertUrlToFileName and returns its path, or
     * null when any step throws. A file with the same last URL segment is overwritten, and a
     * partly written file is deleted if reading fails mid-stream.
     */
    private String downloadImage(String imgUrl)
    {
        String localImageUrl = null;

        try
        {
            URL localURL = new URL(imgUrl);
            URLConnection conn = localURL.openConnection();
            HttpURLConnection httpConn = (HttpURLConnection)conn;

            httpConn.connect();
            InputStream is = httpConn.getInputStream();

            try
            {
                byte[] buffer = new byte[1024];
                int readBytes = 0;

                File file = new File( convertUrlToFileName(localURL.toString()) );
                file.getParentFile().mkdirs();
                FileOutputStream outputStream = new FileOutputStream(file);

                try
                {
                    while ((readBytes = is.read(buffer)) > 0)
                        outputStream.write(buffer, 0, readBytes);
                }
                catch (IOException e)
                {
                    file.delete();
                    throw e;
                }
                finally
                {
                    outputStream.close();
                }

                // Set only after the whole body has been copied and the file closed, so a failure
                // anywhere leaves the result null.
                localImageUrl = file.toString();
            }
            finally
            {
                httpConn.disconnect();
                is.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return localImageUrl;
    }

    @SuppressLint("SimpleDateFormat")
    public void ImageFileSave()
    {
        // One Date serves all three files, so files from a single call share the same timestamp
        // and epoch suffix and differ by their "middle_" or "origin_" prefix; the thumbnail has
        // none.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();

        if(mBitmapThumb != null)
        {
            File saveFile = new File(mMainCon.getFilesDir(), dateformat.format(date) + "_" + date.getTime() + ".jpg");

            try
            {
                OutputStream os = new FileOutputStream(saveFile);
                // Every size is compressed at JPEG quality 50.
                mBitmapThumb.compress(Bitmap.CompressFormat.JPEG, 50, os);
                os.flush();
                os.close();
                // The File is recorded only after the stream is closed, so a failed write leaves
                // the field null.
                mAttachThumb = saveFile;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if(mBitmapMiddle != null)
        {
            File saveFile = new File(mMainCon.getFilesDir(), "middle_" + dateformat.format(date) + "_" + date.getTime() + ".jpg");

            try
            {
                OutputStream os = new FileOutputStream(saveFile);
                mBitmapMiddle.compress(Bitmap.CompressFormat.JPEG, 50, os);
                os.flush();
                os.close();
                mAttachMiddle = saveFile;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if(mBitmapOrigin != null)
        {
            File saveFile = new File(mMainCon.getFilesDir(), "origin_" + dateformat.format(date) + "_" + date.getTime() + ".jpg");

            try
            {
                OutputStream os = new FileOutputStream(saveFile);
                mBitmapOrigin.compress(Bitmap.CompressFormat.JPEG, 50, os);
                os.flush();
                os.close();
                mAttachOrigin = saveFile;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes in two passes, bounds first and then pixels at a power-of-two sample size, then
     * scales, crops the centre square and finally rotates every built bitmap by the EXIF angle.
     */
    public void ImageResize()
    {
    	String imagePath = null;
    	
    	// Anything starting with "http", https included, is downloaded first. mImagePath must be
    	// at least four characters long, since substring(0, 4) throws otherwise.
    	if(mImagePath.substring(0, 4).equals("http"))
    		imagePath = downloadImage(mImagePath);
    	else
    		imagePath = mImagePath;

    	BitmapFactory.Options bo = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
        bo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bo);
        
        int widthTmp = bo.outHeight;
        int heightTmp = bo.outWidth;
        
        // sample down toward IMAGE_SIZE_ORIGIN
        int scale = 0;
        // Only the product of the sides and the larger side are used, so which dimension lands in
        // which variable makes no difference here.
        if (widthTmp*heightTmp >= IMAGE_SIZE_ORIGIN*IMAGE_SIZE_ORIGIN)
        {
            // Picks the power of two closest to size/1280. For a longer side of 5120, 1280/5120 =
            // 0.25, log(0.25)/log(0.5) = 2, so the scale is 4. For 3000, the ratio 0.427 gives
            // 1.23, which rounds to 1, so the scale is 2. Smaller images keep scale 0, and
            // BitmapFactory treats any inSampleSize below 1 as 1.
            scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_SIZE_ORIGIN / (double) Math.max(widthTmp, heightTmp)) / Math.log(0.5)));
        }
        
        BitmapFactory.Options bo_ = new BitmapFactory.Options();
        bo_.inSampleSize = scale;
        
        Bitmap bmp = BitmapFactory.decodeFile(imagePath, bo_);
        
        // A file that cannot be decoded leaves all bitmaps null, so ImageFileSave then writes
        // nothing.
        if (bmp == null)
            return;
        else
        if( bmp != null )
        {
	        float width = (float) bmp.getWidth();
	        float height = (float) bmp.getHeight();
	        
	        // Original Image Resize
	        if(width > height)
	        {
	        	if(width > IMAGE_SIZE_ORIGIN)
	        	{
		            // The ratio reduces to 1280 / width. For example, 1500x1000 gives 0.853 and
		            // ends as 1280x853, keeping the aspect ratio.
		            float ratio = IMAGE_SIZE_ORIGIN / (width / 100) / 100;
		            float per_width = ratio*width;
		            float per_height = ratio*height;
		            width = per_width;
		            height = per_height;
	        	}
	        }
	        else
	        {
	        	if(height > IMAGE_SIZE_ORIGIN)
	        	{
		            float ratio = IMAGE_SIZE_ORIGIN / (height / 100) / 100;
		            float per_width = ratio*width;
		            float per_height = ratio*height;
		            width = per_width;
		            height = per_height;
	        	}
	        }

	        // The crop below reads mBitmapOrigin, so it relies on mIsOrigin being set, as
	        // setImageResource does.
	        if(mIsOrigin)
	        {
	        	mBitmapOrigin = Bitmap.createScaledBitmap(bmp, (int)width, (int)height, true);
	        }
	        
	        float originX = mBitmapOrigin.getWidth();
	        float originY = mBitmapOrigin.getHeight();
	        float offsetX = 0, offsetY = 0;
	        Bitmap extractBitmap = null;
	        
        	// Cuts the centred square on the shorter side. For 1280x853, offsetX = 213.5,
        	// truncated to 213, giving an 853x853 square that starts at x 213.
        	if(originX > originY)
        	{
        		offsetX = (originX - originY) / 2;
        		extractBitmap = Bitmap.createBitmap(mBitmapOrigin, (int)offsetX, 0, (int)originY, (int)originY);
        	}
        	else
        	{
        		offsetY = (originY - originX) / 2;
        		extractBitmap = Bitmap.createBitmap(mBitmapOrigin, 0, (int)offsetY, (int)originX, (int)originX);        			
        	}
        	
	        if(mIsMiddle)
	        {
	        	// Because the source is square, scaling it to a fixed square keeps its
	        	// proportions.
	        	mBitmapMiddle = Bitmap.createScaledBitmap(extractBitmap, IMAGE_SIZE_MIDDLE, IMAGE_SIZE_MIDDLE , true);
	        }
	        
	        if(mIsThumb)
	        {	
	        	mBitmapThumb = Bitmap.createScaledBitmap(extractBitmap, IMAGE_SIZE_THUMB, IMAGE_SIZE_THUMB , true);
	        }
        }

        // The angle is read from the local path after scaling, because decoding itself does not
        // apply the EXIF rotation.
        int angle = GetExifOrientation(imagePath);
        if(angle != 0)
        	setImageRotate(angle);
    }

	/**
	 * Builds <external pictures dir>/famy/<text after the last slash>; any query string stays part
	 * of the name, e.g. ".../img.jpg?x=1" becomes "img.jpg?x=1".
	 */
	public String convertUrlToFileName(String url)
	{
		final String DIRECTORY = mMainCon.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/famy";

		return DIRECTORY + '/' + url.substring(url.lastIndexOf("/") + 1);
	}

    /**
     * Only drops the references; saved files and the File fields are not touched.
     */
    public void setImageRecycle()
    {	
    	mBitmapThumb  = null;
    	mBitmapMiddle = null;
    	mBitmapOrigin = null;
    }

	/**
	 * Runs everything on the calling thread, including any network download. The type must be
	 * non-null, since it is compared with equals.
	 */
	public void setImageResource( String imagePath , int usn , String type )
	{
		mImagePath = imagePath;
        mUsn = usn;
        mType = type;

    	mBitmapThumb  = null;
    	mBitmapMiddle = null;
    	mBitmapOrigin = null;

		mAttachOrigin = null;
		mAttachMiddle = null;
		mAttachThumb = null;

        // The thumbnail and the original are always built; the middle size is built only for type
        // "SOCIAL".
        mIsThumb = true;
        if(type.equals("SOCIAL"))
            mIsMiddle = true;
        else
		    mIsMiddle = false;

	    mIsOrigin = true;
        
        ImageResize();
        ImageFileSave();
    }

    /**
     * Each non-null bitmap is replaced by a rotated copy; at 90 or 270 degrees the sides swap,
     * e.g. 1280x853 becomes 853x1280.
     */
    public void setImageRotate( int angle )
    {
        Matrix matrix = new Matrix();
        matrix.postRotate((float)angle);

        if(mBitmapThumb != null)
            mBitmapThumb = Bitmap.createBitmap( mBitmapThumb, 0, 0, mBitmapThumb.getWidth(), mBitmapThumb.getHeight(), matrix, true );

    	if(mBitmapMiddle != null)
        	mBitmapMiddle = Bitmap.createBitmap( mBitmapMiddle, 0, 0, mBitmapMiddle.getWidth(), mBitmapMiddle.getHeight(), matrix, true );

    	if(mBitmapOrigin != null)
        	mBitmapOrigin = Bitmap.createBitmap( mBitmapOrigin, 0, 0, mBitmapOrigin.getWidth(), mBitmapOrigin.getHeight(), matrix, true );
    }
}
