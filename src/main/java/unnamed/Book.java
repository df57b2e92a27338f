package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import com.selrefen.ereader.epub.entity.ManifestItem;
import com.selrefen.ereader.epub.entity.NavPoint;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The opened EPUB book: a zip with META-INF/container.xml, the OPF package (manifest and spine)
 * and the NCX table of contents. Resources are named by their path from the zip root
 * ("OEBPS/text/chapter1.xhtml") and by the Uri "file:///" + that path, the base URL the chapters
 * are loaded under, so the WebView asks for a chapter's images and style sheets by those Uris.
 * A path that is no file is read from the app's assets (the bundled sample books). The static
 * codes name the customer and the product whose book is open.
 */
public class Book {
	public static String customerCode;
	public static String productCode;

	private final ZipFile zip;
	private final ArrayList<ManifestItem> spines = new ArrayList<ManifestItem>();
	/** Media type by zip path, from the manifest. */
	private final HashMap<String, String> mediaTypes = new HashMap<String, String>();
	private final TableOfContents tableOfContents = new TableOfContents();
	private String title;
	private String coverImagePath;
	private int totalPageCount = -1;

	/** The book's table of contents, the NCX navPoints in document order. */
	public static class TableOfContents {
		private final ArrayList<NavPoint> navPoints = new ArrayList<NavPoint>();

		public ArrayList<NavPoint> getNavPoints() {
			return navPoints;
		}
	}

	/** Opens the EPUB; throws IOException when the file is missing or is not an EPUB. */
	public Book(Context context, String path) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			// A path with no file is taken as an asset path and copied to the cache under its file
			// name, so two assets with one name share a cache file.
			file = copyAsset(context, path);
		}
		zip = new ZipFile(file);
		try {
			XmlPullParser parser = parser("META-INF/container.xml");
			String opfPath = null;
			// Only the first rootfile is read.
			while (opfPath == null && parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG && "rootfile".equals(parser.getName())) {
					opfPath = parser.getAttributeValue(null, "full-path");
				}
			}
			readPackage(opfPath);
		} catch (XmlPullParserException e) {
			// The zip is closed before the error leaves the constructor, since no Book is returned
			// to close it.
			close();
			throw new IOException("Not an EPUB: " + path, e);
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	private static File copyAsset(Context context, String path) throws IOException {
		File file = new File(context.getCacheDir(), new File(path).getName());
		InputStream in = context.getAssets().open(path);
		OutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[8192];
		// read gives -1 at the end of the stream.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		out.close();
		in.close();
		return file;
	}

	private XmlPullParser parser(String path) throws IOException, XmlPullParserException {
		ZipEntry entry = zip.getEntry(path);
		if (entry == null) {
			throw new IOException("Not an EPUB: no " + path);
		}
		XmlPullParser parser = Xml.newPullParser();
		// With namespaces on, getName gives local names, so "rootfile" and "item" match whatever
		// prefix the file uses.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(zip.getInputStream(entry), null);
		return parser;
	}

	/** Reads the OPF manifest and spine, then the NCX the manifest names. */
	private void readPackage(String opfPath) throws IOException, XmlPullParserException {
		if (opfPath == null) {
			throw new IOException("Not an EPUB: no package in container.xml");
		}
		// The folder keeps its slash: "OEBPS/content.opf" gives "OEBPS/", and an OPF at the zip
		// root gives no folder.
		String opfDir = opfPath.substring(0, opfPath.lastIndexOf('/') + 1);
		HashMap<String, ManifestItem> items = new HashMap<String, ManifestItem>();
		String ncxPath = null;
		XmlPullParser parser = parser(opfPath);
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if ("item".equals(parser.getName())) {
				String href = resolve(opfDir, parser.getAttributeValue(null, "href"));
				String mediaType = parser.getAttributeValue(null, "media-type");
				items.put(parser.getAttributeValue(null, "id"),
						new ManifestItem(parser.getAttributeValue(null, "id"), href, mediaType));
				mediaTypes.put(href, mediaType);
				// If several items have this type, the last one is read as the NCX.
				if ("application/x-dtbncx+xml".equals(mediaType)) {
					ncxPath = href;
				}
			} else if ("itemref".equals(parser.getName())) {
				// Relies on the manifest coming before the spine; an idref missing from the
				// manifest adds null.
				spines.add(items.get(parser.getAttributeValue(null, "idref")));
			}
		}
		if (ncxPath != null) {
			readNavPoints(ncxPath);
		}
	}

	/** Each navPoint's label comes before its content, so the last text read labels the content. */
	private void readNavPoints(String ncxPath) throws IOException, XmlPullParserException {
		String ncxDir = ncxPath.substring(0, ncxPath.lastIndexOf('/') + 1);
		String label = "";
		XmlPullParser parser = parser(ncxPath);
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if ("text".equals(parser.getName())) {
				label = parser.nextText().trim();
			} else if ("content".equals(parser.getName())) {
				String src = parser.getAttributeValue(null, "src");
				// The fragment is split off before resolving, since resolve decodes and splits the
				// path, and it is added back to the Uri after.
				int hash = src.indexOf('#');
				Uri uri = pathToUri(resolve(ncxDir, hash < 0 ? src : src.substring(0, hash)));
				if (hash >= 0) {
					uri = uri.buildUpon().fragment(src.substring(hash + 1)).build();
				}
				tableOfContents.getNavPoints().add(new NavPoint(label, uri));
			}
		}
	}

	/** The zip path of href relative to the folder dir ("OEBPS/"), with "." and ".." resolved. */
	private static String resolve(String dir, String href) {
		LinkedList<String> parts = new LinkedList<String>();
		// Decoding first lets "a%20b.xhtml" match the entry "a b.xhtml". "OEBPS/text/" with
		// "../images/a.png" gives "OEBPS/images/a.png", and a ".." above the root is dropped.
		for (String part : (dir + Uri.decode(href)).split("/")) {
			if ("..".equals(part)) {
				if (!parts.isEmpty()) {
					parts.removeLast();
				}
			} else if (part.length() > 0 && !".".equals(part)) {
				parts.add(part);
			}
		}
		return TextUtils.join("/", parts);
	}

	/** The zip path of a resource Uri ("file:///OEBPS/a.css" gives "OEBPS/a.css"). */
	public static String uriToPath(Uri uri) {
		// Drops the leading slash of the path.
		return uri.getPath().substring(1);
	}

	/** The Uri of a zip path, "file:///" + path. */
	public static Uri pathToUri(String path) {
		return Uri.fromFile(new File("/" + path));
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCoverImagePath() {
		return coverImagePath;
	}

	public void setCoverImagePath(String coverImagePath) {
		this.coverImagePath = coverImagePath;
	}

	/** The pages of the whole book, -1 while unknown. */
	public int getTotalPageCount() {
		return totalPageCount;
	}

	public void setTotalPageCount(int totalPageCount) {
		this.totalPageCount = totalPageCount;
	}

	/** The spine's manifest items in reading order. */
	public ArrayList<ManifestItem> getSpines() {
		return spines;
	}

	public Uri getSpine(int index) {
		return pathToUri(spines.get(index).getHref());
	}

	/** The spine index of a zip path, -1 if it is not in the spine. */
	public int getSpineIndex(String path) {
		for (int i = 0; i < spines.size(); i++) {
			if (spines.get(i).getHref().equals(path)) {
				return i;
			}
		}
		return -1;
	}

	public Uri getFirstResource() {
		// Throws IndexOutOfBoundsException when the spine is empty.
		return getSpine(0);
	}

	/** The spine item after the one at uri, null at the end. */
	public Uri getNextResource(Uri uri) {
		int index = getSpineIndex(uriToPath(uri)) + 1;
		// A uri not in the spine gives 0 here, so null rather than the first item.
		return index > 0 && index < spines.size() ? getSpine(index) : null;
	}

	/** The spine item before the one at uri, null at the start. */
	public Uri getPreviousResource(Uri uri) {
		int index = getSpineIndex(uriToPath(uri)) - 1;
		// A uri not in the spine gives -2, so null.
		return index >= 0 ? getSpine(index) : null;
	}

	public TableOfContents getTableOfContents() {
		return tableOfContents;
	}

	/** The zip entry at uri with its media type, null if the book has none there. */
	public EpubResource getResource(Uri uri) {
		String path = uriToPath(uri);
		InputStream data = getResourceStream(path);
		if (data == null) {
			return null;
		}
		String mimeType = mediaTypes.get(path);
		// A path the manifest does not list gets a type guessed from its name, which may be null.
		return new EpubResource(data, mimeType != null ? mimeType : URLConnection.guessContentTypeFromName(path));
	}

	/** The zip entry at path, null if there is none. */
	public InputStream getResourceStream(String path) {
		ZipEntry entry = zip.getEntry(path);
		try {
			// The caller closes the stream.
			return entry == null ? null : zip.getInputStream(entry);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void close() {
		try {
			zip.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
