/*
 * Wraps the Universal Image Loader singleton: displayImage configures it on first use, then loads
 * a path into an ImageView with memory and disk caching enabled.
 */
package com.evrevik.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class EvrevikImageLoader {

	private static ImageLoader init(Context context) {
		// Configures only once, so later calls reuse the first context's cache directory.
		if (!ImageLoader.getInstance().isInited()) {

			// 16 * 1024 * 1024 is 16,777,216 bytes, used as both memory and disk cache limit, with
			// disk also capped at 100 files.
			int memoryCacheSize = 16 * 1024 * 1024;
			File cacheDir = StorageUtils.getCacheDirectory(context);
			ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(
					context)
					.memoryCache(new LruMemoryCache(memoryCacheSize))
					.memoryCacheSize(memoryCacheSize)
					.diskCache(new UnlimitedDiscCache(cacheDir))
					.diskCacheSize(memoryCacheSize).diskCacheFileCount(100)
					.build();

			ImageLoader.getInstance().init(imageLoaderConfiguration);
		}

		return ImageLoader.getInstance();
	}

	public static void displayImage(Context context, String imagePath,
			ImageView imageView) {

		init(context);

		// Clearing first keeps a reused view from showing its previous image while the new one
		// loads.
		imageView.setImageBitmap(null);

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).build();

		ImageLoader.getInstance().displayImage(imagePath, imageView, options);

	}
}
