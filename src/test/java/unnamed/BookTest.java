/*
 * Builds small epub zips in the cache directory and checks how Book reads them. Paths from the
 * container, OPF and NCX resolve relative to the file that names them and are percent-decoded. The
 * spine keeps itemref order, nested navPoints flatten into one list in document order, and input
 * that is not a readable epub makes the constructor throw IOException. zip writes its alternating
 * name and content arguments as entries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.Uri;

import com.selrefen.ereader.epub.entity.NavPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void resolvesPackagePathsAndFlattensTheNcx() throws IOException {
		Book book = new Book(context, zip("book.epub",
				"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OPS/pkg/book.opf\"/></rootfiles></container>",
				"OPS/pkg/book.opf", "<opf:package xmlns:opf=\"http://www.idpf.org/2007/opf\"><opf:manifest>"
						+ "<opf:item id=\"a\" href=\"../text/part%20one.xhtml\" media-type=\"application/xhtml+xml\"/>"
						+ "<opf:item id=\"b\" href=\"./b.xhtml\" media-type=\"application/xhtml+xml\"/>"
						+ "<opf:item id=\"toc\" href=\"nav/toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
						+ "</opf:manifest><opf:spine toc=\"toc\"><opf:itemref idref=\"b\"/><opf:itemref idref=\"a\"/></opf:spine></opf:package>",
				"OPS/pkg/nav/toc.ncx", "<ncx><docTitle><text>Book</text></docTitle><navMap>"
						+ "<navPoint><navLabel><text> Part one </text></navLabel><content src=\"../../text/part%20one.xhtml\"/>"
						+ "<navPoint><navLabel><text>Section</text></navLabel><content src=\"../../text/part%20one.xhtml#s1\"/></navPoint>"
						+ "</navPoint><navPoint><navLabel><text>B</text></navLabel><content src=\"../b.xhtml\"/></navPoint></navMap></ncx>",
				"OPS/text/part one.xhtml", "<html/>"));

		// The spine follows itemref order, b then a: "./b.xhtml" under OPS/pkg gives
		// OPS/pkg/b.xhtml, and "../text/part%20one.xhtml" gives "OPS/text/part one.xhtml".
		assertEquals("OPS/pkg/b.xhtml", book.getSpines().get(0).getHref());
		assertEquals("OPS/text/part one.xhtml", book.getSpines().get(1).getHref());
		assertEquals(1, book.getSpineIndex("OPS/text/part one.xhtml"));
		// A path outside the spine gives -1.
		assertEquals(-1, book.getSpineIndex("OPS/pkg/book.opf"));
		// Next and previous follow spine order and give null past either end.
		assertEquals(book.getSpine(1), book.getNextResource(book.getFirstResource()));
		assertNull(book.getNextResource(book.getSpine(1)));
		assertNull(book.getPreviousResource(book.getFirstResource()));

		ArrayList<NavPoint> toc = book.getTableOfContents().getNavPoints();
		// The nested Section comes right after its parent, giving three points, and the label "
		// Part one " is trimmed.
		assertEquals(3, toc.size());
		assertEquals("Part one", toc.get(0).getLabel());
		assertEquals("s1", toc.get(1).getContentUri().getFragment());
		// uriToPath drops the fragment and decodes %20 back to a space.
		assertEquals("OPS/text/part one.xhtml", Book.uriToPath(toc.get(1).getContentUri()));
		assertEquals("OPS/pkg/b.xhtml", Book.uriToPath(toc.get(2).getContentUri()));

		// the WebView asks for resources by their encoded Uri
		EpubResource part = book.getResource(Uri.parse("file:///OPS/text/part%20one.xhtml"));
		assertEquals("application/xhtml+xml", part.getMimeType());
		// A resource that is not inside the epub gives null.
		assertNull(book.getResource(Uri.parse("file:///android_asset/js/epubreader.js")));
		book.close();
	}

	@Test
	public void whatIsNoEpubThrowsIOException() throws IOException {
		File notZip = new File(context.getCacheDir(), "not.epub");
		FileOutputStream out = new FileOutputStream(notZip);
		out.write("text".getBytes());
		out.close();
		assertThrows(IOException.class, () -> new Book(context, notZip.getPath()));
		// A zip holding only a mimetype entry has no container and also throws.
		assertThrows(IOException.class, () -> new Book(context, zip("empty.epub", "mimetype", "application/epub+zip")));
		assertThrows(IOException.class, () -> new Book(context, "samples/missing.epub"));
	}

	private String zip(String name, String... entries) throws IOException {
		File file = new File(context.getCacheDir(), name);
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		// Arguments alternate name and content, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry(entries[i]));
			zip.write(entries[i + 1].getBytes("UTF-8"));
		}
		zip.close();
		return file.getPath();
	}
}
