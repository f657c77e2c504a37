// Small working replacement for the HTML engine's InetHtmlEditorKit: the Swing HTML editor kit that creates
// InetHtmlDocuments and the views of the engine.
package com.inet.html;

import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;

/**
 * The editor kit for HTML.
 */
public class InetHtmlEditorKit extends HTMLEditorKit {

    private static final long serialVersionUID = 1L;

    @Override
    public InetHtmlDocument createDefaultDocument() {
        InetHtmlDocument doc = new InetHtmlDocument();
        doc.setParser( getParser() );
        doc.setAsynchronousLoadPriority( 4 );
        doc.setTokenThreshold( 100 );
        return doc;
    }

    @Override
    public ViewFactory getViewFactory() {
        return new InetHtmlFactory( null, new InetHtmlFactory.DefaultFontFactory() );
    }
}
