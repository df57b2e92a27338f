/*
 * Checks FontResourceParser.readFont and readFontFamily on single elements built with
 * Robolectric's AttributeSetBuilder and resolved through the application's Resources. The cases
 * are a font file with explicit and with default weight and style, a family backed by a font
 * provider, and a family with neither a provider nor font children, which gives null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class FontResourceParserTest {

    private final Resources resources = RuntimeEnvironment.getApplication().getResources();

    /**
     * The built parser starts before the document. Moving to the first START_TAG puts it on the
     * element whose attributes the reader methods read.
     */
    private static XmlResourceParser element(org.robolectric.android.AttributeSetBuilder builder) throws Exception {
        XmlResourceParser parser = (XmlResourceParser) builder.build();
        while (parser.getEventType() != XmlPullParser.START_TAG) {
            parser.next();
        }
        return parser;
    }

    @Test
    public void readsFontFileWeightStyleAndFile() throws Exception {
        XmlResourceParser parser = element(Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.fontWeight, "700")
                .addAttribute(android.R.attr.fontStyle, "italic")
                .addAttribute(android.R.attr.font, "@drawable/placeholder"));
        FontResourceParser.FontFile font = FontResourceParser.readFont(parser, resources);
        assertEquals(700, font.getWeight());
        assertTrue(font.isItalic());
        // The @drawable reference resolves to the app's resource id, and the file name read from
        // it ends with that drawable's png file.
        assertEquals(com.selrefen.ereader.R.drawable.placeholder, font.getResourceId());
        assertTrue(font.getFileName().endsWith("placeholder.png"));

        FontResourceParser.FontFile plain = FontResourceParser.readFont(element(Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.font, "@drawable/placeholder")), resources);
        // With no fontWeight or fontStyle attribute, the reader falls back to weight 400 and not
        // italic.
        assertEquals(400, plain.getWeight());
        assertFalse(plain.isItalic());
    }

    @Test
    public void readsProviderFamilyAndSkipsEmptyFamily() throws Exception {
        XmlResourceParser parser = element(Robolectric.buildAttributeSet()
                .addAttribute(android.support.compat.R.attr.fontProviderAuthority, "com.example.fonts")
                .addAttribute(android.support.compat.R.attr.fontProviderPackage, "com.example")
                .addAttribute(android.support.compat.R.attr.fontProviderQuery, "Serif")
                .addAttribute(android.support.compat.R.attr.fontProviderFetchTimeout, "2000"));
        FontResourceParser.ProviderFamily family =
                (FontResourceParser.ProviderFamily) FontResourceParser.readFontFamily(parser, resources);
        assertEquals("com.example.fonts", family.getRequest().getProviderAuthority());
        assertEquals("Serif", family.getRequest().getQuery());
        // No fetch-strategy attribute is set, so 1 is the value the reader gives by default. The
        // timeout comes straight from the 2000 attribute.
        assertEquals(1, family.getFetchStrategy());
        assertEquals(2000, family.getTimeoutMs());
        // No certificate attribute was given, and the request carries an empty list rather than
        // null.
        assertTrue(family.getRequest().getCertificates().isEmpty());

        // Without a provider and without <font> children there is nothing to load.
        assertNull(FontResourceParser.readFontFamily(element(Robolectric.buildAttributeSet()
                .addAttribute(android.support.compat.R.attr.fontProviderQuery, "Serif")), resources));
    }
}
