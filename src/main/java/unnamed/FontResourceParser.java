package unnamed;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.compat.R;
import android.util.Base64;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for ttf or ttc font files described in xml.
 */
public class FontResourceParser {

    /**
     * Resource parse result.
     *
     * @see #parse(XmlPullParser, Resources)
     */
    public interface FontFamilyResult {}

    /**
     * This class represents the result of font file.
     *
     * A family may consist of more than one font file.
     * @see FontResourceParser#parse(XmlPullParser, Resources)
     */
    public static final class FontFamilyFiles implements FontFamilyResult {
        public final FontFile[] mFonts;

        /**
         * A constructor of this class.
         *
         * @param fonts an array of file used in the family.
         */
        public FontFamilyFiles(FontFile[] fonts) {
            mFonts = fonts;
        }

        /**
         * Returns a list of files required to construct the font family.
         */
        public FontFile[] getFonts() {
            return mFonts;
        }
    }

    /**
     * This class represents the font required for fetching data from a font provider.
     */
    public static final class ProviderFamily implements FontFamilyResult {
        public final FontProviderRequest mRequest;
        public final int mFetchStrategy;
        public final int mTimeoutMs;

        /**
         * A constructor of this class.
         *
         * @param request a request object to fetch a font from the provider.
         * @param fetchStrategy a fetch strategy value.
         * @param timeoutMs a timeout value in milliseconds.
         */
        public ProviderFamily(FontProviderRequest request, int fetchStrategy,
                int timeoutMs) {
            mRequest = request;
            mFetchStrategy = fetchStrategy;
            mTimeoutMs = timeoutMs;
        }

        /**
         * Returns the fetch strategy.
         * @return a fetch strategy value.
         */
        public int getFetchStrategy() {
            return mFetchStrategy;
        }

        /**
         * Returns an object to describe the content of request to the provider.
         * @return a data to request font.
         */
        public FontProviderRequest getRequest() {
            return mRequest;
        }

        /**
         * Returns timeout value in milliseconds.
         * @return timeout value.
         */
        public int getTimeoutMs() {
            return mTimeoutMs;
        }
    }

    /**
     * This class represents a font file entry of a family.
     */
    public static final class FontFile {
        public final String mFileName;
        public int mWeight;
        public boolean mItalic;
        public int mResourceId;

        /**
         * A constructor of this class.
         *
         * @param fileName a location of target font file.
         * @param weight a font weight associated with this font file.
         * @param italic a font style associated with this font file.
         * @param resourceId a resource id if font file is stored in resources. Otherwise 0.
         */
        public FontFile(String fileName, int weight, boolean italic,
                int resourceId) {
            mFileName = fileName;
            mWeight = weight;
            mItalic = italic;
            mResourceId = resourceId;
        }

        /**
         * Returns a location of the font file.
         *
         * @return a file path.
         */
        public String getFileName() {
            return mFileName;
        }

        /**
         * Returns a resource id if font file is stored in resources.
         *
         * @return a resource id. 0 if the font is not in resources.
         */
        public int getResourceId() {
            return mResourceId;
        }

        /**
         * Returns a weight associated with this font file.
         *
         * @return a font weight.
         */
        public int getWeight() {
            return mWeight;
        }

        /**
         * Returns an italic style associated with this font file.
         *
         * @return true if italic style. Otherwise false.
         */
        public boolean isItalic() {
            return mItalic;
        }
    }

    /**
     * Entry point for parser.
     */
    public static FontFamilyResult parse(XmlPullParser parser, Resources resources)
            throws XmlPullParserException, IOException {
        // Passes over the prolog and anything else before the first start tag. A document with no
        // start tag throws.
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG &&
                type != XmlPullParser.END_DOCUMENT) {
            // Empty loop
        }
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        return parseFontFamily(parser, resources);
    }

    /**
     * Precondition: the parser is positioned on a START_TAG. Consumes through the matching END_TAG
     * by counting depth. From <a> in <a><b/></a>, the <b> start makes the depth 2, </b> makes it 1
     * and </a> makes it 0.
     */
    public static void skip(XmlPullParser parser) throws IOException, XmlPullParserException  {
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    public static FontFamilyResult parseFontFamily(XmlPullParser parser, Resources resources)
            throws IOException, XmlPullParserException {
        // Throws unless the current event is a font-family start tag.
        parser.require(XmlPullParser.START_TAG, null, "font-family");
        String tag = parser.getName();
        if (tag.equals("font-family")) {
            return readFontFamily(parser, resources);
        } else {
            skip(parser);
        }
        return null;
    }

    /**
     * Returns a provider request only when authority, package and query are all present. With any
     * of them missing, the family is read as a list of <font> children.
     */
    public static FontFamilyResult readFontFamily(XmlPullParser parser, Resources resources)
            throws IOException, XmlPullParserException {
        TypedArray array =
                resources.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.FontFamily);
        String authority = array.getString(R.styleable.FontFamily_fontProviderAuthority);
        String providerPackage = array.getString(R.styleable.FontFamily_fontProviderPackage);
        String query = array.getString(R.styleable.FontFamily_fontProviderQuery);
        int certsId = array.getResourceId(R.styleable.FontFamily_fontProviderCerts, 0);
        // When the attributes are absent, fetch strategy defaults to 1 and timeout to 500 ms.
        final int fetchStrategy = array.getInteger(R.styleable.FontFamily_fontProviderFetchStrategy,
                1);
        final int timeoutMs = array.getInteger(R.styleable.FontFamily_fontProviderFetchTimeout,
                500);
        // The attribute set reads from the parser's current position, so every attribute must be
        // read before parser.next() moves past this tag.
        array.recycle();
        if (authority != null && providerPackage != null && query != null) {
            // Any children of a provider family are skipped whole.
            while (parser.next() != XmlPullParser.END_TAG) {
                skip(parser);
            }
            List<List<byte[]>> certs = readCertificates(resources, certsId);
            FontProviderRequest request = new FontProviderRequest(authority, providerPackage, query, certs);
            return new ProviderFamily(request, fetchStrategy, timeoutMs);

        }
            List<FontFile> fonts = new ArrayList<>();
            while (parser.next() != XmlPullParser.END_TAG) {
                // Text, comments and end tags of nested elements are passed over; only start tags
                // are examined.
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                String tag = parser.getName();
                if (tag.equals("font")) {
                    fonts.add(readFont(parser, resources));
                } else {
                    skip(parser);
                }
            }
            if (fonts.isEmpty()) {
                // The family does not have any font, ignore.
                return null;
            }
            return new FontFamilyFiles(fonts.toArray(new FontFile[fonts.size()]));
    }

    public static FontFile readFont(XmlPullParser parser, Resources resources)
            throws IOException, XmlPullParserException {
        TypedArray array =
                resources.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.FontFamilyFont);

        // An attribute in the app namespace takes precedence over the android: one. Weight
        // defaults to 400 and style to 0 when both are absent.
        int weightAttr = array.hasValue(R.styleable.FontFamilyFont_fontWeight)
                ? R.styleable.FontFamilyFont_fontWeight
                : R.styleable.FontFamilyFont_android_fontWeight;
        int weight = array.getInt(weightAttr, 400);
        int styleAttr = array.hasValue(R.styleable.FontFamilyFont_fontStyle)
                ? R.styleable.FontFamilyFont_fontStyle
                : R.styleable.FontFamilyFont_android_fontStyle;
        // style 1 is italic, 0 is normal
        boolean isItalic = (1 == array.getInt(styleAttr, 0));
        int fileAttr = array.hasValue(R.styleable.FontFamilyFont_font)
                ? R.styleable.FontFamilyFont_font
                : R.styleable.FontFamilyFont_android_font;
        // The resource id is 0 when the value is a plain string instead of a resource reference.
        // The filename holds the value's string form either way.
        int resourceId = array.getResourceId(fileAttr, 0);
        String filename = array.getString(fileAttr);
        array.recycle();
        // Consumes the rest of the <font> element so the family loop resumes at the next sibling.
        while (parser.next() != XmlPullParser.END_TAG) {
            skip(parser);
        }
        return new FontFile(filename, weight, isItalic, resourceId);
    }

    /**
     * An id of 0 gives an empty list. Otherwise the resource is either an array of string-array
     * references, which gives one inner list per reference, or a single string array, which gives
     * one inner list.
     */
    public static List<List<byte[]>> readCertificates(Resources resources, int certsId) {
        if (certsId == 0) return Collections.<List<byte[]>>emptyList();
        List<List<byte[]>> result = null;

        TypedArray typedArray = resources.obtainTypedArray(certsId);
        if (typedArray.length() > 0) {
            result = new ArrayList<>();
            final boolean isArrayOfCerts
                    = typedArray.getResourceId(0, 0) != 0;
            if (isArrayOfCerts) {
                for (int i = 0; i < typedArray.length(); i++) {
                    int certId = typedArray.getResourceId(i, 0);
                    String[] certsArray = resources.getStringArray(certId);
                    result.add(decodeCertificates(certsArray));
                }
            } else {
                String[] certsArray = resources.getStringArray(certsId);
                result.add(decodeCertificates(certsArray));
            }
        }
        typedArray.recycle();
        // An empty array resource also yields an empty list, so callers never receive null.
        return result == null ? Collections.<List<byte[]>>emptyList() : result;

    }

    /**
     * Decodes each base64 entry with DEFAULT flags. Malformed input throws
     * IllegalArgumentException.
     */
    public static List<byte[]> decodeCertificates(String[] arrayOfCertBase64Strings) {
        List<byte[]> result = new ArrayList<>();

        for (String arrayOfCertBase64String : arrayOfCertBase64Strings) {
            final byte[] certBytes
                    = Base64.decode(arrayOfCertBase64String, Base64.DEFAULT);
            result.add(certBytes);
        }
        return result;
    }
}
