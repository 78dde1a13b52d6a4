/*
 * Loads bitmaps into ImageViews off the main thread. loadImages shows a default bitmap, records
 * the view's latest URL in a map and queues a task on a five-thread pool. That task reads an
 * MD5-named file from an external-storage folder, or else downloads the URL and saves the image
 * there as a JPEG. The result is posted to a Handler, which applies it only if the view still maps
 * to that URL. setPause shuts down or recreates the pool, and destroy releases the pool, the map
 * and the shared instance.
 */
package com.talbetec.takeaway.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.talbetec.takeaway.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader {

    private static AsyncImageLoader loader;
    private static Bitmap defaultBitmap;

    // 使用HashMap 作为缓存 因为加载图片不仅仅是一次,是多次,可以有多个图片.
    private Map<ImageView, String> cache = new HashMap<ImageView, String>();

    /**
     * Disk cache folder: each URL maps to one file inside it, named by url2ImageName.
     */
    private File cacheFile = new File(
            Environment.getExternalStorageDirectory(), "_takeaway");

    private AsyncImageLoader() {
    }

    /**
     * 获取异步图片的实例
     *
     * @param context
     * @return
     */
    public static AsyncImageLoader getInstance(Context context) {
        // The loader is created lazily. The default bitmap is decoded from the first context
        // passed in and kept even after destroy resets the loader.
        if (loader == null) {
            loader = new AsyncImageLoader();
        }
        if (defaultBitmap == null) {
            defaultBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.logo_default);
        }
        return loader;
    }

    public interface LoadSuccessCallback {
        void onLoadSuccess(Bitmap bitmap);
    }

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that first
     * calls getInstance. Each message carries the view, the bitmap and the URL, and views are only
     * touched here.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Object[] objs = (Object[]) msg.obj;
            ImageView iv = (ImageView) objs[0];
            Bitmap b = (Bitmap) objs[1];
            // A view given another URL since this load began waits for that one's image.
            String current = cache == null ? null : cache.get(iv);
            // If there is no entry for the view, either because pausing cleared the map or because
            // destroy set it to null, the bitmap is applied without any check.
            if (current == null || current.equals(objs[2])) {
                iv.setImageBitmap(b);
            }
        }
    };
    private boolean mPause = false;
    private ExecutorService threadPool = Executors.newFixedThreadPool(5);

    public void loadImages(final String url, final ImageView iv) {
        // The default image appears at once so a reused view does not show its previous picture
        // while loading. The put replaces any earlier URL for the same view, and that is the value
        // the handler compares against.
        iv.setImageBitmap(defaultBitmap);
        cache.put(iv, url);
        // While paused nothing is queued, but the map entry stays, so setPause(false) can reload
        // this view later.
        if (!mPause) {
            threadPool.execute(new Runnable() {

                @Override
                public void run() {
                    // The disk cache is tried first. A miss logs and returns null, and only then
                    // is the network used.
                    Bitmap b = loadImageFromCache(url);
                    if (b == null) {
                        b = loadImageFromNetWork(url);
                    }
                    if (b != null) {
                        SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(
                                b);
                        Message msg = handler.obtainMessage();
                        // The URL travels with the bitmap so the handler can compare it with the
                        // view's current entry.
                        msg.obj = new Object[]{iv, softBitmap.get(), url};
                        handler.sendMessage(msg);
                    }
                }
            });
        }
    }

    /**
     * 从网络上加载图片
     *
     * @param url
     * @return
     */
    private Bitmap loadImageFromNetWork(String url) {
        Bitmap b = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url)
                    .openConnection();
            // The whole response is buffered in memory, 1024 bytes per read, before decoding.
            ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int len = 0;
            InputStream in = conn.getInputStream();
            while ((len = in.read(bytes)) != -1) {
                byteOS.write(bytes, 0, len);
            }
            in.close();
            b = BitmapFactory.decodeByteArray(byteOS.toByteArray(), 0,
                    byteOS.size());
            // The decoded bitmap is re-encoded as JPEG at quality 80 under the hashed name. If
            // decoding succeeded but saving throws, the exception is printed and the decoded
            // bitmap is still returned. If decoding gave null, compress throws, and the method
            // returns null.
            FileOutputStream fos = new FileOutputStream(new File(cacheFile,
                    url2ImageName(url)));
            try {
                b.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return b;
    }

    /**
     * 设置暂停加载
     *
     * @param pause
     */
    public void setPause(boolean pause) {
        // Acts only on a real change of state. Pausing shuts down the pool, which stops new tasks
        // but lets queued ones finish, and clears the map. Resuming builds a fresh pool and
        // re-queues each view that called loadImages while paused.
        if (mPause != pause) {
            mPause = pause;
            if (pause) {
                // 暂停加载对应图片的线程
                threadPool.shutdown();
                cache.clear();
            } else {
                threadPool = null;
                threadPool = Executors.newFixedThreadPool(5);
                for (ImageView iv : cache.keySet()) {
                    String url = cache.get(iv);
                    loadImages(url, iv);
                }
            }
        }
    }

    /**
     * 从本地加载图片 图片已经下载过
     *
     * @param url
     * @return
     */
    private Bitmap loadImageFromCache(String url) {
        Bitmap bitmap = null;
        FileInputStream in;
        try {
            in = new FileInputStream(new File(cacheFile, url2ImageName(url)));
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (FileNotFoundException e) {
            Log.e("NO CACHE THIS IMAGE", "Can't load this image from cache folder,because hadn't download this image");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 销毁
     */
    public void destroy() {
        // Afterwards the next getInstance builds a new loader. This instance's pool and map are
        // null from here on.
        threadPool.shutdown();
        threadPool = null;
        cache.clear();
        cache = null;
        loader = null;
    }

    /**
     * 根据URL生成图片的名字
     *
     * @param url
     * @return
     */
    private String url2ImageName(String url) {
        String s = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(url.getBytes());
            // The digest is read as a signed BigInteger, so the hex name drops leading zeros and
            // starts with '-' when the first byte's high bit is set. The name stays the same for
            // the same URL, and the cache only relies on that.
            s = new BigInteger(digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return s;
    }
}
