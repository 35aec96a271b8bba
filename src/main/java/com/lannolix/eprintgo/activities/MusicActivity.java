/*
 * Shows the selected parts of a product as one ViewPager of pages with editable annotations.
 * openPages opens each selected part's PDF with the product's stored password. It builds the
 * PageSet and two lists, pageDocuments and pageNumbers, which map a pager position to its part and
 * its page in that part. It then fetches server annotations for parts that have a reflow id. Views
 * and AnnotationControllers are cached by position, and edits return through onAnnotationsChanged.
 * closePages undoes all of this and runs before every reopen and on destroy.
 */
package com.lannolix.eprintgo.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lannolix.eprintgo.Globals;
import com.lannolix.eprintgo.R;
import com.lannolix.eprintgo.api.LannoLixAPI;
import com.lannolix.eprintgo.api.LannoLixAnnotationObjectsArrayCallbackListener;
import com.lannolix.eprintgo.models.Part;
import com.lannolix.eprintgo.models.Product;
import com.lannolix.eprintgo.models.ProductInfo;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;

import annotation.AnnotationController;
import annotation.ColorValue;
import annotation.ColorValueDeserializer;
import annotation.DrawTool;
import annotation.PageAnnotations;
import annotation.PathSegment;
import annotation.PathSegmentListDeserializer;
import app.pdf.tile.LoopPageChangeListener;
import app.pdf.tile.PageInfo;
import app.pdf.tile.MusicDocument;
import app.pdf.tile.PageSet;
import app.pdf.tile.PageView;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * Shows the open score: the pages of its selected parts, one a screen, with their annotations.
 */
public class MusicActivity extends EPrintActivity implements PageView.OnAnnotationsChangedListener {
    private static final String TAG = "MusicActivity";

    /**
     * onCreate reads currentProductInfo without a check, so it must be set before start is called.
     */
    public static Product currentProduct;
    public static ProductInfo currentProductInfo;

    /**
     * One entry a selected part.
     */
    public ArrayList<MusicDocument> musicDocuments = new ArrayList<>();

    private Product product;
    /**
     * The documents stay open while their pages are in the PageSet; closePages closes them after
     * the set is released.
     */
    private final ArrayList<Document> documents = new ArrayList<>();
    private PageSet pageSet;
    /** For each page of the set, its part and its page number in that part. */
    private final ArrayList<MusicDocument> pageDocuments = new ArrayList<>();
    /**
     * Zero-based page within its part; this list and pageDocuments have one entry for each page of
     * the set, indexed by pager position.
     */
    private final ArrayList<Integer> pageNumbers = new ArrayList<>();
    /**
     * Only the views the adapter currently holds; destroyItem removes them.
     */
    private final SparseArray<PageView> pageViews = new SparseArray<>();
    /** Each page's strokes as drawn, kept while the pages are open, for when its view is made again. */
    private final SparseArray<AnnotationController> controllers = new SparseArray<>();
    private ViewPager pager;
    /**
     * Applied to each new view and, when changed, to every live view.
     */
    private DrawTool tool = DrawTool.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        context = this;
        initToolbar();
        initDrawer();
        toolbar.setTitle(currentProductInfo.realmGet$title());
        // The PDF library is initialised before any document is opened in openPages.
        Global.Init(this);
        product = currentProductInfo.getProduct(this, currentProductInfo.realmGet$productId(), currentProductInfo.realmGet$partId());
        pager = findViewById(R.id.music_pager);
        openPages();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The parts chosen in PartsActivity are shown.
        openPages();
    }

    @Override
    protected void onDestroy() {
        closePages();
        super.onDestroy();
    }

    /**
     * Opens the PDFs of the selected parts into one PageSet and fetches their annotations.
     */
    private void openPages() {
        // Closing first keeps the per-page lists from growing on every reopen.
        closePages();
        // The password is stored under the product id; an empty string is used when none is
        // stored.
        String password = SecurePreferences.getStringValue(currentProductInfo.realmGet$productId(), "");
        ArrayList<Page> pages = new ArrayList<>();
        ArrayList<Float> widths = new ArrayList<>();
        ArrayList<Float> heights = new ArrayList<>();
        ArrayList<PageInfo> infos = new ArrayList<>();
        ArrayList<PageAnnotations> annotations = new ArrayList<>();
        for (Part part : product.partList) {
            Document document = new Document();
            // A part is skipped when it is not selected, has no PDF bytes, or OpenMem returns
            // anything but 0.
            if (!part.isSelected || part.sourcePdf == null || document.OpenMem(part.sourcePdf, password) != 0) {
                continue;
            }
            documents.add(document);
            MusicDocument musicDocument = new MusicDocument();
            musicDocument.reflowId = part.reflowId;
            // Without a reflow id, the part's own list is used, so edits land in the Part that
            // onAnnotationsChanged writes back with the product.
            if (TextUtils.isEmpty(part.reflowId)) {
                musicDocument.annotations = part.annotationObjects;
            }
            for (int i = 0; i < document.GetPageCount(); i++) {
                pages.add(document.GetPage(i));
                widths.add(document.GetPageWidth(i));
                // The slot puts a page's bottom at its offset, so the page's height puts its top at 0.
                heights.add(document.GetPageHeight(i));
                // Pages past the end of cropInfos get a new PageInfo. A missing width or height
                // sets both to "0".
                PageInfo info = i < part.cropInfos.size() ? part.cropInfos.get(i) : new PageInfo();
                if (info.width == null || info.height == null) {
                    info.width = "0";
                    info.height = "0";
                }
                infos.add(info);
                musicDocument.pages.add(info);
                // Pads the list so each page has an entry: a 3-page part with 1 saved entry gains
                // 2 empty ones.
                if (musicDocument.annotations.size() <= i) {
                    musicDocument.annotations.add(new PageAnnotations());
                }
                pageDocuments.add(musicDocument);
                pageNumbers.add(i);
            }
            // PageSet receives the same PageAnnotations objects that the part holds.
            annotations.addAll(musicDocument.annotations);
            musicDocuments.add(musicDocument);
        }
        pageSet = new PageSet(pages, widths, heights, infos, annotations);
        pager.setAdapter(new PagesAdapter());
        // A new listener, so that looping starts from the first page of this set.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new LoopPageChangeListener(pager));

        for (final MusicDocument musicDocument : musicDocuments) {
            // The part's list is replaced before the refresh, because refreshAnnotationObjects
            // finds the part's pages by comparing against that exact list.
            retrieveAnnotations(Globals.musicRainUserId, musicDocument, pageAnnotations -> {
                musicDocument.annotations = pageAnnotations;
                refreshAnnotationObjects(pageAnnotations);
            });
        }
    }

    private void closePages() {
        // Views, controllers and the adapter are dropped before the PageSet is released and the
        // documents are closed.
        pageViews.clear();
        controllers.clear();
        if (pager != null) {
            pager.setAdapter(null);
        }
        if (pageSet != null) {
            pageSet.release();
            pageSet = null;
        }
        for (Document document : documents) {
            document.Close();
        }
        documents.clear();
        musicDocuments.clear();
        pageDocuments.clear();
        pageNumbers.clear();
    }

    /**
     * Fetches the part's saved annotations, one PageAnnotations a page. A part without a reflow id
     * keeps its annotations in Part.annotationObjects, saved with the product's file.
     */
    @SuppressLint("CheckResult")
    public void retrieveAnnotations(String userId, MusicDocument musicDocument, LannoLixAnnotationObjectsArrayCallbackListener listener) {
        // Such parts already carry their annotations, and the listener is not called.
        if (TextUtils.isEmpty(musicDocument.reflowId)) {
            return;
        }
        // The page count gives the parsed result one entry for each page of the part.
        int pageCount = musicDocument.pages.size();
        String url = Globals.getAnnotationsEndpoint + "?reflow_id=" + Uri.encode(musicDocument.reflowId) + "&mru=" + Uri.encode(userId);
        try {
            // The request and the parsing run on the io scheduler, and the result arrives on the
            // main thread, where views are touched. A failure is only logged, and the listener is
            // not called.
            LannoLixAPI.getClient().getAnnotations(url)
                    .subscribeOn(Schedulers.io())
                    .map(body -> parseAnnotations(body.string(), pageCount))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(listener::onCompletion, error -> Log.e(TAG, "ANNOTATIONS: " + error));
        } catch (Exception e) {
            // Catches exceptions thrown while the request is being built, before any subscription.
            Log.e(TAG, "ANNOTATIONS: " + e);
        }
    }

    /**
     * Reads [{"page_num": n, "annotation": {...}}] into one PageAnnotations for each page.
     */
    private static ArrayList<PageAnnotations> parseAnnotations(String json, int pageCount) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(ColorValue.class, new ColorValueDeserializer())
                .registerTypeAdapter(new TypeToken<ArrayList<PathSegment>>() {}.getType(), new PathSegmentListDeserializer())
                .create();
        ArrayList<PageAnnotations> pages = new ArrayList<>();
        // Filled in advance, so pages with no saved entry still get an empty PageAnnotations.
        for (int i = 0; i < pageCount; i++) {
            pages.add(new PageAnnotations());
        }
        JsonArray saved = JsonParser.parseString(json).getAsJsonArray();
        for (JsonElement page : saved) {
            int pageNumber = page.getAsJsonObject().get("page_num").getAsInt();
            // page_num is one-based and entries out of range are ignored; page_num 3 for a 2-page
            // part is dropped. A later entry for the same page replaces an earlier one.
            if (pageNumber >= 1 && pageNumber <= pageCount) {
                pages.set(pageNumber - 1, gson.fromJson(page.getAsJsonObject().get("annotation"), PageAnnotations.class));
            }
        }
        return pages;
    }

    /**
     * Shows the annotations on the pages of the part that holds them.
     */
    public void refreshAnnotationObjects(ArrayList<PageAnnotations> annotations) {
        for (int position = 0; position < pageDocuments.size(); position++) {
            // Reference equality picks exactly the pages of the part whose list was just assigned.
            if (pageDocuments.get(position).annotations == annotations) {
                PageView view = pageViews.get(position);
                if (view != null) {
                    // A live view takes the new data at once. Without one, the cached controller
                    // is dropped so the next instantiateItem builds it from the new annotations.
                    view.setPageAnnotations(annotations.get(pageNumbers.get(position)));
                } else {
                    controllers.remove(position);
                }
            }
        }
    }

    /**
     * Sends the page's annotations to the server, or, for a part without a reflow id, saves the
     * product's file that holds them.
     */
    @SuppressLint("CheckResult")
    @Override
    public void onAnnotationsChanged(PageView view) {
        // The view's index is its pager position, which keys both per-page lists.
        MusicDocument musicDocument = pageDocuments.get(view.getIndex());
        if (TextUtils.isEmpty(musicDocument.reflowId)) {
            // One page's change writes the whole product, which holds the part's annotations.
            currentProductInfo.write(this, product, currentProductInfo.realmGet$downloaded());
            return;
        }
        // The server counts pages from 1.
        String pageNumber = Integer.toString(pageNumbers.get(view.getIndex()) + 1);
        try {
            // Runs on the io scheduler without observeOn, since both callbacks only log.
            LannoLixAPI.getClient()
                    .saveAnnotations(view.getPageAnnotations().toJsonObject().toString(), musicDocument.reflowId, pageNumber, Globals.musicRainUserId)
                    .subscribeOn(Schedulers.io())
                    .subscribe(body -> Log.i(TAG, "ANNOTATIONS SAVED"), error -> Log.e(TAG, "ANNOTATIONS NOT SAVED: " + error));
        } catch (Exception e) {
            Log.e(TAG, "ANNOTATIONS NOT SAVED: " + e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.music_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.music_parts) {
            PartsActivity.product = product;
            PartsActivity.productInfo = currentProductInfo;
            PartsActivity.parts = product.partList;
            PartsActivity.currentPart = null;
            // The first selected part becomes the current part; it stays null when none is
            // selected.
            for (Part part : product.partList) {
                if (part.isSelected && PartsActivity.currentPart == null) {
                    PartsActivity.currentPart = part;
                }
            }
            PartsActivity.start(this);
        } else if (id == R.id.music_delete) {
            // Only the page now on screen is affected, and only if its view exists.
            PageView view = pageViews.get(pager.getCurrentItem());
            if (view != null) {
                view.deleteSelected();
            }
        } else if (id == R.id.music_pencil || id == R.id.music_highlight || id == R.id.music_select || id == R.id.music_no_tool) {
            // Maps the menu id to a tool; music_no_tool, the remaining case, gives NONE.
            tool = id == R.id.music_pencil ? DrawTool.PENCIL : id == R.id.music_highlight ? DrawTool.HIGHLIGHT
                    : id == R.id.music_select ? DrawTool.SELECT : DrawTool.NONE;
            for (int i = 0; i < pageViews.size(); i++) {
                pageViews.valueAt(i).setTool(tool);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private class PagesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pageSet.pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page's annotations come from its part's list, at its page number.
            PageAnnotations pageAnnotations = pageDocuments.get(position).annotations.get(pageNumbers.get(position));
            // A cached controller keeps a page's strokes when its view is made again after being
            // swiped away.
            AnnotationController controller = controllers.get(position);
            if (controller == null) {
                controller = new AnnotationController();
                controller.setPageData(pageAnnotations);
                controllers.put(position, controller);
            }
            PageView view = new PageView(MusicActivity.this, pageSet, position, pageSet.widths.get(position), pageSet.offsets.get(position),
                    pageAnnotations, controller, tool, MusicActivity.this);
            container.addView(view);
            pageViews.put(position, view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            PageView view = (PageView) object;
            container.removeView(view);
            // The controller stays in controllers; only the view's bitmaps are freed.
            view.release();
            // Removed, so refreshes and menu actions skip a view that is gone.
            pageViews.remove(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's object is its view.
            return view == object;
        }
    }

    public static void start(Context context) {
        // No extras are sent; the activity reads the product from its static fields.
        Intent intent = new Intent(context, MusicActivity.class);
        context.startActivity(intent);
    }
}
