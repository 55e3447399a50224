package com.garrorel.animeradio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.XMLReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Robolectric has no native expat, which android.util.Xml.parse reads with on a device: here it
 * reads with the JDK's SAX parser. Named in src/test/resources/robolectric.properties.
 */
@Implements(android.util.Xml.class)
public class ShadowXml {
    @Implementation
    protected static XMLReader newXMLReader() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newSAXParser().getXMLReader();
    }
}
