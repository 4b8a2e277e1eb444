// Stand-in for Android's default SAXParserFactory, which on a phone gives parsers that process
// namespaces (so handlers receive local names). The JVM's default factory does not, so the host
// names this class with the system property javax.xml.parsers.SAXParserFactory. It is
// namespace-aware unless told otherwise and lets the JDK's built-in factory make the parsers.
package hoststub;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class NamespaceAwareSAXParserFactory extends SAXParserFactory {
    private final Map<String, Boolean> features = new LinkedHashMap<>();
    // The base class leaves XInclude and schema unsupported, so this class keeps them itself.
    private boolean xIncludeAware;
    private Schema schema;

    public NamespaceAwareSAXParserFactory() {
        setNamespaceAware(true);
    }

    private SAXParserFactory configuredDelegate()
            throws SAXNotRecognizedException, SAXNotSupportedException {
        SAXParserFactory delegate = SAXParserFactory.newDefaultInstance();
        delegate.setNamespaceAware(isNamespaceAware());
        delegate.setValidating(isValidating());
        delegate.setXIncludeAware(xIncludeAware);
        if (schema != null) {
            delegate.setSchema(schema);
        }
        for (Map.Entry<String, Boolean> feature : features.entrySet()) {
            try {
                delegate.setFeature(feature.getKey(), feature.getValue());
            } catch (ParserConfigurationException e) {
                throw new SAXNotSupportedException(e.getMessage());
            }
        }
        return delegate;
    }

    @Override
    public void setXIncludeAware(boolean state) {
        xIncludeAware = state;
    }

    @Override
    public boolean isXIncludeAware() {
        return xIncludeAware;
    }

    @Override
    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    @Override
    public Schema getSchema() {
        return schema;
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return configuredDelegate().newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        // Let the JDK's factory judge the feature now, so an unknown one fails here as it would.
        SAXParserFactory check = SAXParserFactory.newDefaultInstance();
        check.setFeature(name, value);
        features.put(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        Boolean value = features.get(name);
        if (value != null) {
            return value;
        }
        return configuredDelegate().getFeature(name);
    }
}
