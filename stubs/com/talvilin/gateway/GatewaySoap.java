// Stand-in for the payment gateway: its SOAP operations (requests parsed, replies built from the stored state).
package com.talvilin.gateway;

import com.talvilin.gateway.GatewayServer.Fault;
import com.talvilin.gateway.Merchant.Batch;
import com.talvilin.gateway.Merchant.Customer;
import com.talvilin.gateway.Merchant.PayMethod;
import com.talvilin.gateway.Merchant.Product;
import com.talvilin.gateway.Merchant.Txn;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Part of the gateway stand-in (see GatewayServer): the SOAP calls. The request is parsed with
 * DOM; the method is the element inside Body. Replies are written without whitespace, with
 * unprefixed elements inside an ns1:{method}Response wrapper, in the element orders the app's
 * Soap* parsers need (they take the first descendant of a name): Price before PriceTiers and
 * DateAvailable before Inventory in a product, Created/Modified before PaymentMethods in a
 * customer, and never an item inside an item where a parser collects every item.
 */
final class GatewaySoap {

	private static final String ENV_OPEN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"urn:talvilin\" "
			+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
			+ "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "
			+ "SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><SOAP-ENV:Body>";
	private static final String ENV_CLOSE = "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
	private static final String NOT_FOUND = "20001: Specified transactions was not found.";
	private static final Set<String> BILLING = Set.of("FirstName", "LastName", "Company", "Street", "Street2", "City",
			"State", "Zip", "Country", "Phone", "Fax", "Email");

	private final GatewayServer gw;

	GatewaySoap(GatewayServer gw) { this.gw = gw; }

	static String fault(String message) {
		return ENV_OPEN + "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>" + GatewayServer.xml(message)
				+ "</faultstring></SOAP-ENV:Fault>" + ENV_CLOSE;
	}

	/** Answers one SOAP request; a refusal is thrown as a Fault. */
	String handle(String body) throws Fault {
		Element call = parse(body);
		String method = local(call);
		StringBuilder out = new StringBuilder();
		switch (method) {
			case "openSession": {
				String token = text(call, "SessionToken");
				String id = gw.sessions.containsKey(token) ? token : GatewayServer.randomKey(24);
				gw.sessions.putIfAbsent(id, "");
				typed(out, "SessionId", "xsd:string", id);
				break;
			}
			case "authenticateSession": {
				String id = text(call, "SessionId");
				if (!gw.sessions.containsKey(id)) throw new Fault("Invalid session");
				Merchant m = gw.merchant(text(call, "Username"));
				Element pass = child(call, "Password");
				if (m == null || pass == null || !m.password.equals(pass.getTextContent()))
					throw new Fault("Invalid username or password");
				gw.sessions.put(id, m.user);
				typed(out, "authenticateSessionReturn", "xsd:boolean", "true");
				break;
			}
			case "registerSoftware": {
				String user = gw.sessions.get(text(call, "SessionId"));
				if (user == null) throw new Fault("Invalid session");
				if (user.isEmpty()) throw new Fault("Session is not signed in");
				Merchant m = gw.merchant(user);
				out.append("<registerSoftwareReturn xsi:type=\"ns1:SoftwareRegistration\">");
				el(out, "SourceKey", m.sourceKey);
				el(out, "Pin", m.pin);
				el(out, "SoftwareKey", m.softwareKey);
				out.append("</registerSoftwareReturn>");
				break;
			}
			default:
				operation(token(child(call, "Token")), method, call, out);
		}
		return ENV_OPEN + "<ns1:" + method + "Response>" + out + "</ns1:" + method + "Response>" + ENV_CLOSE;
	}

	/** The merchant of a ueSecurityToken: SourceKey, and PinHash/HashValue = md5(SourceKey + Seed + PIN). */
	private Merchant token(Element t) throws Fault {
		if (t == null) throw new Fault("Security token required");
		Merchant m = gw.bySourceKey(text(t, "SourceKey"));
		if (m == null) throw new Fault("Specified source key not found.");
		Element hash = child(t, "PinHash");
		if (hash == null) throw new Fault("PIN hash required");
		if (!GatewayServer.md5(m.sourceKey + text(hash, "Seed") + m.pin).equalsIgnoreCase(text(hash, "HashValue")))
			throw new Fault("Invalid PIN hash");
		return m;
	}

	private void operation(Merchant m, String method, Element call, StringBuilder out) throws Fault {
		switch (method) {
			case "addProduct": {
				Element e = child(call, "Product");
				if (e == null) throw new Fault("Product required");
				Product p = new Product(m.newProductNum());
				fillProduct(p, e);
				m.productList.add(p);
				typed(out, "ProductRefNum", "xsd:string", p.refNum);
				break;
			}
			case "updateProduct": {
				Product p = product(m, call);
				Element e = child(call, "Product");
				if (e == null) throw new Fault("Product required");
				fillProduct(p, e);
				typed(out, "updateProductReturn", "xsd:boolean", "true");
				break;
			}
			case "deleteProduct":
				m.productList.remove(product(m, call));
				typed(out, "deleteProductReturn", "xsd:boolean", "true");
				break;
			case "searchProducts": {
				List<Product> all = search(m.productList, call, Product::field, "productrefnum");
				List<Product> page = page(all, call);
				out.append("<searchProductsReturn xsi:type=\"ns1:ProductSearchResult\">");
				counts(out, "Products", all.size(), page.size(), call);
				out.append("<Products SOAP-ENC:arrayType=\"ns1:Product[").append(page.size()).append("]\" xsi:type=\"ns1:ProductArray\">");
				for (Product p : page) product(out, p);
				out.append("</Products></searchProductsReturn>");
				break;
			}
			case "getProductCategories":
				out.append("<getProductCategoriesReturn SOAP-ENC:arrayType=\"ns1:ProductCategory[").append(m.categoryList.size())
						.append("]\" xsi:type=\"ns1:ProductCategoryArray\">");
				for (Merchant.Category c : m.categoryList) {
					out.append("<item xsi:type=\"ns1:ProductCategory\">");
					el(out, "ProductCategoryRefNum", c.refNum);
					el(out, "Name", c.name);
					el(out, "Created", Merchant.fmt("yyyy-MM-dd HH:mm:ss", c.created));
					el(out, "Modified", Merchant.fmt("yyyy-MM-dd HH:mm:ss", c.created));
					out.append("</item>");
				}
				out.append("</getProductCategoriesReturn>");
				break;
			case "addProductCategory": {
				Element e = child(call, "ProductCategory");
				String name = e == null ? "" : text(e, "Name");
				if (name.isEmpty()) throw new Fault("Category name required");
				for (Merchant.Category c : m.categoryList)
					if (c.name.equalsIgnoreCase(name)) throw new Fault("Category already exists");
				Merchant.Category c = new Merchant.Category(m.newCategoryNum(), name);
				m.categoryList.add(c);
				typed(out, "ProductCategoryRefNum", "xsd:string", c.refNum);
				break;
			}
			case "deleteProductCategory": {
				String ref = text(call, "ProductCategoryRefNum");
				if (!m.categoryList.removeIf(c -> Integer.toString(c.refNum).equals(ref)))
					throw new Fault("Product category not found");
				typed(out, "deleteProductCategoryReturn", "xsd:boolean", "true");
				break;
			}
			case "getProductInventory":
			case "adjustInventory": {
				Product p = product(m, call);
				Element inv = child(call, "Inventory");
				if (inv == null && method.equals("adjustInventory")) throw new Fault("Inventory required");
				if (inv != null) {
					for (Element e : elements(inv)) {
						String loc = text(e, "InventoryLocation");
						String[] row = null;
						for (String[] r : p.inventory) if (r[0].equalsIgnoreCase(loc)) row = r;
						if (row == null) p.inventory.add(row = new String[] {loc, "0", "0", ""});
						row[1] = quantity(row[1], text(e, "QtyOnHand"));
						row[2] = quantity(row[2], text(e, "QtyOnOrder"));
						if (!text(e, "DateAvailable").isEmpty()) row[3] = text(e, "DateAvailable");
					}
					p.modified = new Date();
				}
				out.append("<").append(method).append("Return SOAP-ENC:arrayType=\"ns1:ProductInventory[").append(p.inventory.size())
						.append("]\" xsi:type=\"ns1:ProductInventoryArray\">");
				for (String[] r : p.inventory) inventory(out, "item", r);
				out.append("</").append(method).append("Return>");
				break;
			}
			case "searchCustomers": {
				List<Customer> all = search(m.customerList, call, Customer::field, "custnum");
				List<Customer> page = page(all, call);
				out.append("<searchCustomersReturn xsi:type=\"ns1:CustomerSearchResult\">");
				counts(out, "Customers", all.size(), page.size(), call);
				out.append("<Customers SOAP-ENC:arrayType=\"ns1:CustomerObject[").append(page.size()).append("]\" xsi:type=\"ns1:CustomerObjectArray\">");
				for (Customer c : page) customer(out, c);
				out.append("</Customers></searchCustomersReturn>");
				break;
			}
			case "addCustomer": {
				Element data = child(call, "CustomerData");
				if (data == null) throw new Fault("Customer data required");
				Element bill = child(data, "BillingAddress");
				if (text(data, "CustomerID").isEmpty() && (bill == null
						|| (text(bill, "FirstName") + text(bill, "LastName") + text(bill, "Company")).isEmpty()))
					throw new Fault("Customer name, company or ID required");
				Customer c = new Customer(m.newCustNum());
				for (Element e : elements(data)) {
					String n = local(e);
					if (n.equals("BillingAddress")) for (Element a : elements(e)) c.billing.put(local(a), a.getTextContent().trim());
					else if (n.equals("PaymentMethods")) for (Element pm : elements(e)) method(m, c, pm);
					else if (!n.equals("CustNum")) c.fields.put(n, e.getTextContent().trim());
				}
				m.customerList.add(c);
				typed(out, "addCustomerReturn", "xsd:integer", c.custNum);
				break;
			}
			case "quickUpdateCustomer": {
				Customer c = customer(m, call);
				Element data = child(call, "UpdateData");
				if (data != null)
					for (Element item : elements(data)) {
						String field = text(item, "Field");
						if (field.isEmpty()) continue;
						(BILLING.contains(field) ? c.billing : c.fields).put(field, text(item, "Value"));
					}
				c.modified = new Date();
				typed(out, "quickUpdateCustomerReturn", "xsd:boolean", "true");
				break;
			}
			case "deleteCustomer":
				m.customerList.remove(customer(m, call));
				typed(out, "deleteCustomerReturn", "xsd:boolean", "true");
				break;
			case "runCustomerTransaction": {
				Customer c = customer(m, call);
				int id = intOf(text(call, "PaymentMethodID"), 0);
				PayMethod p = null;
				for (PayMethod x : c.methods) if ((id == 0 && p == null) || x.methodId == id) p = x;
				if (p == null) throw new Fault("Payment method not found");
				Element params = child(call, "Parameters");
				String command = params == null ? "" : text(params, "Command").toLowerCase(Locale.US);
				boolean credit = command.contains("credit") || command.contains("refund");
				if (p.type.equals("check")) command = credit ? "check:credit" : "check";
				else command = credit ? "cc:credit" : command.contains("auth") ? "cc:authonly" : "cc:sale";
				Txn t = m.newTxn(command);
				t.source = "soap";
				t.custNum = c.custNum;
				t.customerId = c.fields.getOrDefault("CustomerID", "");
				t.billing.putAll(c.billing);
				t.cardHolder = (c.billing.getOrDefault("FirstName", "") + " " + c.billing.getOrDefault("LastName", "")).trim();
				Element d = params == null ? null : child(params, "Details");
				details(t, d);
				Element lines = params == null ? null : child(params, "LineItems");
				if (lines != null)
					for (Element li : elements(lines)) {
						Map<String, String> line = new LinkedHashMap<>();
						for (Element v : elements(li)) line.put(local(v), v.getTextContent().trim());
						t.lineItems.add(line);
					}
				String[] why = Merchant.amountProblem(d == null ? "" : text(d, "Amount"));
				if (!p.type.equals("check")) {
					t.cardNumber = p.cardNumber;
					t.cardExp = p.mmyy();
					t.cardType = Merchant.cardType(p.cardNumber);
					t.avsStreet = p.avsStreet;
					t.avsZip = p.avsZip;
					if (why == null) why = Merchant.cardProblem(t.cardNumber, t.cardExp);
				}
				conclude(m, t, why, params == null ? "" : text(params, "CardCode"));
				response(out, m, t, "runCustomerTransactionReturn");
				break;
			}
			case "runQuickSale": case "runQuickCredit": {
				Txn src = txn(m, call);
				if (src.cardNumber.isEmpty() || !src.giftCard.isEmpty()) throw new Fault("Original transaction has no card to charge");
				Txn t = m.newTxn(method.equals("runQuickCredit") ? "cc:credit"
						: "true".equalsIgnoreCase(text(call, "AuthOnly")) ? "cc:authonly" : "cc:sale");
				t.source = "soap";
				t.cardNumber = src.cardNumber;
				t.cardExp = src.cardExp;
				t.cardType = src.cardType;
				t.cardHolder = src.cardHolder;
				t.avsStreet = src.avsStreet;
				t.avsZip = src.avsZip;
				t.custNum = src.custNum;
				t.customerId = src.customerId;
				t.billing.putAll(src.billing);
				t.shipTo.putAll(src.shipTo);
				Element d = child(call, "Details");
				details(t, d);
				String[] why = Merchant.amountProblem(d == null ? "" : text(d, "Amount"));
				if (why == null) why = Merchant.cardProblem(t.cardNumber, t.cardExp);
				conclude(m, t, why, "");
				response(out, m, t, method + "Return");
				break;
			}
			case "voidTransaction": {
				String problem = m.voidTxn(txn(m, call));
				if (problem != null) throw new Fault(problem);
				typed(out, "voidTransactionReturn", "xsd:boolean", "true");
				break;
			}
			case "getTransaction":
				out.append("<getTransactionReturn xsi:type=\"ns1:TransactionObject\">");
				txnObject(out, m, txn(m, call));
				out.append("</getTransactionReturn>");
				break;
			case "searchTransactions": {
				List<Txn> all = search(m.txns, call, Txn::field, "transid");
				List<Txn> page = page(all, call);
				int[] n = new int[6];
				BigDecimal[] sum = {Merchant.ZERO, Merchant.ZERO, Merchant.ZERO, Merchant.ZERO, Merchant.ZERO, Merchant.ZERO};
				for (Txn t : all) {
					int k = t.resultCode.equals("E") ? 0 : t.resultCode.equals("D") ? 1 : t.status.equals("Voided") ? 5
							: t.typeCode.equals("A") ? 4 : t.saleLike() ? 2 : t.creditLike() ? 3 : -1;
					if (k < 0) continue;
					n[k]++;
					sum[k] = sum[k].add(t.amount);
				}
				out.append("<searchTransactionsReturn xsi:type=\"ns1:TransactionSearchResult\">");
				counts(out, "Transactions", all.size(), page.size(), call);
				String[] names = {"Errors", "Declines", "Sales", "Credits", "AuthOnly", "Voids"};
				for (int i = 0; i < 6; i++) el(out, names[i] + "Count", n[i]);
				for (int i = 0; i < 6; i++) el(out, names[i] + "Amount", amount(sum[i]));
				out.append("<Transactions SOAP-ENC:arrayType=\"ns1:TransactionObject[").append(page.size())
						.append("]\" xsi:type=\"ns1:TransactionObjectArray\">");
				for (Txn t : page) {
					out.append("<item xsi:type=\"ns1:TransactionObject\">");
					txnObject(out, m, t);
					out.append("</item>");
				}
				out.append("</Transactions></searchTransactionsReturn>");
				break;
			}
			case "searchBatches": {
				List<Batch> all = search(m.batchList, call, Batch::field, "batchid");
				List<Batch> page = page(all, call);
				out.append("<searchBatchesReturn xsi:type=\"ns1:BatchSearchResult\">");
				counts(out, "Batches", all.size(), page.size(), call);
				out.append("<Batches SOAP-ENC:arrayType=\"ns1:BatchStatus[").append(page.size()).append("]\" xsi:type=\"ns1:BatchStatusArray\">");
				for (Batch b : page) {
					out.append("<item xsi:type=\"ns1:BatchStatus\">");
					batch(out, m, b);
					out.append("</item>");
				}
				out.append("</Batches></searchBatchesReturn>");
				break;
			}
			case "getBatchStatus":
				out.append("<getBatchStatusReturn xsi:type=\"ns1:BatchStatus\">");
				batch(out, m, batch(m, call));
				out.append("</getBatchStatusReturn>");
				break;
			case "closeBatch": {
				Batch b = batch(m, call);
				if (b.closed != null) throw new Fault("Batch already closed");
				m.closeBatch(b);
				typed(out, "closeBatchReturn", "xsd:boolean", "true");
				break;
			}
			case "getReceipts": {
				String target = text(call, "Target").toLowerCase(Locale.US);
				List<Merchant.Template> list = new ArrayList<>();
				for (Merchant.Template t : m.templates)
					if (target.isEmpty() || target.equals("all") || t.target.equals(target) || t.target.equals("both")) list.add(t);
				out.append("<getReceiptsReturn SOAP-ENC:arrayType=\"ns1:Receipt[").append(list.size()).append("]\" xsi:type=\"ns1:ReceiptArray\">");
				for (Merchant.Template t : list) {
					out.append("<item xsi:type=\"ns1:Receipt\">");
					el(out, "ReceiptRefNum", t.refNum);
					el(out, "Name", t.name);
					el(out, "Target", t.target);
					el(out, "Subject", t.subject);
					el(out, "FromEmail", "receipts@gateway.local");
					el(out, "ContentType", "both");
					el(out, "TemplateText", t.text);
					out.append("</item>");
				}
				out.append("</getReceiptsReturn>");
				break;
			}
			case "emailTransactionReceiptByName": {
				Txn t = txn(m, call);
				Merchant.Template tpl = template(m, call);
				String email = text(call, "Email");
				if (!email.contains("@")) throw new Fault("Invalid email address");
				m.sent.add(new Merchant.Sent(t.refNum, tpl.name, email, "soap", m.render(tpl, t, false)));
				typed(out, "emailTransactionReceiptByNameReturn", "xsd:boolean", "true");
				break;
			}
			case "renderReceiptByName": {
				Txn t = txn(m, call);
				Merchant.Template tpl = template(m, call);
				String type = text(call, "ContentType").toLowerCase(Locale.US);
				boolean html = type.equals("html") || type.equals("text/html");
				if (!html && !type.equals("text") && !type.equals("text/plain")) throw new Fault("20031: Invalid content type");
				String rendered = m.render(tpl, t, html);
				m.sent.add(new Merchant.Sent(t.refNum, tpl.name, "", "render", rendered));
				typed(out, "renderReceiptByNameReturn", "xsd:string",
						Base64.getEncoder().encodeToString(rendered.getBytes(StandardCharsets.UTF_8)));
				break;
			}
			case "getCustomFields":
				out.append("<getCustomFieldsReturn SOAP-ENC:arrayType=\"ns1:FieldValue[").append(m.customFields.size())
						.append("]\" xsi:type=\"ns1:FieldValueArray\">");
				for (Map.Entry<String, String> e : m.customFields.entrySet()) {
					out.append("<item xsi:type=\"ns1:FieldValue\">");
					el(out, "Field", e.getKey());
					el(out, "Value", e.getValue());
					out.append("</item>");
				}
				out.append("</getCustomFieldsReturn>");
				break;
			default:
				throw new Fault("Unsupported method: " + method);
		}
	}

	// ---- lookups (a miss is a fault) ----

	private static Txn txn(Merchant m, Element call) throws Fault {
		Txn t = m.txn(GatewayServer.parseLong(text(call, "RefNum")));
		if (t == null) throw new Fault(NOT_FOUND);
		return t;
	}

	private static Merchant.Template template(Merchant m, Element call) throws Fault {
		Merchant.Template t = m.template(text(call, "ReceiptName"));
		if (t == null) throw new Fault("20030: Requested receipt not found");
		return t;
	}

	private static Product product(Merchant m, Element call) throws Fault {
		Product p = m.product(GatewayServer.urlDecode(text(call, "ProductRefNum")));
		if (p == null) throw new Fault("Product not found");
		return p;
	}

	private static Customer customer(Merchant m, Element call) throws Fault {
		Customer c = m.customer(intOf(text(call, "CustNum"), -1));
		if (c == null) throw new Fault("Customer not found");
		return c;
	}

	private static Batch batch(Merchant m, Element call) throws Fault {
		Batch b = m.batch(intOf(text(call, "BatchRefNum"), 0));
		if (b == null) throw new Fault("Batch not found");
		return b;
	}

	// ---- request parts ----

	private static void conclude(Merchant m, Txn t, String[] why, String cvv) {
		if (why != null) {
			Merchant.refuse(t, why);
		} else {
			m.approve(t);
			Merchant.avs(t, cvv);
		}
	}

	/** A TransactionDetail: amounts and texts. */
	private static void details(Txn t, Element d) {
		if (d == null) return;
		BigDecimal[] v = new BigDecimal[6];
		String[] names = {"Amount", "Tip", "Tax", "Discount", "Shipping", "Subtotal"};
		for (int i = 0; i < 6; i++) {
			v[i] = Merchant.money(text(d, names[i]));
			if (v[i] == null) v[i] = Merchant.ZERO;
		}
		t.amount = v[0]; t.tip = v[1]; t.tax = v[2]; t.discount = v[3]; t.shipping = v[4]; t.subtotal = v[5];
		for (String n : new String[] {"Invoice", "OrderID", "PONum", "Description", "Comments", "Clerk", "Terminal", "Table"})
			if (!text(d, n).isEmpty()) t.details.put(n, text(d, n));
	}

	private static void fillProduct(Product p, Element e) throws Fault {
		Map<String, String> f = new LinkedHashMap<>();
		List<String[]> tiers = null, inventory = null;
		for (Element c : elements(e)) {
			String n = local(c);
			if (n.equals("PriceTiers")) {
				tiers = new ArrayList<>();
				for (Element it : elements(c)) {
					BigDecimal price = Merchant.money(text(it, "Price").replaceAll("[$,\\s]", ""));
					if (!text(it, "Qty").isEmpty()) tiers.add(new String[] {text(it, "Qty"), price == null ? "" : price.toPlainString()});
				}
			} else if (n.equals("Inventory")) {
				inventory = new ArrayList<>();
				for (Element it : elements(c))
					inventory.add(new String[] {text(it, "InventoryLocation"), quantity("0", text(it, "QtyOnHand")),
							quantity("0", text(it, "QtyOnOrder")), text(it, "DateAvailable")});
			} else {
				f.put(n, c.getTextContent().trim());
			}
		}
		String name = f.containsKey("Name") ? f.get("Name") : p.get("Name");
		if (name.isEmpty()) throw new Fault("Product name required");
		for (String n : new String[] {"Price", "WholesalePrice", "ListPrice", "Weight", "ShipWeight"})
			if (!f.getOrDefault(n, "").isEmpty() && Merchant.money(f.get(n)) == null) throw new Fault("Invalid " + n);
		p.fields.putAll(f);
		if (tiers != null) { p.tiers.clear(); p.tiers.addAll(tiers); }
		if (inventory != null) { p.inventory.clear(); p.inventory.addAll(inventory); }
		p.modified = new Date();
	}

	/** A quantity change: "+n"/"-n" adjusts, a plain number sets, empty keeps. */
	private static String quantity(String old, String change) throws Fault {
		if (change.isEmpty()) return old;
		try {
			BigDecimal c = new BigDecimal(change.startsWith("+") ? change.substring(1) : change);
			BigDecimal v = (change.startsWith("+") || change.startsWith("-")) ? new BigDecimal(old).add(c) : c;
			return v.stripTrailingZeros().toPlainString();
		} catch (NumberFormatException e) {
			throw new Fault("Invalid quantity: " + change);
		}
	}

	/** A PaymentMethod sent with addCustomer: a card (CardNumber, CardExpiration) or an account. */
	private static void method(Merchant m, Customer c, Element e) {
		PayMethod p = m.addMethod(c);
		p.name = text(e, "MethodName");
		p.cardNumber = text(e, "CardNumber").replaceAll("[^0-9]", "");
		String mmyy = Merchant.mmyy(text(e, "CardExpiration"));
		p.expiration = mmyy.isEmpty() ? "" : "20" + mmyy.substring(2) + "-" + mmyy.substring(0, 2);
		p.avsStreet = text(e, "AvsStreet");
		p.avsZip = text(e, "AvsZip");
		p.account = text(e, "Account");
		p.routing = text(e, "Routing");
		if (p.cardNumber.isEmpty() && !p.account.isEmpty()) p.type = "check";
	}

	// ---- search ----

	private static <T> List<T> search(List<T> all, Element call, BiFunction<T, String, String> field, String defaultSort) {
		List<String[]> params = new ArrayList<>();
		Element s = child(call, "Search");
		if (s != null)
			for (Element p : elements(s))
				params.add(new String[] {text(p, "Field").toLowerCase(Locale.US), text(p, "Type").toLowerCase(Locale.US), text(p, "Value")});
		String matchAll = text(call, "MatchAll").toLowerCase(Locale.US);
		boolean and = !(matchAll.equals("false") || matchAll.equals("no") || matchAll.equals("0"));
		List<Integer> hits = new ArrayList<>();
		for (int i = 0; i < all.size(); i++) {
			boolean ok = and;
			for (String[] p : params) {
				boolean hit = test(field.apply(all.get(i), p[0]), p[1], p[2]);
				ok = and ? ok && hit : ok || hit;
			}
			if (params.isEmpty() || ok) hits.add(i);
		}
		// sorted on the field, ties in the order stored (so "desc" puts the latest first)
		String[] sort = (text(call, "Sort").isEmpty() ? defaultSort : text(call, "Sort")).toLowerCase(Locale.US).trim().split("\\s+");
		Comparator<Integer> by = (a, b) -> {
			int c = compare(field.apply(all.get(a), sort[0]), field.apply(all.get(b), sort[0]));
			return c != 0 ? c : Integer.compare(a, b);
		};
		hits.sort(sort.length > 1 && sort[1].startsWith("desc") ? by.reversed() : by);
		List<T> out = new ArrayList<>();
		for (int i : hits) out.add(all.get(i));
		return out;
	}

	private static boolean test(String have, String op, String want) {
		int c = compare(have, want);
		switch (op) {
			case "eq": case "=": return c == 0;
			case "ne": case "neq": case "!=": return c != 0;
			case "gt": case ">": return !have.isEmpty() && c > 0;
			case "lt": case "<": return !have.isEmpty() && c < 0;
			case "gte": case ">=": return !have.isEmpty() && c >= 0;
			case "lte": case "<=": return !have.isEmpty() && c <= 0;
			case "like": case "contains":
				return have.toLowerCase(Locale.US).contains(want.replace("%", "").toLowerCase(Locale.US));
			case "sw": return have.toLowerCase(Locale.US).startsWith(want.toLowerCase(Locale.US));
			default: return false;
		}
	}

	/** Numbers compare as numbers, other text without case. */
	private static int compare(String a, String b) {
		try {
			return new BigDecimal(a).compareTo(new BigDecimal(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}

	private static <T> List<T> page(List<T> all, Element call) {
		int start = Math.max(0, intOf(text(call, "Start"), 0)), limit = intOf(text(call, "Limit"), 100);
		if (limit <= 0) limit = 100;
		return new ArrayList<>(all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size())));
	}

	private static void counts(StringBuilder out, String what, int matched, int returned, Element call) {
		el(out, what + "Matched", matched);
		el(out, what + "Returned", returned);
		el(out, "StartIndex", Math.max(0, intOf(text(call, "Start"), 0)));
		int limit = intOf(text(call, "Limit"), 100);
		el(out, "Limit", limit <= 0 ? 100 : limit);
	}

	// ---- reply parts ----

	private static void response(StringBuilder out, Merchant m, Txn t, String wrapper) {
		out.append("<").append(wrapper).append(" xsi:type=\"ns1:TransactionResponse\">");
		response(out, m, t);
		out.append("</").append(wrapper).append(">");
	}

	/** TransactionResponse fields; RefNum, BatchRefNum, BatchNum and CustNum are always numbers. */
	private static void response(StringBuilder out, Merchant m, Txn t) {
		Batch b = t.batchRefNum == 0 ? null : m.batch(t.batchRefNum);
		el(out, "RefNum", t.refNum);
		el(out, "BatchRefNum", t.batchRefNum);
		el(out, "BatchNum", b == null ? 0 : b.sequence);
		el(out, "CustNum", t.custNum);
		el(out, "Result", t.result);
		el(out, "ResultCode", t.resultCode);
		el(out, "AuthCode", t.authCode);
		el(out, "AvsResultCode", t.avsCode);
		el(out, "AvsResult", t.avsText);
		el(out, "CardCodeResultCode", t.cvvCode);
		el(out, "CardCodeResult", t.cvvText);
		el(out, "ErrorCode", t.errorCode);
		el(out, "Error", t.error);
		el(out, "AcsUrl", "");
		el(out, "Payload", "");
		el(out, "VpasResultCode", "");
		el(out, "isDuplicate", "No");
		el(out, "ConvertedAmount", "");
		el(out, "ConvertedAmountCurrency", "");
		el(out, "ConversionRate", "");
		el(out, "Status", t.status);
		el(out, "StatusCode", t.status.equals("Pending") ? "P" : t.status.equals("Settled") ? "S" : t.status.equals("Voided") ? "V" : "E");
	}

	/** A TransactionObject's children; Status is a direct child, as the parser needs. */
	private static void txnObject(StringBuilder out, Merchant m, Txn t) {
		el(out, "CustomerID", t.customerId);
		el(out, "DateTime", Merchant.fmt("yyyy-MM-dd HH:mm:ss", t.created));
		out.append("<Details xsi:type=\"ns1:TransactionDetail\">");
		el(out, "Amount", amount(t.amount));
		el(out, "Clerk", t.details.get("Clerk"));
		el(out, "Currency", "840");
		el(out, "Description", t.details.get("Description"));
		el(out, "Discount", amount(t.discount));
		el(out, "Invoice", t.details.get("Invoice"));
		el(out, "OrderID", t.details.get("OrderID"));
		el(out, "PONum", t.details.get("PONum"));
		el(out, "Shipping", amount(t.shipping));
		el(out, "Subtotal", amount(t.subtotal));
		el(out, "Table", t.details.get("Table"));
		el(out, "Tax", amount(t.tax));
		el(out, "Terminal", t.details.get("Terminal"));
		el(out, "Tip", amount(t.tip));
		el(out, "Comments", t.details.get("Comments"));
		el(out, "NonTax", "No");
		out.append("</Details><Response xsi:type=\"ns1:TransactionResponse\">");
		response(out, m, t);
		out.append("</Response>");
		el(out, "Status", t.status);
		el(out, "TransactionType", t.type);
		el(out, "User", "");
		el(out, "Source", t.source);
		el(out, "ServerIP", "127.0.0.1");
		el(out, "ClientIP", "");
		el(out, "AccountHolder", t.cardHolder);
		address(out, "BillingAddress", t.billing);
		address(out, "ShippingAddress", t.shipTo);
		out.append("<CreditCardData xsi:type=\"ns1:CreditCardData\">");
		el(out, "CardType", t.cardType);
		el(out, "CardNumber", t.maskedCard());
		el(out, "CardExpiration", t.cardExp);
		el(out, "CardCode", "");
		el(out, "AvsStreet", t.avsStreet);
		el(out, "AvsZip", t.avsZip);
		el(out, "CardPresent", t.cardPresent ? "Yes" : "No");
		el(out, "TermType", t.termType);
		el(out, "InternalCardAuth", "No");
		out.append("</CreditCardData>");
	}

	private static void address(StringBuilder out, String name, Map<String, String> a) {
		out.append("<").append(name).append(" xsi:type=\"ns1:Address\">");
		for (String k : new String[] {"FirstName", "LastName", "Company", "Street", "Street2", "City", "State", "Zip",
				"Country", "Phone", "Fax", "Email"})
			el(out, k, a.get(k));
		out.append("</").append(name).append(">");
	}

	private static void batch(StringBuilder out, Merchant m, Batch b) {
		int sales = 0, credits = 0, voids = 0;
		BigDecimal salesAmount = Merchant.ZERO, creditsAmount = Merchant.ZERO, voidsAmount = Merchant.ZERO;
		for (Txn t : m.txns) {
			if (t.batchRefNum != b.refNum || !t.approved()) continue;
			if (t.status.equals("Voided")) { voids++; voidsAmount = voidsAmount.add(t.amount); }
			else if (t.saleLike()) { sales++; salesAmount = salesAmount.add(t.amount); }
			else if (t.creditLike()) { credits++; creditsAmount = creditsAmount.add(t.amount); }
		}
		String format = "MM/dd/yyyy'T'HH:mm:ss";
		el(out, "BatchRefNum", b.refNum);
		el(out, "Sequence", b.sequence);
		el(out, "Status", b.closed == null ? "Open" : "Closed");
		el(out, "Opened", Merchant.fmt(format, b.opened));
		el(out, "Closed", b.closed == null ? "" : Merchant.fmt(format, b.closed));
		el(out, "Scheduled", "");
		el(out, "TransactionCount", sales + credits + voids);
		el(out, "SalesCount", sales);
		el(out, "CreditsCount", credits);
		el(out, "VoidsCount", voids);
		el(out, "SalesAmount", amount(salesAmount));
		el(out, "CreditsAmount", amount(creditsAmount));
		el(out, "NetAmount", amount(salesAmount.subtract(creditsAmount)));
		el(out, "VoidsAmount", amount(voidsAmount));
	}

	/** A product (an item of Products); tiers and inventory rows are not items. */
	private static void product(StringBuilder out, Product p) {
		out.append("<item xsi:type=\"ns1:Product\">");
		el(out, "ProductRefNum", p.refNum);
		for (String n : new String[] {"ProductID", "SKU", "UPC", "Category"}) el(out, n, p.get(n));
		el(out, "Enabled", p.get("Enabled").isEmpty() ? "true" : p.get("Enabled"));
		el(out, "PhysicalGood", p.get("PhysicalGood").isEmpty() ? "false" : p.get("PhysicalGood"));
		for (String n : new String[] {"Name", "Description", "Model", "Manufacturer", "ImageURL", "URL", "Weight",
				"ShipWeight", "Price", "WholesalePrice", "ListPrice"})
			el(out, n, p.get(n));
		out.append("<PriceTiers SOAP-ENC:arrayType=\"ns1:PriceTier[").append(p.tiers.size()).append("]\" xsi:type=\"ns1:PriceTierArray\">");
		for (String[] t : p.tiers) {
			out.append("<PriceTier xsi:type=\"ns1:PriceTier\">");
			el(out, "Qty", t[0]);
			el(out, "Price", t[1]);
			out.append("</PriceTier>");
		}
		out.append("</PriceTiers>");
		el(out, "TaxClass", p.get("TaxClass"));
		el(out, "MinQuantity", p.get("MinQuantity").isEmpty() ? "0" : p.get("MinQuantity"));
		el(out, "MaxQuantity", p.get("MaxQuantity").isEmpty() ? "0" : p.get("MaxQuantity"));
		el(out, "Created", Merchant.fmt("yyyy-MM-dd HH:mm:ss", p.created));
		el(out, "Modified", Merchant.fmt("yyyy-MM-dd HH:mm:ss", p.modified));
		el(out, "DateAvailable", p.get("DateAvailable"));
		out.append("<Inventory SOAP-ENC:arrayType=\"ns1:ProductInventory[").append(p.inventory.size())
				.append("]\" xsi:type=\"ns1:ProductInventoryArray\">");
		for (String[] r : p.inventory) inventory(out, "ProductInventory", r);
		out.append("</Inventory></item>");
	}

	private static void inventory(StringBuilder out, String name, String[] r) {
		out.append("<").append(name).append(" xsi:type=\"ns1:ProductInventory\">");
		el(out, "InventoryLocation", r[0]);
		el(out, "QtyOnHand", r[1]);
		el(out, "QtyOnOrder", r[2]);
		el(out, "DateAvailable", r[3]);
		out.append("</").append(name).append(">");
	}

	/** A customer (an item of Customers); its payment methods are PaymentMethod elements, not items. */
	private static void customer(StringBuilder out, Customer c) {
		out.append("<item xsi:type=\"ns1:CustomerObject\">");
		el(out, "CustNum", c.custNum);
		el(out, "CustomerID", c.fields.get("CustomerID"));
		el(out, "Amount", c.fields.getOrDefault("Amount", "0.00"));
		el(out, "Currency", "0");
		for (String n : new String[] {"CustomData", "CustomFields", "Description"}) el(out, n, c.fields.get(n));
		el(out, "Enabled", "false");
		el(out, "Failures", "0");
		for (String n : new String[] {"LookupCode", "Notes"}) el(out, n, c.fields.get(n));
		el(out, "NumLeft", "0");
		for (String n : new String[] {"OrderID", "PriceTier", "ReceiptNote", "Schedule"}) el(out, n, c.fields.get(n));
		el(out, "SendReceipt", c.fields.getOrDefault("SendReceipt", "false"));
		el(out, "Source", c.fields.get("Source"));
		el(out, "Tax", c.fields.getOrDefault("Tax", "0.00"));
		for (String n : new String[] {"TaxClass", "User", "Url"}) el(out, n, c.fields.get(n));
		el(out, "Created", offsetDate(c.created));
		el(out, "Modified", offsetDate(c.modified));
		el(out, "Next", Merchant.fmt("yyyy-MM-dd'T'HH:mm:ss", c.created));
		address(out, "BillingAddress", c.billing);
		out.append("<PaymentMethods SOAP-ENC:arrayType=\"ns1:PaymentMethod[").append(c.methods.size())
				.append("]\" xsi:type=\"ns1:PaymentMethodArray\">");
		int sort = 0;
		for (PayMethod p : c.methods) {
			out.append("<PaymentMethod xsi:type=\"ns1:PaymentMethod\">");
			el(out, "MethodType", p.type);
			el(out, "MethodID", p.methodId);
			el(out, "MethodName", p.name);
			el(out, "SecondarySort", sort++);
			el(out, "CardNumber", Merchant.mask(p.cardNumber));
			el(out, "CardType", Merchant.cardType(p.cardNumber));
			el(out, "CardExpiration", p.expiration);
			el(out, "Account", Merchant.mask(p.account));
			el(out, "Routing", p.routing);
			el(out, "Balance", "0.00");
			el(out, "MaxBalance", "0.00");
			el(out, "AvsStreet", p.avsStreet);
			el(out, "AvsZip", p.avsZip);
			el(out, "Created", offsetDate(p.created));
			el(out, "Modified", offsetDate(p.created));
			out.append("</PaymentMethod>");
		}
		out.append("</PaymentMethods></item>");
	}

	// ---- XML helpers ----

	private static void el(StringBuilder out, String name, Object value) {
		out.append('<').append(name).append('>').append(GatewayServer.xml(value == null ? "" : value.toString()))
				.append("</").append(name).append('>');
	}

	private static void typed(StringBuilder out, String name, String type, Object value) {
		out.append('<').append(name).append(" xsi:type=\"").append(type).append("\">")
				.append(GatewayServer.xml(value.toString())).append("</").append(name).append('>');
	}

	private static String amount(BigDecimal b) { return b.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

	/** yyyy-MM-dd'T'HH:mm:ss+hh:mm (the offset always with a colon, never "Z"). */
	private static String offsetDate(Date d) {
		return OffsetDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
	}

	private static int intOf(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static Element parse(String body) throws Fault {
		Element env;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			env = f.newDocumentBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
		} catch (Exception e) {
			throw new Fault("Unable to parse the SOAP request");
		}
		Element b = child(env, "Body");
		List<Element> calls = b == null ? List.of() : elements(b);
		if (calls.isEmpty()) throw new Fault("No method in the SOAP body");
		return calls.get(0);
	}

	private static String local(Node n) {
		String name = n.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	private static List<Element> elements(Element e) {
		List<Element> out = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) out.add((Element) n);
		return out;
	}

	private static Element child(Element e, String name) {
		for (Element c : elements(e)) if (local(c).equals(name)) return c;
		return null;
	}

	private static String text(Element e, String name) {
		Element c = child(e, name);
		return c == null ? "" : c.getTextContent().trim();
	}
}
