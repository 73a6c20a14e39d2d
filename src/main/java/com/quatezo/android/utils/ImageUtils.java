/*
 * Decodes images from app resources, content URIs or files and prepares them for ImageView
 * display. The circular path works in three steps. scaleBitmap fits the image into a box,
 * cropCircle draws a white disc of the same size, and maskBitmap keeps only the pixels under that
 * disc. The intermediate source and mask are then recycled. The file path scales the image and
 * then rotates it to match the EXIF orientation tag. Failures end in a null result or leave the
 * target view unchanged.
 */
package com.quatezo.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

	/**
	 * Scaling happens only when both sizes are nonzero; the returned bitmap is a new allocation
	 * from maskBitmap, so recycling src and mask afterwards does not touch it.
	 */
	public static Bitmap loadCircleFromResource(Context context, int id, int scaleWidth, int scaleHeight){
		
		Bitmap src = BitmapFactory.decodeResource(context.getResources(), id);
		if (scaleWidth != 0  &&  scaleHeight != 0) 
			src = scaleBitmap(src, scaleWidth, scaleHeight);
		
		Bitmap mask = cropCircle(src);
	    Bitmap dest = maskBitmap(src, mask);
	    
	    mask.recycle();
	    src.recycle();
	    
	    return dest;
	}
	
	
	/**
	 * Returns an opaque white disc on a transparent ARGB_8888 bitmap the size of source, for use
	 * as an alpha mask; the radius is the smaller half-dimension.
	 */
	public static Bitmap cropCircle(Bitmap source){
		
		Bitmap mask = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas();
	    c.setBitmap(mask);
	    
	    
	    // Halves use integer division before widening to float, so a 101x60 bitmap gives cx 50, cy
	    // 30 and r 30.
	    float cx = source.getWidth() / 2;
	    float cy = source.getHeight() / 2;
	    float r = (cx < cy) ? cx : cy;
	    
	    Paint paint = new Paint();
	    paint.setColor(Color.WHITE);
	    c.drawCircle(cx, cy, r,paint);
	    
	    return mask;
	}

	
	/**
	 * Fits src inside reqWidth x reqHeight keeping its aspect ratio; a zero or negative size
	 * returns the input unchanged, which is how loadBitmap asks for no scaling.
	 */
	public static Bitmap scaleBitmap(Bitmap src, int reqWidth, int reqHeight){
		
		if(reqWidth > 0 && reqHeight > 0){
			float byBitmapRatio = (float)src.getWidth()/(float)src.getHeight();
			float scaleRatio = (float)reqWidth/(float)reqHeight;
			int newBmpWidth, newBmpHeight;
			
			// A source relatively narrower than the box is limited by height, otherwise by width:
			// 600x800 into 400x400 has ratio 0.75 < 1, giving 300x400, while 800x600 gives
			// 400x300.
			if(byBitmapRatio < scaleRatio){
				newBmpWidth = (int)(byBitmapRatio * reqHeight);
				newBmpHeight = reqHeight;
			}
			else{
				newBmpWidth = reqWidth;
				newBmpHeight = (int)(reqWidth / byBitmapRatio);
			}
			
			src = Bitmap.createScaledBitmap(src, newBmpWidth, newBmpHeight, false);
			
			
		}
		return src;
	}

	
	/**
	 * Builds a new bitmap the size of src that keeps src colour only where mask is opaque; mask is
	 * drawn from the origin, so it has to cover src.
	 */
	public static Bitmap maskBitmap(Bitmap src, Bitmap mask){
	    
		Canvas c = new Canvas();
	    Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
	    c.setBitmap(dest);
	    
	    Paint paint = new Paint();
	    paint.setFilterBitmap(false);
	    c.drawBitmap(src, 0,0,paint);
	    // DST_IN keeps what is already drawn (src) and multiplies its alpha by the mask alpha, so
	    // pixels outside the disc become fully transparent.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	    c.drawBitmap(mask, 0,0,paint);
	    
	    paint.setXfermode(null);
	    
	    return dest;
	}

	
	
	public static Bitmap loadBitmap(File file)
	{
		return loadScaledRotatedBitmap(file, -1 /*width*/, -1 /*height*/);
	}
	
	
	/**
	 * Decodes the file, fits it into maxWidth x maxHeight and turns it upright from the EXIF
	 * orientation tag; a null file, an undecodable file or unreadable EXIF data gives null.
	 */
	public static Bitmap loadScaledRotatedBitmap(File file, int maxWidth, int maxHeight)
	{
		Bitmap loadedBitmap = null;
	    Bitmap scaledBitmap = null;
	    Bitmap rotatedScaledBitmap = null;
	    
	    if(file != null){
			String filePath = file.getAbsolutePath();
			loadedBitmap = BitmapFactory.decodeFile(filePath);
			if(loadedBitmap != null){
				
				Log.d("AcmeImageUtils", "Bitmap loaded from: " + file.getAbsolutePath() + ". size = " + loadedBitmap.getWidth() + ", " + loadedBitmap.getHeight() + ". scaling to: " + maxWidth + ", " + maxHeight);
				
				scaledBitmap = scaleBitmap(loadedBitmap, maxWidth, maxHeight);
				rotatedScaledBitmap = scaledBitmap;
			    
				ExifInterface exif;
				try 
				{
					
					exif = new ExifInterface(file.getAbsolutePath());
					
					// A missing tag reads as 1, and any value other than the three rotations below
					// leaves rotate at 0.
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
					
					int rotate = 0;
					switch (orientation) 
					{
			           	case ExifInterface.ORIENTATION_ROTATE_270:
			        		rotate = 270;
			            	break;
			           	case ExifInterface.ORIENTATION_ROTATE_180:
			        		rotate = 180;
			            	break;
			           	case ExifInterface.ORIENTATION_ROTATE_90:
			        		rotate = 90;
			            	break;
					}
					
					
					Matrix matrix = new Matrix();
					matrix.postRotate(rotate);
					// With zero rotation over the full area this call can return the same bitmap,
					// so the cleanup below compares references before recycling.
					rotatedScaledBitmap  = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, false);
					
					 
				} 
				catch (IOException e) {
					e.printStackTrace();
					// the image is dropped when its EXIF data cannot be read
					loadedBitmap.recycle();
					return null;
				}
				finally{
				
					// Only intermediates that differ from the returned bitmap are recycled; when
					// neither scaling nor rotation made a copy, all three names share one bitmap
					// and nothing is freed.
					if(scaledBitmap != rotatedScaledBitmap) scaledBitmap.recycle();
					
					if(rotatedScaledBitmap != loadedBitmap) loadedBitmap.recycle(); 
					
				}
				
				return rotatedScaledBitmap;
			}
	    }

		return null;
	}
	
	

	public static void setImageFromResource(ImageView imageView, int id, int scaleWidth, int scaleHeight){
		
		Context context = imageView.getContext();
		Bitmap bmp;
		
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		
		// An unmeasured view falls back to a 640x640 box; a measured view uses the caller's sizes,
		// not its own.
		if(width == 0  ||  height == 0){
			bmp = loadCircleFromResource(context, id, 640, 640);
		}
		else{
			bmp = loadCircleFromResource(context, id, scaleWidth, scaleHeight);
		}
		imageView.setImageBitmap(bmp);

	}
	
	public static void setImageFromUri(ImageView imageView, Uri uri)
	{
		Context context = imageView.getContext();
		Bitmap dest = null;
		// Any failure inside, including a stream that cannot be opened or decoded, is caught and
		// leaves dest null, so the view keeps its current image; try-with-resources closes the
		// stream.
		try (InputStream in = context.getContentResolver().openInputStream(uri))
		{
			Bitmap src = BitmapFactory.decodeStream(in);
			
			if(imageView.getWidth() != 0  &&  imageView.getHeight() != 0){
				src = scaleBitmap(src, imageView.getWidth(), imageView.getHeight());
			}
			
			Bitmap mask = cropCircle(src);
			dest = maskBitmap(src, mask);
			
			src.recycle();
			mask.recycle();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		if(dest != null){
			imageView.setImageBitmap(dest);
		}
	}

	
	public static void setScaledImageFromUri(ImageView imageView, Uri uri, int scaleWidth, int scaleHeight)
	{
		Context context = imageView.getContext();
		Bitmap dest = null;
		try (InputStream in = context.getContentResolver().openInputStream(uri))
		{
			Bitmap src = BitmapFactory.decodeStream(in);
			
			//use the requested size when the view is smaller than it
			if(imageView.getWidth() < scaleWidth  ||  imageView.getHeight() < scaleHeight){
				src = scaleBitmap(src, scaleWidth, scaleHeight);
			}
			else{
				// Reached when the view is at least as large as the request in both dimensions,
				// e.g. a 300x300 view with a 200x200 request fits the image into 300x300.
				src = scaleBitmap(src, imageView.getWidth(), imageView.getHeight());
			}
			
			Bitmap mask = cropCircle(src);
			dest = maskBitmap(src, mask);
			
			src.recycle();
			mask.recycle();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		if(dest != null){
			imageView.setImageBitmap(dest);
		}
	}
	
	public static void setScaledImageFromFile(ImageView imageView, File file, int scaleWidth, int scaleHeight)
	{
		Bitmap bitmap = loadScaledRotatedBitmap(file, scaleWidth, scaleHeight);
		if(bitmap != null)
			imageView.setImageBitmap(bitmap);
	}
	
	
	/**
	 * Returns true only when an EXIF thumbnail was decoded and shown.
	 */
	public static boolean setExifThumbnail(ImageView imageView, File file){
		Bitmap bitmap = loadExifThumbnail(file);
		if(bitmap != null){
			imageView.setImageBitmap(bitmap);
		}
		
		return bitmap != null;
	}
	
	
    /**
     * Centre-crops to a square whose side is the smaller dimension: 800x600 gives cropW 100, cropH
     * clamped from -100 to 0, so a 600x600 region at (100, 0).
     */
    public static Bitmap cropToSquare(Bitmap bitmap) {
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = (height > width) ? width : height;
        // height - (height - width) reduces to width, so a tall bitmap yields width x width.
        int newHeight = (height > width)? height - ( height - width) : height;
        int cropW = (width - height) / 2;
        cropW = (cropW < 0)? 0: cropW;
        int cropH = (height - width) / 2;
        cropH = (cropH < 0)? 0: cropH;
        Bitmap cropImg = Bitmap.createBitmap(bitmap, cropW, cropH, newWidth, newHeight);
 
        return cropImg;
    }

	/**
	 * Returns the embedded EXIF thumbnail decoded as a bitmap, or null when the file has none or
	 * cannot be read.
	 */
	public static Bitmap loadExifThumbnail(File origFile){

	    Bitmap bitmap = null;
		ExifInterface exif;
		try 
		{
			exif = new ExifInterface(origFile.getAbsolutePath());
			
			if(exif.hasThumbnail()){
				byte[] thumbBuf = exif.getThumbnail();
				bitmap = BitmapFactory.decodeByteArray(thumbBuf, 0, thumbBuf.length);
			}
			else{
				Log.d("AcmeImageUtils", "File: " + origFile.getAbsolutePath() + " does not have thumbnail");
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}
}
