/*
 * Shows one book chapter with the reader's scripts and the user's stored annotations. loadChapter
 * fetches the chapter's highlights and bookmarks from epubDbService and orders the highlights
 * through groupAndMerge and mergeInto. It then adds the reader script before </head> and a
 * customer script before </body>, and loads the HTML with the chapter path as its base. The
 * WebViewClient lets any URL containing "html" load normally and serves every other request from
 * the book's resources. When a page finishes, the client reads the parent's size and calls
 * applyReaderStyle. screenWidth, screenHeight, highlights, bookMarks and epubDbService are
 * inherited from EpubWebView.
 */
package com.selrefen.ereader.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import unnamed.Annotation;
import unnamed.CustomerManager;
import unnamed.Book;
import unnamed.EpubResource;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class EpubWebView30 extends EpubWebView {

    public EpubWebView30(Context context) {
        this(context, null);
    }

    public EpubWebView30(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public WebViewClient createViewClient() {
        WebViewClient client = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The parent is cast to RelativeLayout, so this view must sit inside one; without
                // a parent the previous sizes are kept.
                if (view.getParent() != null) {
                    screenWidth = ((RelativeLayout) view.getParent()).getWidth();
                    screenHeight = ((RelativeLayout) view.getParent()).getHeight();
                }
                applyReaderStyle();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.e("SimpleEpubViewer", "shouldInterceptRequest " + url);
                // Any URL containing "html" anywhere, xhtml included, gets null and is loaded by
                // the WebView itself.
                if (url.contains("html")) {
                    return null;
                }
                return resolveResource(url);
            }

        };
        return client;
    }

    private WebResourceResponse resolveResource(String url) {
        Uri uri = Uri.parse(url);
        // Starts with an empty MIME type and no data; both are filled from the book resource when
        // one is found.
        WebResourceResponse response = new WebResourceResponse("", "UTF-8", null);
        EpubResource resource = getBook().getResource(uri);
        if (resource == null) {
            // A missing resource is reported to the current client as ERROR_FILE_NOT_FOUND, and
            // null lets the WebView fall back to normal loading.
            getWebViewClient().onReceivedError(this, WebViewClient.ERROR_FILE_NOT_FOUND, "Unable to find resource in epub", url);
            return null;
        } else {
            response.setData(resource.getData());
            response.setMimeType(resource.getMimeType());
        }
        return response;
    }

    @Override
    public void loadChapter(String chapterPath) {

        // Highlights and bookmarks are both keyed by the chapter's spine index, and highlights is
        // replaced below by the merged order.
        highlights = epubDbService.getHighlightsByChapter(Book.customerCode, Book.productCode, getBook().getSpineIndex(chapterPath));
        String content = "";

        groupAndMerge(highlights);
        bookMarks = epubDbService.getBookmarksByChapter(Book.customerCode, Book.productCode, getBook().getSpineIndex(chapterPath));
        // The stream is closed on every path; on any exception content stays empty.
        try (InputStream in = getBook().getResourceStream(chapterPath)) {
            content = readStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            StringBuffer buff = new StringBuffer(content);
            // The body script is added only when a </head> was found. </body> is searched in the
            // already updated text, so its index matches the buffer.
            int headClose = content.indexOf("</head>");
            if (headClose >= 0) {
                buff.insert(headClose, "<script type=\"text/javascript\" src=\"file:///android_asset/js/epubreader.js\"></script>");
                content = buff.toString();
                int bodyClose = content.indexOf("</body>");
                if (bodyClose > 0) {
                    buff.insert(bodyClose, CustomerManager.getBodyScript());
                    content = buff.toString();
                }
            }

        } catch (OutOfMemoryError ome) {
            ome.printStackTrace();
        }
        String baseUrl = "file:///" + chapterPath;
        Log.e("pat", "content----epub " + content);
        content = content.replace("<title />", "<title/>").replace("<title/>", "<title></title>");
        loadDataWithBaseURL(baseUrl, content, "text/html", "utf-8", null);
    }

    /**
     * Groups highlights by start id, sorts each group by Annotation's own ordering, and merges the
     * rest into the first group. With a null list, highlights is left as loaded. With an empty
     * list, highlights becomes an empty list.
     */
    private void groupAndMerge(ArrayList<Annotation> chapterHighlights) {
        Map<String, ArrayList<Annotation>> highlightsByStart = new HashMap<String, ArrayList<Annotation>>();
        if (chapterHighlights != null) {
            for (Annotation highlightEntry : chapterHighlights) {
                String start = highlightEntry.getStartId();

                if (highlightsByStart.containsKey(start)) {
                    highlightsByStart.get(start).add(highlightEntry);
                } else {
                    ArrayList<Annotation> list = new ArrayList<Annotation>();
                    list.add(highlightEntry);
                    highlightsByStart.put(start, list);
                }
            }
            Set<String> startIds = highlightsByStart.keySet();
            ArrayList<Annotation> firstGroup = new ArrayList<Annotation>();
            ArrayList<Annotation> otherGroups = new ArrayList<Annotation>();

            int j = 0;
            // HashMap iteration order is not defined, so which start id ends up as the first group
            // depends on the map.
            for (String startId : startIds) {
                Collections.sort(highlightsByStart.get(startId));
                if (j == 0) {
                    firstGroup.addAll(highlightsByStart.get(startId));
                } else {
                    otherGroups.addAll(highlightsByStart.get(startId));
                }
                j++;
            }
            // A ConcurrentModificationException leaves firstGroup only partly merged, and that
            // partial list is still used.
            try {
                mergeInto(firstGroup, otherGroups);
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }

            highlights = firstGroup;
        }
    }

    /**
     * Each call places at most one source item into pool, removes it from source, and then
     * recurses on the remainder. The position is found by scanning pool in order and comparing ids
     * and positions, with each end position reduced by its end shift.
     */
    private void mergeInto(ArrayList<Annotation> pool, ArrayList<Annotation> source) {
        boolean found = false;
        for (int i = 0; i < source.size(); i++) {

            Annotation item = source.get(i);
            for (Annotation item1 : pool) {
                String start1 = item1.getStartId();
                String end1 = item1.getEndId();
                int pos1 = item1.getStartPosition();
                int epos1 = item1.getEndPosition();

                String start2 = item.getStartId();
                String end2 = item.getEndId();
                int epos2 = item.getEndPosition();
                int pos2 = item.getStartPosition();
                //同開始
                if (!"".equals(start2) && !"".equals(start1)) {
                    if (start2.equals(start1)) {
                        // The item goes before the first pool entry with the same start id and an
                        // equal or later start. Example: pool A(p1,5), B(p1,12) and an item (p1,8)
                        // give A, item, B.
                        if (pos1 >= pos2) {
                            pool.add(pool.indexOf(item1), item);
                            found = true;
                            source.remove(item);
                            i--;
                            break;
                        } else if (pool.indexOf(item1) == pool.size() - 1) {
                            pool.add(item);
                            found = true;
                            source.remove(item);
                            i--;
                            break;
                        }
                    }
                    // 重叠包含开始段落
                    else if (start2.equals(end1)) {
                        // The comparison uses the pool entry's shifted end. If its shifted end is
                        // 30 and the item starts at 30, the item goes right after it; a later
                        // shifted end puts the item before it.
                        if (epos1 - item1.getEndPositionShift() > pos2) {
                            pool.add(pool.indexOf(item1), item);
                            found = true;
                            source.remove(item);
                            i--;
                            break;
                        } else if (epos1 - item1.getEndPositionShift() == pos2) {
                            pool.add(pool.indexOf(item1) + 1, item);
                            found = true;
                            source.remove(item);
                            i--;
                            break;
                        } else if (pool.indexOf(item1) == pool.size() - 1) {
                            pool.add(item);
                            found = true;
                            source.remove(item);
                            i--;
                            break;
                        }
                    }
                    // 重叠包含结束段落
                    else if (end2.equals(start1)) {
                        // The item goes before a pool entry that starts at or after the item's
                        // shifted end.
                        if (pos1 >= epos2 - item.getEndPositionShift()) {
                            pool.add(pool.indexOf(item1), item);
                            found = true;
                            source.remove(item);
                            i--;
                            break;
                        } else if (pool.indexOf(item1) == pool.size() - 1) {
                            pool.add(item);
                            found = true;
                            source.remove(item);
                            i--;
                            break;
                        }
                    } else if (end2.equals(end1)) {
                        // Entries with the same end id are ordered by shifted end, and an item
                        // whose shifted end is not greater goes first.
                        if (epos1 - item1.getEndPositionShift() >= epos2 - item.getEndPositionShift()) {
                            pool.add(pool.indexOf(item1), item);
                            found = true;
                            source.remove(item);
                            i--;
                            break;
                        } else if (pool.indexOf(item1) == pool.size() - 1) {
                            pool.add(item);
                            found = true;
                            source.remove(item);
                            i--;
                            break;
                        }
                    } else {
                        // With non-empty, unrelated ids, the item is appended at the first pool
                        // entry compared, without scanning further.
                        pool.add(item);
                        found = true;
                        source.remove(item);
                        i--;
                        break;
                    }
                } else if (pool.indexOf(item1) == pool.size() - 1) {
                    pool.add(item);
                    found = true;
                    source.remove(item);
                    i--;
                    break;
                }
            }
            // The scan stops after one placement; the recursion below handles the rest.
            if (found) {
                break;
            }
        }
        if (source.size() > 0) {
            mergeInto(pool, source);
        }
    }
}
