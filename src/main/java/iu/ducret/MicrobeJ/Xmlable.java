package iu.ducret.MicrobeJ;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An object that writes itself as an XML element and reads an equal object back from one.
 */
public interface Xmlable {

    /**
     * The element must be created by document; DOM refuses to append nodes owned by another
     * document.
     */
    Element getElement(Document document);

    Object getObject(Element element);
}
