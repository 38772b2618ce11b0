// Stand-in for the payment gateway: one merchant's stored state and the approval rules.
package com.talvilin.gateway;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the gateway stand-in (see GatewayServer): one merchant account and everything the
 * stand-in stores for it (transactions, batches, customers with payment methods, products,
 * categories, inventory, receipt templates, custom field labels, gift card balances, receipts
 * sent), with the approval rules. Every change happens under the server's lock; the public
 * accessors hand out copies of the lists, for tests that check what was stored or sent.
 */
public final class Merchant {

	static final BigDecimal ZERO = new BigDecimal("0.00");

	public final String user;
	public final String password;
	public final String sourceKey;
	public final String pin;
	public final String softwareKey;
	final Object lock;
	/** Whether the account allows adjusting tips at the MP200 terminal (merchant_capabilities emv.tip_adjust). */
	public volatile boolean tipAdjust = true;
	/** The account's other EMV capabilities at the terminal (merchant_capabilities emv). */
	public volatile boolean contactless, debit, quickchip;
	/**
	 * The terminal configuration files of each set ("allcvm", "tipadjust"): file name to its text,
	 * listed with their MD5s in merchant_capabilities emv.configs and served at the downloads path.
	 */
	public final Map<String, Map<String, String>> configs = new LinkedHashMap<>();

	final List<Txn> txns = new ArrayList<>();
	final List<Batch> batchList = new ArrayList<>();
	final List<Customer> customerList = new ArrayList<>();
	final List<Product> productList = new ArrayList<>();
	final List<Category> categoryList = new ArrayList<>();
	final List<Template> templates = new ArrayList<>();
	final Map<String, String> customFields = new LinkedHashMap<>();
	final Map<String, BigDecimal> giftCards = new LinkedHashMap<>();
	final List<Sent> sent = new ArrayList<>();
	/** the downloads served, "md5/file" */
	final List<String> served = new ArrayList<>();

	private long nextRef = 1000001;
	private int nextBatch = 2001, nextSequence = 1, nextCust = 1001, nextMethod = 1, nextProduct = 5001,
			nextCategory = 1;

	Merchant(String user, String password, String sourceKey, String pin, String softwareKey, Object lock) {
		this.user = user;
		this.password = password;
		this.sourceKey = sourceKey;
		this.pin = pin;
		this.softwareKey = softwareKey;
		this.lock = lock;
		openBatch();
		String text = "[Merchant.Name]\nTransaction: [Transaction.RefNum]\nDate: [Transaction.Created]\n"
				+ "Type: [Transaction.Type]\nCard: [Transaction.CardNumber]\nAuth code: [Transaction.AuthCode]\n"
				+ "Invoice: [Transaction.Invoice]\nTip: [Transaction.Tip]\nAmount: [Transaction.Amount]\n"
				+ "Result: [Transaction.Result]\n";
		templates.add(new Template(1, "tranapi_customer", "email", "Your receipt from [Merchant.Name]", text));
		templates.add(new Template(2, "tranapi_merchant", "email", "Transaction [Transaction.RefNum]", text));
		templates.add(new Template(3, "vterm_customer", "email", "Your receipt from [Merchant.Name]", text));
		templates.add(new Template(4, "vterm_merchant", "email", "Transaction [Transaction.RefNum]", text));
		templates.add(new Template(5, "PointOfSale", "print", "", text));
		customFields.put("custom1", "Server");
		customFields.put("custom2", "Table");
		customFields.put("custom3", "Reference");
		for (String set : new String[] {"allcvm", "tipadjust"}) {
			Map<String, String> files = new LinkedHashMap<>();
			for (String name : new String[] {"UDOL_Config.txt", "emv_config.xml", "emvcl_config.xml", "disp_config.txt"})
				files.put(name, name.endsWith(".xml") ? "<?xml version=\"1.0\"?>\n<config file=\"" + name + "\" merchant=\"" + user + "\" cvm=\"" + set + "\"/>\n"
						: "file=" + name + "\nmerchant=" + user + "\ncvm=" + set + "\n");
			configs.put(set, files);
		}
		// one customer with a stored card, so saved-card payments can be made from the start
		Customer c = new Customer(nextCust++);
		c.fields.put("CustomerID", "C-1001");
		c.billing.put("FirstName", "Ana");
		c.billing.put("LastName", "Ruiz");
		c.billing.put("Street", "1 Main St");
		c.billing.put("City", "Springfield");
		c.billing.put("State", "CA");
		c.billing.put("Zip", "90210");
		c.billing.put("Email", "ana.ruiz@example.com");
		PayMethod p = addMethod(c);
		p.name = "Visa";
		p.cardNumber = "4111111111111111";
		p.expiration = (Calendar.getInstance().get(Calendar.YEAR) + 3) + "-12";
		p.avsStreet = "1 Main St";
		p.avsZip = "90210";
		customerList.add(c);
	}

	// ---- accessors for tests (copies, taken under the lock) ----

	public List<Txn> transactions() { synchronized (lock) { return new ArrayList<>(txns); } }

	public List<Batch> batches() { synchronized (lock) { return new ArrayList<>(batchList); } }

	public List<Customer> customers() { synchronized (lock) { return new ArrayList<>(customerList); } }

	public List<Product> products() { synchronized (lock) { return new ArrayList<>(productList); } }

	public List<Category> categories() { synchronized (lock) { return new ArrayList<>(categoryList); } }

	public List<Sent> sentReceipts() { synchronized (lock) { return new ArrayList<>(sent); } }

	public List<String> downloads() { synchronized (lock) { return new ArrayList<>(served); } }

	/** The balance of a gift card, or null when the card was never activated. */
	public BigDecimal giftCardBalance(String card) { synchronized (lock) { return giftCards.get(card); } }

	// ---- records ----

	/** One gateway transaction. Amounts have two decimals; cardNumber is the full number. */
	public static final class Txn {
		public final long refNum;
		public final Date created = new Date();
		public String command, type, typeCode;
		public String result = "Approved", resultCode = "A", error = "Approved", status = "Pending";
		public int errorCode;
		public String authCode = "", avsCode = "", avsText = "", cvvCode = "", cvvText = "";
		public int batchRefNum, custNum;
		public BigDecimal amount = ZERO, tip = ZERO, tax = ZERO, discount = ZERO, shipping = ZERO, subtotal = ZERO;
		public String cardNumber = "", cardExp = "", cardHolder = "", cardType = "", avsStreet = "", avsZip = "";
		public boolean cardPresent;
		public String customerId = "", signature = "", termType = "", software = "", source = "";
		/** gift card number, and the change this transaction made to its balance */
		public String giftCard = "";
		public BigDecimal giftDelta = ZERO;
		/** Invoice, OrderID, PONum, Description, Comments, Clerk, Terminal, Table, CheckNum */
		public final Map<String, String> details = new LinkedHashMap<>();
		public final Map<String, String> billing = new LinkedHashMap<>(), shipTo = new LinkedHashMap<>();
		/** custom1..custom20 values */
		public final Map<String, String> custom = new LinkedHashMap<>();
		public final List<Map<String, String>> lineItems = new ArrayList<>();

		Txn(long refNum) { this.refNum = refNum; }

		public String maskedCard() { return mask(cardNumber); }

		boolean approved() { return "A".equals(resultCode); }

		boolean saleLike() { return typeCode.equals("S") || typeCode.equals("K") || typeCode.equals("CS") || typeCode.equals("GS"); }

		boolean creditLike() { return typeCode.equals("C") || typeCode.equals("KC") || typeCode.equals("CR") || typeCode.equals("GR"); }

		String field(String f) {
			switch (f) {
				case "created": return fmt("yyyy-MM-dd HH:mm:ss", created);
				case "type": return typeCode;
				case "response": case "result": return resultCode;
				case "batchid": case "batchrefnum": return Integer.toString(batchRefNum);
				case "transid": case "refnum": return Long.toString(refNum);
				case "amount": return amount.toPlainString();
				case "custnum": return Integer.toString(custNum);
				case "status": return status;
				case "authcode": return authCode;
				case "cardholder": case "accountholder": return cardHolder;
				case "cardnumber": return maskedCard();
				default:
					for (Map.Entry<String, String> e : details.entrySet())
						if (e.getKey().equalsIgnoreCase(f)) return e.getValue();
					return "";
			}
		}
	}

	/** A batch; closed is null while it is the open one. */
	public static final class Batch {
		public final int refNum, sequence;
		public final Date opened = new Date();
		public Date closed;

		Batch(int refNum, int sequence) { this.refNum = refNum; this.sequence = sequence; }

		String field(String f) {
			switch (f) {
				case "batchid": case "batchrefnum": return Integer.toString(refNum);
				case "sequence": return Integer.toString(sequence);
				case "opened": return fmt("yyyy-MM-dd HH:mm:ss", opened);
				case "closed": return closed == null ? "" : fmt("yyyy-MM-dd HH:mm:ss", closed);
				case "status": return closed == null ? "Open" : "Closed";
				default: return "";
			}
		}
	}

	public static final class Customer {
		public final int custNum;
		public final Date created = new Date();
		public Date modified = new Date();
		/** CustomerID, LookupCode, Notes, PriceTier, CustomData, ... as sent */
		public final Map<String, String> fields = new LinkedHashMap<>();
		/** FirstName, LastName, Company, Street, Street2, City, State, Zip, Country, Phone, Fax, Email */
		public final Map<String, String> billing = new LinkedHashMap<>();
		public final List<PayMethod> methods = new ArrayList<>();

		Customer(int custNum) { this.custNum = custNum; }

		String field(String f) {
			if (f.equals("custnum")) return Integer.toString(custNum);
			if (f.equals("created")) return fmt("yyyy-MM-dd HH:mm:ss", created);
			for (Map<String, String> m : List.of(fields, billing))
				for (Map.Entry<String, String> e : m.entrySet())
					if (e.getKey().equalsIgnoreCase(f)) return e.getValue();
			return "";
		}
	}

	/** A stored payment method: a card (type "cc") or a bank account (type "check"). */
	public static final class PayMethod {
		public final int methodId;
		public final Date created = new Date();
		public String type = "cc", name = "", cardNumber = "", expiration = "", avsStreet = "", avsZip = "",
				account = "", routing = "";

		PayMethod(int methodId) { this.methodId = methodId; }

		/** the expiration as MMYY, from the stored yyyy-MM */
		String mmyy() {
			return expiration.length() >= 7 ? expiration.substring(5, 7) + expiration.substring(2, 4) : "";
		}
	}

	public static final class Product {
		public final int refNum;
		public final Date created = new Date();
		public Date modified = new Date();
		/** SKU, UPC, Category, Enabled, Name, Description, Price, ... as sent */
		public final Map<String, String> fields = new LinkedHashMap<>();
		/** {Qty, Price} */
		public final List<String[]> tiers = new ArrayList<>();
		/** {InventoryLocation, QtyOnHand, QtyOnOrder, DateAvailable} */
		public final List<String[]> inventory = new ArrayList<>();

		Product(int refNum) { this.refNum = refNum; }

		String get(String name) { String v = fields.get(name); return v == null ? "" : v; }

		String field(String f) {
			if (f.equals("productrefnum") || f.equals("productid") || f.equals("refnum")) return Integer.toString(refNum);
			if (f.equals("created")) return fmt("yyyy-MM-dd HH:mm:ss", created);
			for (Map.Entry<String, String> e : fields.entrySet())
				if (e.getKey().equalsIgnoreCase(f)) return e.getValue();
			return "";
		}
	}

	public static final class Category {
		public final int refNum;
		public final String name;
		public final Date created = new Date();

		Category(int refNum, String name) { this.refNum = refNum; this.name = name; }
	}

	/** A receipt template; text holds [Transaction.X] / [Merchant.Name] placeholders. */
	public static final class Template {
		public final int refNum;
		public final String name, target, subject, text;

		Template(int refNum, String name, String target, String subject, String text) {
			this.refNum = refNum; this.name = name; this.target = target; this.subject = subject; this.text = text;
		}
	}

	/** A receipt the gateway "sent": by email (SOAP, REST or UMcustreceipt) or rendered for print. */
	public static final class Sent {
		public final long refNum;
		public final String template, email, via, body;

		Sent(long refNum, String template, String email, String via, String body) {
			this.refNum = refNum; this.template = template; this.email = email; this.via = via; this.body = body;
		}
	}

	// ---- state changes (callers hold the lock) ----

	Batch openBatch() {
		Batch b = new Batch(nextBatch++, nextSequence++);
		batchList.add(b);
		return b;
	}

	Batch currentBatch() { return batchList.get(batchList.size() - 1); }

	Batch batch(int refNum) {
		if (refNum == 0) return currentBatch();
		for (Batch b : batchList) if (b.refNum == refNum) return b;
		return null;
	}

	/** Closes the batch: its approved, unvoided transactions are settled, and a new batch opens. */
	void closeBatch(Batch b) {
		b.closed = new Date();
		for (Txn t : txns)
			if (t.batchRefNum == b.refNum && t.approved() && !t.status.equals("Voided")) t.status = "Settled";
		openBatch();
	}

	Txn txn(long refNum) {
		for (Txn t : txns) if (t.refNum == refNum) return t;
		return null;
	}

	Customer customer(int custNum) {
		for (Customer c : customerList) if (c.custNum == custNum) return c;
		return null;
	}

	int newCustNum() { return nextCust++; }

	PayMethod addMethod(Customer c) {
		PayMethod p = new PayMethod(nextMethod++);
		c.methods.add(p);
		return p;
	}

	Product product(String refNum) {
		for (Product p : productList) if (Integer.toString(p.refNum).equals(refNum.trim())) return p;
		return null;
	}

	int newProductNum() { return nextProduct++; }

	int newCategoryNum() { return nextCategory++; }

	/** A receipt template by name; an empty name is the default customer receipt. */
	Template template(String name) {
		String n = (name == null || name.trim().isEmpty()) ? "tranapi_customer" : name.trim();
		for (Template t : templates) if (t.name.equalsIgnoreCase(n)) return t;
		return null;
	}

	/** Starts a transaction for a command, numbered in sequence, typed and stored. */
	Txn newTxn(String command) {
		Txn t = new Txn(nextRef++);
		t.command = command;
		String[] k = kind(command);
		t.type = k[0];
		t.typeCode = k[1];
		txns.add(t);
		return t;
	}

	static String[] kind(String command) {
		switch (command) {
			case "cc:authonly": return new String[] {"Auth Only", "A"};
			case "cc:credit": case "credit": return new String[] {"Credit", "C"};
			case "check": case "check:sale": case "external:check:sale": return new String[] {"Check", "K"};
			case "check:credit": case "check:refund": case "external:check:refund": return new String[] {"Check Refund", "KC"};
			case "cash": case "cash:sale": return new String[] {"Cash Sale", "CS"};
			case "cash:refund": return new String[] {"Cash Refund", "CR"};
			case "giftcard:sale": return new String[] {"Gift Card Sale", "GS"};
			case "giftcard:refund": return new String[] {"Gift Card Refund", "GR"};
			case "giftcard:activate": return new String[] {"Gift Card Activate", "GA"};
			case "giftcard:addvalue": return new String[] {"Gift Card Add Value", "GV"};
			case "giftcard:balance": return new String[] {"Gift Card Balance", "GB"};
			case "giftcard:transfer": return new String[] {"Gift Card Transfer", "GT"};
			case "giftcard:void": return new String[] {"Gift Card Void", "GX"};
			default: return new String[] {"Sale", "S"};
		}
	}

	/** Marks a transaction approved; all but open authorizations and balance checks join the open batch. */
	void approve(Txn t) {
		t.result = "Approved";
		t.resultCode = "A";
		t.error = "Approved";
		t.errorCode = 0;
		t.status = "Pending";
		t.authCode = authCode(t.refNum);
		if (!t.typeCode.equals("A") && !t.typeCode.equals("GB")) t.batchRefNum = currentBatch().refNum;
	}

	/** Marks a transaction declined (letter "D") or in error ("E"). */
	static void refuse(Txn t, String[] why) {
		t.resultCode = why[0];
		t.result = why[0].equals("D") ? "Declined" : "Error";
		t.errorCode = Integer.parseInt(why[1]);
		t.error = why[2];
		t.status = t.result;
		t.authCode = "";
	}

	static String authCode(long refNum) {
		return String.format(Locale.US, "%06d", (refNum * 7919L) % 1000000L);
	}

	// ---- approval rules ----

	static String[] err(String letter, int code, String message) {
		return new String[] {letter, Integer.toString(code), message};
	}

	/** The amount, or null when it is missing or not a number. */
	static BigDecimal money(String s) {
		if (s == null || s.trim().isEmpty()) return null;
		try {
			return new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** null when the amount can be charged, else why not. */
	static String[] amountProblem(String s) {
		BigDecimal a = money(s);
		if (a == null) return err("E", 10011, "Invalid amount");
		if (a.signum() <= 0) return err("E", 10012, "Amount must be greater than zero");
		return null;
	}

	/** null when the card is approved, else why not: Luhn failure and past expiry decline. */
	static String[] cardProblem(String number, String mmyy) {
		if (number == null || number.isEmpty()) return err("E", 10018, "Card number required");
		if (!number.matches("\\d{12,19}")) return err("E", 10018, "Invalid card number");
		if (mmyy == null || !mmyy.matches("(0[1-9]|1[0-2])\\d\\d")) return err("E", 10019, "Invalid expiration date");
		if (!luhn(number)) return err("D", 10127, "Card Declined");
		Calendar now = Calendar.getInstance();
		int year = 2000 + Integer.parseInt(mmyy.substring(2)), month = Integer.parseInt(mmyy.substring(0, 2));
		if (year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1)
			return err("D", 10126, "Expired Card");
		return null;
	}

	static boolean luhn(String n) {
		int sum = 0;
		for (int i = 0; i < n.length(); i++) {
			int d = n.charAt(n.length() - 1 - i) - '0';
			if (i % 2 == 1) { d *= 2; if (d > 9) d -= 9; }
			sum += d;
		}
		return sum % 10 == 0;
	}

	/** Expiration text (MMYY, MM/YY, MMYYYY, YYYY-MM) as MMYY, or "" when unreadable. */
	static String mmyy(String s) {
		if (s == null) return "";
		String t = s.trim();
		if (t.matches("\\d{4}-\\d{2}")) return t.substring(5) + t.substring(2, 4);
		String d = t.replaceAll("[^0-9]", "");
		if (d.length() == 6) return d.substring(0, 2) + d.substring(4);
		return d.length() == 4 ? d : "";
	}

	static String cardType(String n) {
		if (n.startsWith("4")) return "V";
		if (n.matches("(5[1-5]|2[2-7]).*")) return "M";
		if (n.matches("3[47].*")) return "A";
		if (n.matches("(6011|65|64[4-9]).*")) return "DS";
		if (n.matches("3(0[0-5]|[68]).*")) return "DC";
		if (n.startsWith("35")) return "J";
		return "";
	}

	static String mask(String n) {
		if (n == null || n.length() < 4) return n == null ? "" : n;
		return "X".repeat(n.length() - 4) + n.substring(n.length() - 4);
	}

	/** AVS and card-code results: a match whenever street/zip or a code was given. */
	static void avs(Txn t, String cvv) {
		if (!t.avsStreet.isEmpty() || !t.avsZip.isEmpty()) {
			t.avsCode = "YYY";
			t.avsText = "Address: Match, 5 Digit Zip: Match";
		}
		if (cvv != null && !cvv.isEmpty()) {
			t.cvvCode = "M";
			t.cvvText = "Match";
		}
	}

	/** Voids an approved, unsettled transaction (gift card changes are undone); null when done. */
	String voidTxn(Txn t) {
		if (!t.approved()) return "Transaction was not approved";
		if (t.status.equals("Voided")) return "Transaction already voided";
		if (t.status.equals("Settled")) return "Transaction is settled and cannot be voided";
		if (t.typeCode.equals("GT") || t.typeCode.equals("GB")) return "Transaction cannot be voided";
		if (!t.giftCard.isEmpty() && t.giftDelta.signum() != 0) {
			BigDecimal bal = giftCards.getOrDefault(t.giftCard, ZERO).subtract(t.giftDelta);
			if (bal.signum() < 0) return "Gift card balance too low to void";
			giftCards.put(t.giftCard, bal);
		}
		t.status = "Voided";
		return null;
	}

	/** Captures an open authorization (amount/tip may change) into the open batch; null when done. */
	String capture(Txn t, BigDecimal amount, BigDecimal tip) {
		if (!t.approved() || !t.status.equals("Pending")) return "Transaction cannot be captured";
		if (!t.typeCode.equals("A")) return "Transaction is not an authorization";
		t.type = "Sale";
		t.typeCode = "S";
		if (amount != null && amount.signum() > 0) t.amount = amount;
		if (tip != null) t.tip = tip;
		t.batchRefNum = currentBatch().refNum;
		return null;
	}

	/** Changes amount and tip of an approved, unsettled sale or authorization; null when done. */
	String adjust(Txn t, BigDecimal amount, BigDecimal tip) {
		if (!t.approved() || !t.status.equals("Pending")) return "Transaction cannot be adjusted";
		if (!t.typeCode.equals("S") && !t.typeCode.equals("A")) return "Only card sales and authorizations can be adjusted";
		if (amount == null || amount.signum() <= 0) return "Amount must be greater than zero";
		t.amount = amount;
		if (tip != null) t.tip = tip;
		return null;
	}

	/** Renders a template for a transaction, as text or as a small HTML page. */
	String render(Template tpl, Txn t, boolean html) {
		String card = t.cardNumber.isEmpty() ? (t.giftCard.isEmpty() ? "" : mask(t.giftCard)) : t.maskedCard();
		String out = tpl.text.replace("[Merchant.Name]", user)
				.replace("[Transaction.RefNum]", Long.toString(t.refNum))
				.replace("[Transaction.Created]", fmt("yyyy-MM-dd HH:mm:ss", t.created))
				.replace("[Transaction.Type]", t.type)
				.replace("[Transaction.CardNumber]", card)
				.replace("[Transaction.AuthCode]", t.authCode)
				.replace("[Transaction.Invoice]", t.details.getOrDefault("Invoice", ""))
				.replace("[Transaction.Tip]", t.tip.toPlainString())
				.replace("[Transaction.Amount]", t.amount.toPlainString())
				.replace("[Transaction.Result]", t.status.equals("Voided") ? "Voided" : t.result);
		if (!html) return out;
		return "<html><body><pre>" + GatewayServer.xml(out) + "</pre></body></html>";
	}

	static String fmt(String pattern, Date d) {
		return new SimpleDateFormat(pattern, Locale.US).format(d);
	}
}
