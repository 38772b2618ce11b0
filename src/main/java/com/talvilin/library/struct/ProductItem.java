package com.talvilin.library.struct;

import android.util.Log;

import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.soap.SoapProduct;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product record whose values, including flags, prices and weights, are all held as strings and
 * converted only in toSoapProduct.
 */
public class ProductItem implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable; changing it makes previously serialized
	 * objects fail to deserialize.
	 */
	private static final long serialVersionUID = -4875019044346605074L;

	/**
	 * The trailing Z renders the zone as a signed four-digit offset such as "-0700", not as a zone
	 * name.
	 */
	public static final String FORMAT_DATETIME = "yyyy-MM-dd'T'HH:mm:ssZ";

	private String priceAfterQuant = null;

	private boolean enabled;
	private String refNum;
	private String active;
	private String allowPreorder;
	private String weight;
	private String dateAvailable;
	private String name;
	private String physicalGood;
	private String price;
	private String priceCost;
	private String priceList;
	private String dateCreated;
	private String description;
	private String dateModified;
	private String sku;
	private String taxable;
	private String thumbNailImage;
	private String upc;
	private String vendor;
	private String categoryName;
	private int minAge;
	private String qtyPricing;
	private String favorite;

	private String shipWeight;
	
	public ProductItem() {
		// One timestamp is shared, so created, modified and available start identical; Locale.US
		// keeps the digits ASCII whatever the device locale.
		String currDate = new SimpleDateFormat(FORMAT_DATETIME, Locale.US).format(new Date());
		refNum = "";
		active = "true";
		allowPreorder = "no";
		dateAvailable = currDate;
		name = "";
		physicalGood = "true";
		price = "0.00";
		priceCost = "0.00";
		priceList = "0.00";
		dateCreated = currDate;
		description = "";
		dateModified = currDate;
		sku = "";
		taxable = "true";
		thumbNailImage = "";
		upc = "";
		vendor = "";
		weight = "0";
		// Placeholder category; the setter keeps it when given null or an empty string.
		categoryName = "(Unfiled)";
		minAge = 0;
		qtyPricing = "";
		favorite = "false";
		shipWeight = "0";
	}

	public ProductItem(String refNum, String active, String allowPreorder, String dateAvailable, String name,
			String physicalGood, String price, String priceCost, String priceList, String dateCreated,
			String description, String dateModified, String sku, String taxable, String thumbNailImage, String upc,
			String vendor, String weight, String categoryName, String favorite, String shipWeight, String qtyPricing) {
		this.refNum = refNum;
		this.active = active;
		this.allowPreorder = allowPreorder;
		this.dateAvailable = dateAvailable;
		this.name = name;
		this.physicalGood = physicalGood;
		this.price = price;
		this.priceCost = priceCost;
		this.priceList = priceList;
		this.dateCreated = dateCreated;
		this.description = description;
		this.dateModified = dateModified;
		this.sku = sku;
		this.taxable = taxable;
		this.thumbNailImage = thumbNailImage;
		this.upc = upc;
		this.vendor = vendor;
		this.weight = weight;
		// A null or empty category leaves the field null here, since this constructor sets no
		// default.
		if (categoryName != null && categoryName.compareTo("") != 0)
			this.categoryName = categoryName;
		// Always 0 here; getMinAge recomputes the age from the description on every call.
		this.minAge = 0;
		this.qtyPricing = qtyPricing;
		this.favorite = favorite;
		this.shipWeight = shipWeight;
	}

	public String getQtyPricing() {
		return qtyPricing;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	/**
	 * @return the refNum
	 */
	public String getRefNum() {
		return refNum;
	}

	/**
	 * @param refNum
	 *            the refNum to set
	 */
	public void setRefNum(String refNum) {
		this.refNum = refNum;
	}

	/**
	 * @return the active
	 */
	public String getActive() {
		return active;
	}

	/**
	 * @param active
	 *            the active to set
	 */
	public void setActive(String active) {
		this.active = active;
	}

	/**
	 * @return the allowPreorder
	 */
	public String getAllowPreorder() {
		return allowPreorder;
	}

	/**
	 * @param allowPreorder
	 *            the allowPreorder to set
	 */
	public void setAllowPreorder(String allowPreorder) {
		this.allowPreorder = allowPreorder;
	}

	/**
	 * @return the dateAvailable
	 */
	public String getDateAvailable() {
		return dateAvailable;
	}

	/**
	 * @param dateAvailable
	 *            the dateAvailable to set
	 */
	public void setDateAvailable(String dateAvailable) {
		this.dateAvailable = dateAvailable;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the physicalGood
	 */
	public String isPhysicalGood() {
		return physicalGood;
	}

	/**
	 * @param physicalGood
	 *            the physicalGood to set
	 */
	public void setPhysicalGood(String physicalGood) {
		this.physicalGood = physicalGood;
	}

	/**
	 * @return the price
	 */
	public String getPrice() {
		return price;
	}

	/**
	 * @param price
	 *            the price to set
	 */
	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * @return the priceCost
	 */
	public String getPriceCost() {
		return priceCost;
	}

	/**
	 * @param priceCost
	 *            the priceCost to set
	 */
	public void setPriceCost(String priceCost) {
		this.priceCost = priceCost;
	}

	/**
	 * @return the priceList
	 */
	public String getPriceList() {
		return priceList;
	}

	/**
	 * @param priceList
	 *            the priceList to set
	 */
	public void setPriceList(String priceList) {
		this.priceList = priceList;
	}

	/**
	 * @return the dateCreated
	 */
	public String getDateCreated() {
		return dateCreated;
	}

	/**
	 * @param dateCreated
	 *            the dateCreated to set
	 */
	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the dateModified
	 */
	public String getDateModified() {
		return dateModified;
	}

	/**
	 * @param dateModified
	 *            the dateModified to set
	 */
	public void setDateModified(String dateModified) {
		this.dateModified = dateModified;
	}

	/**
	 * @return the sku
	 */
	public String getSku() {
		return sku;
	}

	/**
	 * @param sku
	 *            the sku to set
	 */
	public void setSku(String sku) {
		this.sku = sku;
	}

	/**
	 * @return the taxable
	 */
	public String getTaxable() {
		return taxable;
	}

	/**
	 * @param taxable
	 *            the taxable to set
	 */
	public void setTaxable(String taxable) {
		this.taxable = taxable;
	}

	/**
	 * @return the thumbNailImage
	 */
	public String getThumbNailImage() {
		return thumbNailImage;
	}

	/**
	 * @param thumbNailImage
	 *            the thumbNailImage to set
	 */
	public void setThumbNailImage(String thumbNailImage) {
		this.thumbNailImage = thumbNailImage;
	}

	/**
	 * @return the upc
	 */
	public String getUpc() {
		return upc;
	}

	/**
	 * @param upc
	 *            the upc to set
	 */
	public void setUpc(String upc) {
		this.upc = upc;
	}

	/**
	 * @return the vendor
	 */
	public String getVendor() {
		return vendor;
	}

	/**
	 * @param vendor
	 *            the vendor to set
	 */
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	/**
	 * @return the category
	 */
	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * @param categoryName
	 *            the category to set
	 */
	public void setCategoryName(String categoryName) {
		// Null or empty input is ignored and the previous category is kept.
		if (categoryName != null && categoryName.compareTo("") != 0)
			this.categoryName = categoryName;
	}

	/**
	 * @return the minAge
	 */
	public int getMinAge() {
		// The cached field is overwritten on every call, so editing the description afterwards
		// changes the result.
		minAge = getMinAge(getDescription());
		return minAge;
	}

	/**
	 * Get the Minimum Age from the Product Description
	 */
	private int getMinAge(String desc) {
		// Only the last '{' and last '}' count, so the JSON must be the final brace pair in the
		// text.
		int oBracket = desc.lastIndexOf("{");
		int cBracket = desc.lastIndexOf("}") + 1;

		JSONObject json = new JSONObject();
		int retAge = 0;
		// A brace at index 0 is ignored; setMinAge always writes a space before the JSON, so its
		// own output never starts there.
		if ((oBracket > 0) && (cBracket > oBracket)) {
			try {
				String jsonToParse = desc.substring(oBracket, cBracket);
				json = new JSONObject(jsonToParse);
				retAge = Integer.parseInt(json.getString("minAge"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return retAge;
	}

	/**
	 * Stores the minimum age as JSON at the end of the description.
	 * 
	 * @param minAge
	 *            the minAge to set
	 */
	public void setMinAge(int minAge) {
		// Example: description "Wine" with 21 becomes "Wine {"minAge":"21"}"; the age is stored as
		// a string.
		String desc = getDescription();
		int oBracket = desc.lastIndexOf("{");
		int cBracket = desc.lastIndexOf("}") + 1;

		JSONObject json = new JSONObject();

		try {
			if ((oBracket > 0) && (cBracket > oBracket)) {
				String jsonToParse = desc.substring(oBracket, cBracket);
				// An existing trailing object is reused, so other keys in it survive and only
				// minAge is replaced.
				json = new JSONObject(jsonToParse);
			} else
				json = new JSONObject();
			json.put("minAge", "" + minAge);
		} catch (JSONException e) {
			// If the old JSON cannot be parsed, it is replaced by an object holding only minAge.
			try {
				json = new JSONObject();
				json.put("minAge", "" + minAge);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		// Text before the last '{' is kept and the old JSON is dropped, then the new object is
		// appended after a space.
		desc = ((oBracket > 0) ? desc.substring(0, oBracket) : desc) + " " + json.toString();
		setDescription(desc);
		this.minAge = minAge;
	}

	public String getQuantityPricing() {
		log("Has Quantity Pricing?" + qtyPricing);
		return qtyPricing;
	}

	public TreeMap<Integer, String> getQuantityPricingMap() {
		return convertQuantityPricing(qtyPricing);
	}

	public static TreeMap<Integer, String> convertQuantityPricing(String priceStr) {
		log("Price string = " + priceStr);
		TreeMap<Integer, String> retMap = new TreeMap<Integer, String>();
		if (priceStr == null || priceStr.equals("")) {
			return retMap;
		} else {
			String[] pieces = priceStr.split(", ");
			// e.g. 2@3.50, 3@2.50, 8@2.00
			for (String piece : pieces) {
				// A piece without '@' throws ArrayIndexOutOfBoundsException; a non-integer
				// quantity throws NumberFormatException. A repeated quantity keeps the later
				// price.
				String[] split = piece.split("@");
				retMap.put(Integer.parseInt(split[0]), split[1]);
			}
			return retMap;
		}
	}

	public String convertQuantityPricing(TreeMap<Integer, String> newMap) {
		return null;
	}

	/**
	 * Null is stored as "" so the parser and the SOAP object never see null.
	 */
	public void setQuantityPricing(String quantityPricing) {
		if (quantityPricing == null) {
			log("Setting Null Quantity Pricing for " + name);
			quantityPricing = "";
		}
		log("Price string = " + quantityPricing);
		this.qtyPricing = quantityPricing;
	}

	private static void log(String str) {
		Log.d("ProductItem", str);
	}

	/**
	 * @return the favorite
	 */
	public String getFavorite() {
		return favorite;
	}

	/**
	 * @param favorite
	 *            the favorite to set
	 */
	public void setFavorite(String favorite) {
		this.favorite = favorite;
	}

	/**
	 * @return the shipWeight
	 */
	public String getShipWeight() {
		return shipWeight;
	}

	/**
	 * @param shipWeight
	 *            the shipWeight to set
	 */
	public void setShipWeight(String shipWeight) {
		this.shipWeight = shipWeight;
	}

	/**
	 * Field mapping: active goes to enabled, vendor to manufacturer, priceCost to wholesale price,
	 * priceList to list price, taxable to tax class.
	 */
	public SoapProduct toSoapProduct() {
		SoapProduct i = new SoapProduct();
		i.setProductID(getRefNum());
		i.setSKU(getSku());
		i.setUPC(getUpc());
		i.setCategoryName(getCategoryName());
		i.setEnabled(Boolean.parseBoolean(getActive()));
		i.setPhysicalGood(Boolean.parseBoolean(isPhysicalGood()));
		i.setName(getName());
		i.setDescription(getDescription());
		i.setWeight(new CurrencyAmount(getWeight()));
		i.setShipWeight(new CurrencyAmount(getShipWeight()));
		i.setPrice(new CurrencyAmount(getPrice()));
		i.setWholesalePrice(new CurrencyAmount(getPriceCost()));
		i.setListPrice(new CurrencyAmount(getPriceList()));
		i.setDateAvailable(getDateAvailable());
		i.setManufacturer(getVendor());
		i.setTaxClass(getTaxable());
		i.setQuantityPricing(getQuantityPricing());

		return i;
	}

	/**
	 * Null until setAfterQuantPricing is called; no constructor sets it, and it is not sent in
	 * toSoapProduct.
	 */
	public String getAfterQuantityPricing() {
		return priceAfterQuant;
	}

	public void setAfterQuantPricing(String s) {
		priceAfterQuant = s;
	}
}
