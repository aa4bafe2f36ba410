/*
 * Turns an EventMonitor into XML text and back for the stored monitor property. marshal writes the
 * whole object with JAXB, while unmarshal first parses the text with dom4j only to read the root
 * element name, then lets JAXB build the matching subclass.
 */
package com.g1.dcg.graph.monitor;

import com.pb.spectrum.api.persistence.FieldConverter;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXB;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Customized field converter for EventMonitor
 * 
 *
 */
public class MonitorFieldConverter implements FieldConverter<EventMonitor, String> {

    @Override
    public String marshal(EventMonitor value) {
        StringWriter writer = new StringWriter();
        JAXB.marshal(value, writer);
        return writer.toString();
    }

    @Override
    public EventMonitor unmarshal(String value) {
        StringReader reader = new StringReader(value);
        // Pick the concrete monitor class from the root element name.
        try {
            SAXReader saxReader = new SAXReader();
            // A DOCTYPE declaration makes the parse fail. That failure, like an unknown root name,
            // yields null, which MonitorPersistenceManager.listMonitorNames treats as a record to
            // delete.
            saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // The parse gets its own reader, so the one above is still unread when JAXB consumes
            // it.
            Document document = saxReader.read(new StringReader(value));
            switch (document.getRootElement().getName()) {
            case "edgeMonitor":
                return JAXB.unmarshal(reader, EdgeMonitor.class);
            case "nodeMonitor":
                return JAXB.unmarshal(reader, NodeMonitor.class);
            default:
                return null;
            }
        } catch (DocumentException | SAXException e) {
            return null;
        }
    }
}
