/*
 * Holds an ordered list of SoapProductInventory records and writes them back as SOAP XML. The list
 * can come from an element's Inventory child, from a whole response string in which each item
 * element is one record, or from Inventory structs. Only the string constructor sorts the records
 * by location. toXml wraps each record's own XML in a ProductInventory element and joins them.
 */
package com.talvilin.library.soap;

import com.talvilin.library.struct.Inventory;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SoapProductInventoryArray extends SoapObject implements Serializable {
    private static final String TAG = "SoapProductInventoryArray";
    private static final long serialVersionUID = -98372129548935941L;

    /**
     * Set by every constructor and replaced by setInventoryList; toXml needs it to be non-null.
     */
    private List<SoapProductInventory> mInventoryList;

    /**
     * The argument is cast to Element, so it must be a node that also implements NodeList. Only
     * the children of the first Inventory descendant are read, and whitespace text children are
     * skipped, so the list can end up shorter than its initial capacity.
     */
    public SoapProductInventoryArray(NodeList response) {
        NodeList inventoryArray = null;
        // Get Inventory Records
        NodeList temp = ((Element) response).getElementsByTagName("Inventory");
        if (temp != null) {
            inventoryArray = (temp.item(0) != null) ? temp.item(0).getChildNodes() : null;
        }
        int inventoryCount = (inventoryArray != null) ? inventoryArray.getLength() : 0;

        mInventoryList = new ArrayList<>(inventoryCount);
        for (int l = 0; l < inventoryCount; l++) {
            if (inventoryArray.item(l).getNodeType() != Node.ELEMENT_NODE) continue;
            SoapProductInventory inv = new SoapProductInventory(inventoryArray.item(l));
            mInventoryList.add(inv);
        }
    }

    /**
     * Every item element in the response, at any depth, becomes one record. The list is then
     * sorted with SoapProductInventory.compareTo, so each record needs a non-null location. The
     * parser uses NO_EXTERNAL_ENTITIES as its entity resolver, and parse errors propagate to the
     * caller.
     */
    public SoapProductInventoryArray(String response) throws SAXException, IOException, ParserConfigurationException {
        InputSource is = new InputSource(new StringReader(response));
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setEntityResolver(SoapObject.NO_EXTERNAL_ENTITIES);
        Document doc = builder.parse(is);
        NodeList inventoryArray = doc.getElementsByTagName("item");
        if (inventoryArray != null) {
            int len = inventoryArray.getLength();
            mInventoryList = new ArrayList<>(len);
            for (int i = 0; i < len; i++) {
                mInventoryList.add(new SoapProductInventory(inventoryArray.item(i)));
            }
            Collections.sort(mInventoryList);
        } else {
            mInventoryList = new ArrayList<>(0);
        }
    }

    /**
     * Keeps the order of the given list and converts each Inventory through the copying
     * constructor.
     */
    public SoapProductInventoryArray(List<Inventory> list) {
        mInventoryList = new ArrayList<>(list.size());
        for (Inventory inventory : list) {
            mInventoryList.add(new SoapProductInventory(inventory));
        }
    }

    public List<SoapProductInventory> getInventoryList() {
        return mInventoryList;
    }

    public void setInventoryList(List<SoapProductInventory> list) {
        mInventoryList = list;
    }

    /**
     * Each record becomes a ProductInventory element around its toXml output; an empty list gives
     * an empty string.
     */
    public String toXml() {
        StringBuilder xmlBuilder = new StringBuilder();
        for (SoapProductInventory item : mInventoryList) {
            xmlBuilder.append(String.format("<ProductInventory xsi:type=\"ns1:ProductInventory\">%s</ProductInventory>", item.toXml()));
        }
        return xmlBuilder.toString();
    }

    private void log(String message) {
    }

}
