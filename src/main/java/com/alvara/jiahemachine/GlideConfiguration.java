/*
 * Sets Glide's app-wide defaults: an on-device image disk cache and full-colour ARGB_8888
 * decoding.
 */
package com.alvara.jiahemachine;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

@GlideModule
public final class GlideConfiguration extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        //设置内部缓存
        //150mb
        int diskCacheSizeBytes = 1024 * 1024 * 150;
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, "GlideImgCache", diskCacheSizeBytes));

        //设置图片质量
        builder.setDefaultRequestOptions(RequestOptions.formatOf(DecodeFormat.PREFER_ARGB_8888));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Only this module configures Glide; modules declared in the manifest are ignored.
        return false;
    }
}
