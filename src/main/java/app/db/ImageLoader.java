/*
 * Loads bitmaps in the background for ImageViews and contact badges, and keeps the decoded results
 * in a shared in-memory LRU cache. display and displayContact first record in imageViews which URL
 * each view should now show. A cached bitmap is set at once; otherwise a BitmapLoadTask is
 * submitted to a five-thread pool, which decodes through loadBitmap, caches the result and posts a
 * BitmapDisplayer to the handler. The task and the displayer both call isViewReused, so a view
 * that has since been bound to another URL keeps its newer content. Decoding uses ImageDecoder,
 * BitmapFactory or PdfRenderer depending on file type and API level.
 */
package app.db;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.Toast;

import com.service.common.DialogUtils;
import com.service.common.widgets.ButtonContact;
import com.service.secretary.R;

import file.export.FileHelper;
import file.export.FileHelper.DocumentFile;
import util.ErrorReporter;
import util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    public Context context;

    public final MemoryCache cache = new MemoryCache();
    /**
     * Weak keys let views that are no longer referenced drop out of the map. The map is
     * synchronized because pool threads read it while the calling thread writes it.
     */
    public final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    public final ExecutorService executor;
    /**
     * The no-argument Handler uses the looper of the thread that builds the loader. Displayers run
     * on that thread, so the loader has to be created on the UI thread for view updates to land
     * there.
     */
    public final Handler handler = new Handler();

    /**
     * Target edge length in pixels for display decoding; it is passed as both the required width
     * and the required height.
     */
    public int targetSize = 70;

    public ImageLoader(Context context) {
        this.context = context;
        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request.
     * Example: 400x300 with 70x70 gives halves 200 and 150; the factor goes 1 to 2 to 4 and stops
     * because 150/4 = 37 < 70, so 4 is returned and the decode is 100x75. Non-positive requests,
     * or an image already within bounds, return 1.
     */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            if (height > reqHeight || width > reqWidth) {
                int halfHeight = height / 2;
                int halfWidth = width / 2;
                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
        }
        return inSampleSize;
    }

    // Task for the queue
    public class ImageRequest {
        /**
         * Cache key, and the value compared against imageViews to detect reuse.
         */
        public String url;
        public ImageView view;
        /**
         * A non-null name selects contact-photo loading in loadBitmap instead of file decoding.
         */
        public String contactName;
        /**
         * 0 means a failed load clears the view; any other value is a drawable shown instead.
         */
        public int placeholderRes;

        public ImageRequest(String url, ImageView view) {
            this.url = url;
            this.view = view;
            placeholderRes = 0;
        }

        /**
         * Uses the same grey person placeholder that displayContact shows while loading.
         */
        public ImageRequest(final String contactName, String url, ImageView view) {
            this.contactName = contactName;
            this.url = url;
            this.view = view;
            placeholderRes = R.drawable.com_ic_person_grey_24dp;
        }
    }

    public class BitmapLoadTask implements Runnable {

        public ImageRequest request;

        public BitmapLoadTask(ImageRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            try {
                // Skips decoding when the view was rebound before this task started.
                if (isViewReused(request)) {
                    return;
                }
                Bitmap pic = loadBitmap(ImageLoader.this, this.request);
                // The result is cached even when the view has moved on. A null result is stored as
                // well, but get then returns null, so the next display submits a fresh load.
                cache.put(this.request.url, pic);
                // Checked again because decoding can take long enough for the view to be rebound
                // meanwhile.
                if (isViewReused(request)) {
                    return;
                }
                BitmapDisplayer displayer = new BitmapDisplayer(pic, this.request);
                // View changes are handed to the handler's thread instead of being made on this
                // pool thread.
                handler.post(displayer);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Content URIs are wrapped as Uri and everything else as a path, then decoded at targetSize.
     * Contact requests go to ButtonContact instead. On OutOfMemoryError the whole cache is emptied
     * to free memory, and null is returned.
     */
    public static Bitmap loadBitmap(ImageLoader imageLoader, ImageRequest request) {
        try {
            if (request.contactName == null) {
                DocumentFile file = (request.url != null && request.url.startsWith("content")) ? new DocumentFile(Uri.parse(request.url)) : new DocumentFile(request.url);
                return decodeSampled(imageLoader.context, file, true, imageLoader.targetSize);
            }
            return ButtonContact.loadCircleBitmap(imageLoader.context, request.url);
        } catch (OutOfMemoryError ooe) {
            ooe.printStackTrace();
            imageLoader.cache.clear();
            return null;
        } catch (Throwable oe) {
            oe.printStackTrace();
            return null;
        }
    }

    @TargetApi(21)
    public static Bitmap renderPdf(Context context, ParcelFileDescriptor pfd, boolean asPreview) {
        Bitmap bitmap = null;
        PdfRenderer renderer = null;
        try {
            List<Bitmap> pages = new ArrayList<>();
            renderer = new PdfRenderer(pfd);
            int renderMode = asPreview ? PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY : PdfRenderer.Page.RENDER_MODE_FOR_PRINT;
            int width = 0;
            int height = 0;
            int pageCount = renderer.getPageCount();
            for (int i = 0; i < pageCount; i++) {
                final PdfRenderer.Page page = renderer.openPage(i);
                try {
                    int pw = page.getWidth();
                    int ph = page.getHeight();
                    Bitmap bmp = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
                    page.render(bmp, null, null, renderMode);
                    pages.add(bmp);
                    height += ph;
                    if (width < pw) {
                        width = pw;
                    }
                } finally {
                    // Each page is closed before the next openPage, because the renderer allows
                    // only one open page at a time.
                    page.close();
                }
            }
            if (pages.size() == 1 || !asPreview) {
                return pages.get(0);
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            float top = 0;
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(DialogUtils.dpToPxFloat(context, 2.0F));
            paint.setColor(DialogUtils.getCompatColor(context, R.color.com_bottom_navigation_sep));
            paint.setStyle(Paint.Style.STROKE);
            // Stack the pages vertically with a separator line between them
            for (Bitmap pageBitmap : pages) {
                canvas.drawBitmap(pageBitmap, 0, top, null);
                // No separator above the first page, at top 0.
                if (top > 0) {
                    canvas.drawLine(0, top, width, top, paint);
                }
                top += pageBitmap.getHeight();
            }
            pages.clear();
        } catch (OutOfMemoryError oome) {
            ErrorReporter.showToast(context, context.getString(R.string.error_memory), Toast.LENGTH_SHORT);
        } catch (Error e) {
            ErrorReporter.logError(e, context);
        } catch (Exception ex) {
            ErrorReporter.logException(ex, context);
        } finally {
            if (renderer != null) {
                renderer.close();
            }
        }
        // Null when any error was reported above.
        return bitmap;
    }

    @TargetApi(21)
    public static Bitmap decodePdf(Context context, DocumentFile file, boolean asPreview) {
        Bitmap bitmap = null;
        ParcelFileDescriptor pfd = null;
        try {
            if (file.uri != null) {
                // Content URIs are opened through the resolver, and plain paths directly. Both are
                // read-only and closed in finally.
                pfd = context.getContentResolver().openFileDescriptor(file.uri, "r");
            } else {
                File pdfFile = file.getFile();
                pfd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            bitmap = renderPdf(context, pfd, asPreview);
        } catch (OutOfMemoryError oome) {
            ErrorReporter.showToast(context, context.getString(R.string.error_memory), Toast.LENGTH_SHORT);
        } catch (Error e) {
            ErrorReporter.logError(e, context);
        } catch (Exception ex) {
            ErrorReporter.logException(ex, context);
        } finally {
            FileHelper.closeQuietly(pfd);
        }
        return bitmap;
    }

    public static Bitmap decodeSampled(
            Context context,
            DocumentFile file,
            boolean forDisplay, int targetSize) {
        // Returns null without decoding when the file is not accessible.
        boolean accessible = file.checkAccessible(context, false);
        if (!accessible) {
            return null;
        }
        Bitmap res = null;
        try {
            boolean pdf;
            // URI files are classified by their MIME type and path files by the .pdf extension.
            if (file.uri != null) {
                String mimeType = FileHelper.getMimeType(context, file.uri);
                pdf = StringUtils.matchesMimeType(mimeType, FileHelper.getMimeTypeForFilter(8));
            } else {
                pdf = file.path != null && file.path.endsWith(".pdf");
            }
            if (!pdf) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    res = decodeWithImageDecoder(context, file, forDisplay, targetSize);
                } else {
                    res = decodeWithBitmapFactory(context, file, forDisplay, targetSize);
                }
            } else {
                // Below API 21 a PDF is not rendered and null is returned.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // For PDFs, forDisplay selects the stacked multi-page preview instead of
                    // downsampling, and targetSize is not used.
                    res = decodePdf(context, file, forDisplay);
                }
            }
        } catch (Exception e) {
            ErrorReporter.logException(e, context);
        }
        return res;
    }

    @TargetApi(Build.VERSION_CODES.P)
    public static Bitmap decodeWithImageDecoder(Context context, DocumentFile file, boolean forDisplay, int targetSize) {
        Bitmap res = null;
        try {
            ImageDecoder.Source source = null;
            // A source is created only for an existing, non-empty file; path files must also pass
            // isEmpty.
            if (file.exists(context) && file.getSize(context) > 0) {
                if (file.uri != null) {
                    source = ImageDecoder.createSource(context.getContentResolver(), file.uri);
                } else {
                    if (!file.isEmpty()) {
                        source = ImageDecoder.createSource(file.getFile());
                    }
                }
            }
            if (source != null) {
                if (forDisplay) {
                    res = ImageDecoder.decodeBitmap(source, new ImageDecoder.OnHeaderDecodedListener() {
                        @Override
                        public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
                            int height = info.getSize().getHeight();
                            int width = info.getSize().getWidth();
                            // Calculate inSampleSize
                            int inSampleSize = calculateInSampleSize(width, height, targetSize, targetSize);
                            decoder.setTargetSampleSize(inSampleSize);
                        }
                    });
                } else {
                    // Decodes at full size.
                    res = ImageDecoder.decodeBitmap(source);
                }
            }
        } catch (OutOfMemoryError oome) {
            ErrorReporter.showToast(context, context.getString(R.string.error_memory), Toast.LENGTH_SHORT);
        } catch (Error e) {
            ErrorReporter.logError(e, context);
        } catch (Exception ex) {
            ErrorReporter.logException(ex, context);
        }
        return res;
    }

    public static Bitmap decodeWithBitmapFactory(Context context, DocumentFile file, boolean forDisplay, int targetSize) {
        Bitmap res = null;
        InputStream is = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode with this flag returns no pixels and only fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        try {
            if (file.uri != null) {
                if (forDisplay) {

                    is = context.getContentResolver().openInputStream(file.uri);
                    BitmapFactory.decodeStream(is, null, options);
                    // The bounds pass consumes the stream, so the URI is opened a second time for
                    // the real decode.
                    FileHelper.closeQuietly(is);

                    // The fresh Options no longer carry inJustDecodeBounds, so this second pass
                    // produces pixels.
                    options = withSampleSize(options, targetSize);

                    is = context.getContentResolver().openInputStream(file.uri);
                    res = BitmapFactory.decodeStream(is, null, options);
                    FileHelper.closeQuietly(is);
                } else {
                    is = context.getContentResolver().openInputStream(file.uri);
                    res = BitmapFactory.decodeStream(is);
                }
            } else if (!file.isEmpty()) {
                if (forDisplay) {
                    BitmapFactory.decodeFile(file.getFileName(), options);
                    options = withSampleSize(options, targetSize);
                    res = BitmapFactory.decodeFile(file.getFileName(), options);
                } else {
                    res = BitmapFactory.decodeFile(file.getFileName());
                }
            }
        } catch (OutOfMemoryError oome) {
            ErrorReporter.showToast(context, context.getString(R.string.error_memory), Toast.LENGTH_SHORT);
        } catch (Error e) {
            ErrorReporter.logError(e, context);
        } catch (Exception ex) {
            ErrorReporter.logException(ex, context);
        } finally {
            // Closes whichever stream is still open; the streams of the two-pass path are already
            // closed inline.
            FileHelper.closeQuietly(is);
        }
        return res;
    }

    /**
     * Builds new Options instead of changing opt, so the bounds-only flag is dropped and only
     * inSampleSize is set.
     */
    public static BitmapFactory.Options withSampleSize(final BitmapFactory.Options opt, int targetSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(opt.outWidth, opt.outHeight, targetSize, targetSize);
        return options;
    }

    public void display(String url, ImageView imageView) {
        // Recorded before any lookup, so earlier requests for this view already count as reused.
        imageViews.put(imageView, url);
        Bitmap bitmap = cache.get(url);

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            ImageRequest request = new ImageRequest(url, imageView);
            executor.submit(new BitmapLoadTask(request));

            // Leaves the view blank until the displayer delivers the result.
            imageView.setImageBitmap(null);
        }
    }

    public void displayContact(View view, final String name, String url) {
        // The view must be a QuickContactBadge; any other type throws ClassCastException.
        QuickContactBadge imageView = (QuickContactBadge) view;
        imageViews.put(imageView, url);
        imageView.setMode(ContactsContract.QuickContact.MODE_MEDIUM);
        // Tapping the badge opens the contact resolved from name.
        imageView.assignContactUri(DialogUtils.parseUri(name));
        Bitmap bitmap = cache.get(url);

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            ImageRequest request = new ImageRequest(name, url, imageView);
            executor.submit(new BitmapLoadTask(request));

            // The placeholder stays until the displayer replaces it, or sets it again after a
            // failed load.
            imageView.setImageResource(R.drawable.com_ic_person_grey_24dp);
        }
    }

    // Used to display bitmap in the UI thread
    public class BitmapDisplayer implements Runnable {
        public Bitmap bitmap;
        public ImageRequest request;

        public BitmapDisplayer(Bitmap bitmap, ImageRequest request) {
            this.bitmap = bitmap;
            this.request = request;
        }

        @Override
        public void run() {
            // The final check runs on the handler's thread, right before the view is changed.
            if (isViewReused(request)) {
                return;
            }

            if (bitmap != null) {
                request.view.setImageBitmap(bitmap);
            } else {
                if (request.placeholderRes == 0) {
                    request.view.setImageBitmap(null);
                } else {
                    request.view.setImageResource(request.placeholderRes);
                }
            }
        }
    }

    public void clearCache() {
        // After this, isViewReused finds no entry for any pending request, so every result still
        // in flight is dropped.
        imageViews.clear();
        cache.clear();
    }

    //check if a view has been reused
    public boolean isViewReused(ImageRequest request) {
        // True when the view has no mapping (cleared or collected) or is mapped to another URL. A
        // request with a null url is always treated as reused.
        String url = imageViews.get(request.view);
        return url == null || !url.equals(request.url);
    }

    public class MemoryCache {
        /**
         * The access-order flag (true) makes iteration start at the least recently accessed entry,
         * which trimToSize evicts first.
         */
        public Map<String, Bitmap> entries = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
        /**
         * Bytes counted by sizeOf for the stored bitmaps; it is updated only inside the entries
         * lock.
         */
        public long size = 0;//current allocated size
        public long maxSize = 1000000;//max memory

        public MemoryCache() {
            //use 25% of available heap size
            maxSize = Runtime.getRuntime().maxMemory() / 4;
            Log.i("MemoryCache", "MemoryCache will use up to " + (double) maxSize / 1024 / 1024 + "MB");
        }

        /**
         * Removes entries from the oldest onward until size is at or below maxSize. It is called
         * under put's lock, and Java locks are re-entrant, so this works.
         */
        public final void trimToSize() {
            synchronized (entries) {
                Log.i("MemoryCache", "cache size=" + size + " length=" + entries.size());
                if (size > maxSize) {
                    Iterator<Map.Entry<String, Bitmap>> iterator = entries.entrySet().iterator();//least recently accessed item will be the first one iterated
                    while (iterator.hasNext()) {
                        Map.Entry<String, Bitmap> entry = iterator.next();
                        size -= sizeOf(entry.getValue());
                        iterator.remove();
                        if (size <= maxSize) {
                            break;
                        }
                    }
                    Log.i("MemoryCache", "Clean cache. New size " + entries.size());
                }
            }
        }

        /**
         * A hit also marks the entry as most recently accessed. Null is returned both for a
         * missing key and for a stored null.
         */
        public Bitmap get(String id) {
            try {
                if (!entries.containsKey(id)) {
                    return null;
                }
                return entries.get(id);
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        public long sizeOf(Bitmap value) {
            if (value == null) {
                return 0;
            }
            // Row bytes times height. For example, a 100x75 ARGB_8888 bitmap has 400-byte rows, so
            // it counts as 30000 bytes.
            return value.getRowBytes() * value.getHeight();
        }

        public void put(String id, Bitmap bitmap) {
            try {
                synchronized (entries) {
                    if (entries.containsKey(id)) {
                        // The old bitmap's bytes are subtracted first, so a replaced key is not
                        // counted twice.
                        size -= sizeOf(entries.get(id));
                    }
                    entries.put(id, bitmap);
                    size += sizeOf(bitmap);
                    // A single bitmap larger than maxSize removes every other entry and then
                    // itself, since it was inserted last.
                    trimToSize();
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        public void clear() {
            try {
                synchronized (entries) {
                    entries.clear();
                    // The byte count is reset under the same lock as the map, so the two stay
                    // consistent.
                    size = 0;
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }
}
