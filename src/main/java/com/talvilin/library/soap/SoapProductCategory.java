/*
 * Represents one product category read from a SOAP response. getProductCategories parses a whole
 * response string and builds one category from each element named item, in document order. It does
 * this through the Node constructor, which reads the ProductCategoryRefNum, Name, Created and
 * Modified child tags.
 */
package com.talvilin.library.soap;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SoapProductCategory extends SoapObject
{
    private String ProductCategoryId;
    private String Name;
    private String Created;
    private String Modified;

    public String getProductCategoryId() {
        return ProductCategoryId;
    }

    public void setProductCategoryId(String productCategoryId) {
        ProductCategoryId = productCategoryId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getCreated() {
        return Created;
    }

    public void setCreated(String created) {
        Created = created;
    }

    public String getModified() {
        return Modified;
    }

    public void setModified(String modified) {
        Modified = modified;
    }

    public SoapProductCategory(Node category) {
        // The id field is filled from the ProductCategoryRefNum tag, not from a tag named after
        // the field.
        ProductCategoryId = parseTag("ProductCategoryRefNum", category);
        Name = parseTag("Name", category);
        Created = parseTag("Created", category);
        Modified = parseTag("Modified", category);
    }

    public SoapProductCategory(String refNum, String name, String created, String modified) {
        this.ProductCategoryId = refNum;
        this.Name = name;
        this.Created = created;
        this.Modified = modified;
    }
    public SoapProductCategory() {

    }



    /**
     * The parser is given NO_EXTERNAL_ENTITIES as its entity resolver before parsing.
     * getElementsByTagName matches item elements at any depth, so nested item elements also become
     * categories. Parse and configuration errors propagate to the caller, and a response with no
     * item elements gives an empty list.
     */
    public static ArrayList<SoapProductCategory> getProductCategories(String response)
            throws SAXException, IOException, ParserConfigurationException {
        InputSource is = new InputSource(new StringReader(response));
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setEntityResolver(SoapObject.NO_EXTERNAL_ENTITIES);
        Document doc = builder.parse(is);
        NodeList arrayCategories;
        arrayCategories = doc.getElementsByTagName("item");
        //Loop through nodes and add product categories
        int len = arrayCategories.getLength();
        ArrayList<SoapProductCategory> PC = new ArrayList<SoapProductCategory>(len);
        for (int i = 0; i < len; i++) {
            PC.add(new SoapProductCategory(arrayCategories.item(i)));
        }
        return PC;
    }
}
