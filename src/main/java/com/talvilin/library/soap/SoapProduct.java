/*
 * Maps one product record from a SOAP response onto fields and writes it back as SOAP XML. The
 * Node constructor reads each child tag through parseTag. It builds the inventory list from the
 * children of the first Inventory element and the price-tier list from the children of the first
 * PriceTiers element, and it folds those tiers into the quantityPricing string. getXML writes the
 * scalar fields as typed elements and rebuilds the tier array from that string, not from the tier
 * list. So setQuantityPricing changes what is sent, while setPriceTierList does not.
 */
package com.talvilin.library.soap;

import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.struct.ProductItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoapProduct extends SoapObject
{
	/**
	 * Filled by the Node constructor with one entry per element child of the first Inventory
	 * element; getXML does not write it.
	 */
	private List<SoapProductInventory> InventoryList;
	/**
	 * Holds every element-typed tier, including those whose qty or price is empty and which are
	 * therefore left out of quantityPricing.
	 */
	private List<SoapProductPriceTier> PriceTierList;

	private String ProductRefNum ;
	private String Category;
	/**
	 * The Node constructor never reads a MaxQuantity tag, so the value stays 0 unless
	 * setMaxQuantity is called; getXML still writes it.
	 */
	private int MinQuantity;
	private int MaxQuantity;
	private boolean Enabled;
	private boolean PhysicalGood;
	private String ProductID;
	private String SKU;
	private String UPC;
	private String Name;
	private String Description;
	/**
	 * Set at construction from the JSON block in Description; getMinAge() recomputes it from the
	 * current Description instead of reading this field.
	 */
	private int MinAge;
	private String Model;
	private String DateAvailable;
	private String DateCreated;
	private String DateModified;
	private String Manufacturer;
	private String ImageURL;
	private String ProductURL;
	private CurrencyAmount Weight;
	private CurrencyAmount ShipWeight;
	private CurrencyAmount Price;
	private CurrencyAmount WholesalePrice;
	private CurrencyAmount ListPrice;
	private String TaxClass;
	/**
	 * Tiers as "qty@$price" joined by ", ". For example, tiers (10, 9.50) and (20, 9.00) give
	 * "10@$9.50, 20@$9.00". getXML parses this string back into the PriceTiers array.
	 */
	private String quantityPricing;

	public String getTaxClass() {
		return TaxClass;
	}

	public void setTaxClass(String taxClass) {
		TaxClass = taxClass;
	}

	public String getProductRefNum() {
		return ProductRefNum;
	}

	public void setProductRefNum(String productRefNum) {
		ProductRefNum = productRefNum;
	}

	public String getCategoryName() {
		return Category;
	}

	public void setCategoryName(String categoryName) {
		Category = categoryName;
	}

	public int getMinQuantity() {
		return MinQuantity;
	}

	public void setMinQuantity(int minQuantity) {
		MinQuantity = minQuantity;
	}

	public int getMaxQuantity() {
		return MaxQuantity;
	}

	public void setMaxQuantity(int maxQuantity) {
		MaxQuantity = maxQuantity;
	}

	public boolean isEnabled() {
		return Enabled;
	}

	public void setEnabled(boolean enabled) {
		Enabled = enabled;
	}

	public boolean isPhysicalGood() {
		return PhysicalGood;
	}

	public void setPhysicalGood(boolean physicalGood) {
		PhysicalGood = physicalGood;
	}

	public String getProductID() {
		return ProductID;
	}

	public void setProductID(String productId) {
		ProductID = productId;
	}

	public String getSKU() {
		return SKU;
	}

	public void setSKU(String sku) {
		SKU = sku;
	}

	public String getUPC() {
		return UPC;
	}

	public void setUPC(String upc) {
		UPC = upc;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public String getModel() {
		return Model;
	}

	public void setModel(String model) {
		Model = model;
	}

	public String getDateAvailable() {
		return DateAvailable;
	}

	public void setDateAvailable(String dateAvailable) {
		DateAvailable = dateAvailable;
	}

	public String getManufacturer() {
		return Manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		Manufacturer = manufacturer;
	}

	public String getImageURL() {
		return ImageURL;
	}

	public void setImageURL(String imageUrl) {
		ImageURL = imageUrl;
	}

	public String getProductURL() {
		return ProductURL;
	}

	public void setProductURL(String productUrl) {
		ProductURL = productUrl;
	}

	public CurrencyAmount getWeight() {
		return Weight;
	}

	public void setWeight(CurrencyAmount amount) {
		Weight = amount;
	}

	public CurrencyAmount getShipWeight() {
		return ShipWeight;
	}

	public void setShipWeight(CurrencyAmount amount) {
		ShipWeight = amount;
	}

	public CurrencyAmount getPrice() {
		return Price;
	}

	public void setPrice(CurrencyAmount amount) {
		Price = amount;
	}

	public CurrencyAmount getWholesalePrice() {
		return WholesalePrice;
	}

	public void setWholesalePrice(CurrencyAmount amount) {
		WholesalePrice = amount;
	}

	public CurrencyAmount getListPrice() {
		return ListPrice;
	}

	public void setListPrice(CurrencyAmount amount) {
		ListPrice = amount;
	}

	public String getDateCreated() {
		return DateCreated;
	}

	public void setDateCreated(String dateCreated) {
		DateCreated = dateCreated;
	}

	public String getDateModified() {
		return DateModified;
	}

	public void setDateModified(String dateModified) {
		DateModified = dateModified;
	}

	public List<SoapProductInventory> getInventoryList() {
		return InventoryList;
	}

	public void setInventoryList(List<SoapProductInventory> inventoryList) {
		InventoryList = inventoryList;
	}

	public List<SoapProductPriceTier> getPriceTierList() {
		return PriceTierList;
	}

	public void setPriceTierList(List<SoapProductPriceTier> priceTierList) {
		PriceTierList = priceTierList;
	}

	/**
	 * Expects node to be a DOM Element, because it is cast for the tag lookups below.
	 * getElementsByTagName searches all descendants, so only the first Inventory or PriceTiers
	 * element in document order is used.
	 */
	public SoapProduct(Node node)
	{
		log("SoapProduct = " + node.getTextContent());
		ProductRefNum = parseTag("ProductRefNum", node);
		Category = parseTag("Category", node);
		// An empty category is stored as "(Unfiled)" rather than as an empty name.
		if(Category.length() == 0)
			Category = "(Unfiled)";
		MinQuantity = parseIntegerTag("MinQuantity", node);
		Enabled = Boolean.parseBoolean(parseTag("Enabled", node));
		PhysicalGood = Boolean.parseBoolean(parseTag("PhysicalGood", node));
		ProductID = parseTag("ProductID", node);
		SKU = parseTag("SKU", node);
		UPC = parseTag("UPC", node);
		Name = parseTag("Name", node);
		Description = parseTag("Description", node);
		// Reads minAge from the last {...} block of the description; see getMinAge.
		MinAge = getMinAge(Description);
		Model = parseTag("Model", node);
		DateAvailable = parseTag("DateAvailable", node);
		DateCreated = parseTag("Created", node);
		DateModified = parseTag("Modified", node);
		Manufacturer = parseTag("Manufacturer", node);
		ImageURL = parseTag("ImageURL", node);
		ProductURL = parseTag("URL", node);

		Weight = new CurrencyAmount(parseTag("Weight", node));
		ShipWeight = new CurrencyAmount(parseTag("ShipWeight", node));
		Price = new CurrencyAmount(parseTag("Price", node));
		// Only Price is given precision 2; the other amounts keep the precision the CurrencyAmount
		// constructor gives them.
		Price.setPrecision(2);
		WholesalePrice = new CurrencyAmount(parseTag("WholesalePrice", node));
		ListPrice = new CurrencyAmount(parseTag("ListPrice", node));
		TaxClass = parseTag("TaxClass", node);
		NodeList inventoryArray = null;
		// Get Inventory Records
		NodeList temp = ((Element) node).getElementsByTagName("Inventory");
		if (temp != null) {
			// Only the children of the first match are used; with no Inventory element the count
			// is 0 and the list stays empty.
			inventoryArray = temp.item(0) != null ? temp.item(0).getChildNodes() : null;
		}
		int inventoryCount = inventoryArray != null ? inventoryArray.getLength() : 0;


		log("Name = " + Name);
		log("Inventory Count = " + inventoryCount);
		int l;
		SoapProductInventory inv;
		setInventoryList(new ArrayList<SoapProductInventory>());
		for (l = 0; l < inventoryCount; l++) {
			// Child lists include the whitespace text nodes between elements; only element nodes
			// become inventory records.
			if (inventoryArray.item(l).getNodeType() != Node.ELEMENT_NODE) continue;
			inv = new SoapProductInventory(inventoryArray.item(l));
			getInventoryList().add(inv);
		}

		// Price Tiers
		NodeList priceTierArray = null;
		temp = ((Element) node).getElementsByTagName("PriceTiers");
		if (temp != null) {
			log("Price Tiers not Null From Gateway, length = " + temp.getLength());
			priceTierArray = temp.item(0) != null ? temp.item(0).getChildNodes() : null;
		}
		int ptCount;
		ptCount = priceTierArray != null ? priceTierArray.getLength() : 0;

		SoapProductPriceTier pinv;
		setPriceTierList(new ArrayList<SoapProductPriceTier>());
		quantityPricing = "";
		log("PtCount = " + ptCount);
		int i;
		// Stops before the last child, which is handled after the loop. Each tier written here is
		// followed by ", ", and non-element children are skipped.
		for (i = 0; i < ptCount - 1; i++) {
			if (priceTierArray.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			pinv = new SoapProductPriceTier(priceTierArray.item(i));


			getPriceTierList().add(pinv);
			// A tier with an empty qty or price is still kept in the list but is left out of the
			// string.
			if(pinv.getQty().isEmpty() == false && pinv.getPrice().isEmpty() == false) {
				quantityPricing += pinv.getQty() + "@$" + pinv.getPrice() + ", ";
			}
			log("quantPricing Build = " + i + " " + quantityPricing);
		}
		// The last tier is added without a trailing separator
		if (ptCount > 0 && priceTierArray.item(ptCount - 1).getNodeType() == Node.ELEMENT_NODE) {
			// Reached only when the last child is an element. If that child is whitespace text
			// instead, the string keeps the ", " the loop appended after the last real tier.
			i = ptCount -1;
			pinv = new SoapProductPriceTier(priceTierArray.item(i));
			getPriceTierList().add(pinv);
			if(pinv.getQty().isEmpty() == false && pinv.getPrice().isEmpty() == false)
				quantityPricing += pinv.getQty() + "@$" + pinv.getPrice();
		}


		log("Name = " + Name);
		log("Quantpricing = " + quantityPricing);
	}

	public SoapProduct()
	{
	}


	/**
	 * Returns the fields as a run of sibling elements with xsi:type attributes and no enclosing
	 * element. Text fields go through escapeXml. The CurrencyAmount fields are written with
	 * toString, so they must be non-null, which the no-arg constructor does not ensure.
	 */
	public String getXML()
	{
		String xml = "";
		String xmlSection;
		xmlSection = String.format("<TaxClass xsi:type=\"xsd:string\">%s</TaxClass>", escapeXml(TaxClass));
		log(xmlSection);
		if ((ProductID != null) && ProductID.equals("")) {
			xmlSection = String.format("<ProductID xsi:type=\"xsd:string\">%s</ProductID>", escapeXml(ProductID));
			log(xmlSection);
			xml += xmlSection;
		}
		xmlSection = String.format("<SKU xsi:type=\"xsd:string\">%s</SKU>", escapeXml(SKU));
		log(xmlSection);
		xml += xmlSection;

		xmlSection = String.format("<UPC xsi:type=\"xsd:string\">%s</UPC>", escapeXml(UPC));
		log(xmlSection);
		xml += xmlSection;

		xmlSection = String.format("<Category xsi:type=\"xsd:string\">%s</Category>", escapeXml(Category));
		log(xmlSection);
		xml += xmlSection;
		xmlSection = String.format("<Enabled xsi:type=\"xsd:boolean\">%s</Enabled>", Boolean.toString(Enabled));
		log(xmlSection);
		xml += xmlSection;

		xmlSection = String.format("<PhysicalGood xsi:type=\"xsd:boolean\">%s</PhysicalGood>", Boolean.toString(PhysicalGood));
		log(xmlSection);
		xml += xmlSection;

		xmlSection = String.format("<Name xsi:type=\"xsd:string\">%s</Name>", escapeXml(Name));
		log(xmlSection);
		xml += xmlSection;

		xmlSection = String.format("<Description xsi:type=\"xsd:string\">%s</Description>", escapeXml(Description));
		log(xmlSection);
		xml += xmlSection;

		xmlSection = String.format("<Weight xsi:type=\"xsd:double\">%s</Weight>", Weight.toString());
		log(xmlSection);
		xml += xmlSection;

		xmlSection = String.format("<ShipWeight xsi:type=\"xsd:double\">%s</ShipWeight>", ShipWeight.toString());
		log(xmlSection);
		xml += xmlSection;

		xmlSection = String.format("<Price xsi:type=\"xsd:double\">%s</Price>", Price.toString());
		log(xmlSection);
		xml += xmlSection;

		xmlSection = String.format("<WholesalePrice xsi:type=\"xsd:double\">%s</WholesalePrice>", WholesalePrice.toString());
		log(xmlSection);
		xml += xmlSection;

		xmlSection = String.format("<ListPrice xsi:type=\"xsd:double\">%s</ListPrice>", ListPrice.toString());
		log(xmlSection);
		xml += xmlSection;

		xmlSection = String.format("<DateAvailable xsi:type=\"xsd:string\">%s</DateAvailable>", escapeXml(DateAvailable));
		log(xmlSection);
		xml += xmlSection;

		xmlSection = String.format("<Manufacturer xsi:type=\"xsd:string\">%s</Manufacturer>", escapeXml(Manufacturer));
		log(xmlSection);
		xml += xmlSection;

		xmlSection = String.format("<MaxQuantity xsi:type=\"xsd:integer\">%d</MaxQuantity>", MaxQuantity);
		log(xmlSection);
		xml += xmlSection;


		xmlSection = String.format("<MinQuantity xsi:type=\"xsd:integer\">%d</MinQuantity>", MinQuantity);
		log(xmlSection);
		xml += xmlSection;

		xmlSection = String.format("<TaxClass xsi:type=\"xsd:string\">%s</TaxClass>", escapeXml(TaxClass));
		log(xmlSection);
		xml += xmlSection;

		//The Price Tier XML will be generated here
		TreeMap<Integer, String> theMap = ProductItem.convertQuantityPricing(quantityPricing);
		// convertQuantityPricing yields a TreeMap keyed by quantity, so items come out in
		// ascending quantity order and a repeated quantity becomes one item. The arrayType count
		// is the map size, which matches the number of items written.
		Set<Integer> theKeys = theMap.keySet();
		xmlSection = String.format("<PriceTiers SOAP-ENC:arrayType=\"ns1:PriceTier[%d]\" xsi:type=\"ns1:PriceTierArray\">", theMap.size());
		log(xmlSection);
		xml += xmlSection;

		int qC;
		String qP;

		Iterator<Integer> it = theKeys.iterator();
		while(it.hasNext())
		{
			// qC is the tier quantity; qP is its price text from quantityPricing, which is escaped
			// before writing.
			qC = it.next();
			qP = theMap.get(qC);

			xmlSection = "<item xsi:type=\"ns1:PriceTier\">";
			log(xmlSection);
			xml += xmlSection;

			xmlSection = String.format("<Qty xsi:type=\"xsd:string\">%s</Qty>", "" + qC);
			xml += xmlSection;
			log(xmlSection);
			xmlSection = String.format("<Price xsi:type=\"xsd:string\">%s</Price>", escapeXml("" + qP));
			log(xmlSection);
			xml += xmlSection;

			xmlSection = "</item>";
			xml += xmlSection;
		}

		xmlSection = "</PriceTiers>";
		xml += xmlSection;

		return xml;
	}




	/**
	 * Replaces the tier string that getXML uses; the price-tier list is not updated to match.
	 */
	public void setQuantityPricing(String quantityPricing)
	{
		this.quantityPricing = quantityPricing;
	}

	public String getQuantityPricing()
	{
		log("Returning Quantity Pricing" + quantityPricing);
		return quantityPricing;
	}

	//Use this function to isolate minAge from Description
	//Useful for situations when it hasn't been isolated yet
	private int getMinAge(String description)
	{
		// Takes the text from the last "{" to the last "}" and parses it as JSON. For example,
		// "Blocks {"minAge":"3"}" yields 3. No braces, braces in the wrong order, invalid JSON, a
		// missing minAge key or a non-integer value all give 0. The result is also stored in the
		// MinAge field.
		int brOpen = description.lastIndexOf("{");
		int brClose = description.lastIndexOf("}") + 1;
		JSONObject jobj = new JSONObject();
		try {
			if (brOpen >= 0 && brClose > brOpen) {
				String json = description.substring(brOpen, brClose);
				jobj = new JSONObject(json);
				MinAge = Integer.parseInt(jobj.getString("minAge"));
			} else
				MinAge = 0;
		} catch (JSONException | NumberFormatException e) {
			MinAge = 0;
		}

		return MinAge;
	}

	/**
	 * Recomputes from the current description on each call; a null description throws
	 * NullPointerException at lastIndexOf.
	 */
	public int getMinAge() {
		return getMinAge(getDescription());
	}





	private void log(String msg)
	{
	}

	/**
	 * Replaces "&" first so the entities added by the later replacements are not escaped again; in
	 * the opposite order, "<" would end up as "&amp;lt;". A null value is returned unchanged, and
	 * %s then formats it as the text null.
	 */
	private static String escapeXml(String value)
	{
		if (value == null)
			return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

}
