// Stand-in for the payment gateway (a server that cannot be had here): the HTTP server. See the class comment.
package com.talvilin.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the payment gateway: a plain JDK HTTP server (com.sun.net.httpserver, no Android
 * classes) that answers what the app's SoapService, RestService and Session and the middleware's
 * GatewayClient, GatewayRestClient and ReceiptRenderer send, from its own in-memory state
 * (see Merchant): merchants and their keys, transactions, batches, customers with payment methods,
 * products, categories, inventory, receipt templates, custom fields and gift card balances.
 * <ul>
 * <li>SOAP: POST /soap/gate/C47BFDFE (and /soap/gate/3EEFC704, the middleware's receipts), see
 * GatewaySoap. Calls carry a Token whose SourceKey names the merchant and whose PinHash is
 * md5(SourceKey + Seed + PIN); the sign-in calls (openSession, authenticateSession,
 * registerSoftware) carry none.</li>
 * <li>Form posts: POST /gate, UMkey = source key, UMhash = "m/seed/md5(command:PIN:amount:invoice:seed)/";
 * the reply is key=value pairs with URL-encoded values.</li>
 * <li>REST: /api/v2/info, POST /api/v2/transactions, POST /api/v2/transactions/{refnum}/send,
 * /api/{token}/merchant_capabilities and /api/{token}/info (middleware); Basic authorization
 * base64(sourceKey + ":s2/" + seed + "/" + sha256hex(sourceKey + seed + PIN)).</li>
 * <li>GET /api/v2/downloads/{md5}/{file} (no authorization): a merchant's terminal configuration
 * file whose MD5 is the one given, as listed in merchant_capabilities emv.configs.</li>
 * <li>/ping (GET or POST) answers "up".</li>
 * </ul>
 * Merchants come from the system property gateway.merchants, "user:password[:sourceKey[:pin]]"
 * separated by commas (default "merchant1:secret1"); keys and PINs not given are generated at
 * start, and main prints them. A wrong user name or password at sign-in is refused with a fault.
 * <p>
 * Approval rules (card sales, authorizations, credits and post-auths, from /gate, the SOAP
 * customer and quick calls, and the REST transactions call):
 * <ul>
 * <li>amount missing, non-numeric or not above zero: error (E);</li>
 * <li>no card number, or no readable expiration: error (E);</li>
 * <li>card number failing the Luhn check: declined (D, "Card Declined");</li>
 * <li>expiration (MMYY) before the current month: declined (D, "Expired Card");</li>
 * <li>otherwise approved, auth code = six digits of (transaction number x 7919) mod 1000000; AVS
 * "YYY" when a street or zip was sent, card code "M" when a CVV was sent. A post-auth needs
 * UMauthCode and keeps it.</li>
 * <li>cash and check: approved when the amount is valid.</li>
 * <li>void of an unknown transaction, or of one declined, voided or settled: error; capture of
 * anything but an open authorization: error; adjust only on open sales and authorizations.</li>
 * <li>gift cards keep balances: activate and addvalue add (addvalue needs an activated card),
 * sale subtracts and is declined when the balance is short, refund adds back, balance answers
 * UMremainingBalance, transfer moves value from the swiped card to UMcard, void undoes one.</li>
 * </ul>
 * Transactions are numbered from 1000001; approved ones join the open batch (numbered from 2001,
 * sequence from 1) except open authorizations, which join it when captured. closeBatch settles
 * the batch and opens the next.
 */
public class GatewayServer {

	static final String SOAP_PATH = "/soap/gate/C47BFDFE", RECEIPT_PATH = "/soap/gate/3EEFC704";
	private static final SecureRandom RANDOM = new SecureRandom();

	final Object lock = new Object();
	final List<Merchant> merchants = new ArrayList<>();
	/** sign-in sessions: session id to the signed-in merchant's user name ("" until signed in) */
	final Map<String, String> sessions = new HashMap<>();
	private final GatewaySoap soap = new GatewaySoap(this);
	private HttpServer http;
	private ExecutorService pool;

	/** Starts a stand-in on 127.0.0.1; port 0 picks a free port. */
	public static GatewayServer start(int port) throws IOException {
		GatewayServer gw = new GatewayServer();
		String spec = System.getProperty("gateway.merchants", "merchant1:secret1");
		for (String entry : spec.split(",")) {
			String[] p = entry.trim().split(":");
			if (p.length < 2 || p[0].isEmpty()) continue;
			gw.merchants.add(new Merchant(p[0], p[1], p.length > 2 ? p[2] : randomKey(32),
					p.length > 3 ? p[3] : String.format(Locale.US, "%04d", RANDOM.nextInt(10000)), randomKey(24), gw.lock));
		}
		if (gw.merchants.isEmpty()) throw new IllegalArgumentException("gateway.merchants holds no user:password");
		gw.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		gw.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "gateway"); t.setDaemon(true); return t; });
		gw.http.setExecutor(gw.pool);
		gw.http.createContext("/", gw::handle);
		gw.http.start();
		return gw;
	}

	public int getPort() { return http.getAddress().getPort(); }

	public String getUrl() { return "http://127.0.0.1:" + getPort(); }

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The first merchant (the default one). */
	public Merchant merchant() { return merchants.get(0); }

	/** A merchant by sign-in user name, or null. */
	public Merchant merchant(String user) {
		for (Merchant m : merchants) if (m.user.equals(user)) return m;
		return null;
	}

	public static void main(String[] args) throws Exception {
		GatewayServer gw = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
		System.out.println("Gateway stand-in at " + gw.getUrl());
		for (Merchant m : gw.merchants)
			System.out.println("  merchant user=" + m.user + " password=" + m.password + " sourceKey=" + m.sourceKey
					+ " pin=" + m.pin + " softwareKey=" + m.softwareKey);
		Thread.currentThread().join();
	}

	// ---- HTTP ----

	static final class Reply {
		final int status;
		final String type, body;

		Reply(int status, String type, String body) { this.status = status; this.type = type; this.body = body; }
	}

	/** A SOAP fault, or a refused REST call; the message is the fault string. */
	static final class Fault extends Exception {
		Fault(String message) { super(message); }
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			String text = decode(ex.getRequestBody().readAllBytes());
			synchronized (lock) {
				r = route(ex, text);
			}
		} catch (Exception e) {
			r = new Reply(500, "text/plain; charset=utf-8", "Internal Service Error: " + e);
		}
		byte[] out = r.body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
		ex.close();
	}

	private Reply route(HttpExchange ex, String body) {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		if (path.equals("/ping")) return new Reply(200, "text/plain; charset=utf-8", "up");
		if (method.equals("POST") && (path.equals(SOAP_PATH) || path.equals(RECEIPT_PATH))) {
			try {
				return new Reply(200, "text/xml; charset=utf-8", soap.handle(body));
			} catch (Fault f) {
				return new Reply(500, "text/xml; charset=utf-8", GatewaySoap.fault(f.getMessage()));
			}
		}
		if (method.equals("POST") && path.equals("/gate"))
			return new Reply(200, "text/plain; charset=utf-8", formReply(gate(body)));
		if (method.equals("GET") && path.startsWith("/api/v2/downloads/")) return download(path);
		if (path.startsWith("/api/")) return rest(method, path, ex.getRequestHeaders().getFirst("Authorization"), body);
		return new Reply(404, "text/plain; charset=utf-8", "Not found");
	}

	Merchant bySourceKey(String key) {
		for (Merchant m : merchants) if (m.sourceKey.equals(key)) return m;
		return null;
	}

	// ---- /gate form posts ----

	private Map<String, String> gate(String body) {
		Map<String, String> f = new HashMap<>(), raw = new HashMap<>();
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (i <= 0 || raw.containsKey(pair.substring(0, i))) continue;
			raw.put(pair.substring(0, i), pair.substring(i + 1));
			f.put(pair.substring(0, i), urlDecode(pair.substring(i + 1)));
		}
		Merchant m = bySourceKey(f.getOrDefault("UMkey", ""));
		if (m == null) return errorReply(10001, "Specified source key not found.");
		if (!hashOk(m, f)) return errorReply(10002, "Invalid security hash.");
		String command = f.getOrDefault("UMcommand", "").trim().toLowerCase(Locale.US);
		if (command.isEmpty()) command = "cc:sale";
		switch (command) {
			case "cc:sale": case "sale": case "cc:authonly": case "authonly": case "cc:credit": case "credit":
			case "cc:postauth": case "postauth": case "cc:decline":
				return cardPayment(m, command.startsWith("cc:") ? command : "cc:" + command, f, raw);
			case "check": case "check:sale": case "external:check:sale": case "check:credit": case "check:refund":
			case "external:check:refund": case "cash": case "cash:sale": case "cash:refund": {
				Merchant.Txn t = m.newTxn(command);
				fill(t, f);
				String[] why = Merchant.amountProblem(f.get("UMamount"));
				if (why == null) m.approve(t); else Merchant.refuse(t, why);
				return txnReply(m, t, f);
			}
			case "capture": case "adjust": case "void": case "void:release": case "cc:void": {
				Merchant.Txn t = m.txn(parseLong(f.get("UMrefNum")));
				if (t == null) return errorReply(10021, "Transaction not found");
				String problem = command.equals("capture") ? m.capture(t, Merchant.money(f.get("UMamount")), Merchant.money(f.get("UMtip")))
						: command.equals("adjust") ? m.adjust(t, Merchant.money(f.get("UMamount")), Merchant.money(f.get("UMtip")))
						: m.voidTxn(t);
				if (problem != null) return errorReply(10023, problem);
				if (!f.getOrDefault("UMsignature", "").isEmpty()) t.signature = urlDecode(f.get("UMsignature"));
				return txnReply(m, t, f);
			}
			default:
				if (command.startsWith("giftcard:")) return giftCard(m, command, f, raw);
				return errorReply(10030, "Unsupported command " + command);
		}
	}

	/** UMhash "m/seed/md5(command:pin:amount:invoice:seed)/"; a balance request may hash no amount/invoice. */
	private static boolean hashOk(Merchant m, Map<String, String> f) {
		String[] p = f.getOrDefault("UMhash", "").split("/");
		if (p.length < 3 || !p[0].equals("m")) return false;
		String cmd = f.getOrDefault("UMcommand", ""), amount = f.getOrDefault("UMamount", ""), invoice = f.getOrDefault("UMinvoice", "");
		for (String[] c : new String[][] {{amount, invoice}, {amount, ""}, {"", ""}})
			if (md5(cmd + ":" + m.pin + ":" + c[0] + ":" + c[1] + ":" + p[1]).equalsIgnoreCase(p[2])) return true;
		return false;
	}

	private Map<String, String> cardPayment(Merchant m, String command, Map<String, String> f, Map<String, String> raw) {
		Merchant.Txn t = m.newTxn(command);
		fill(t, f);
		String[] card = cardFrom(f, raw, true);
		String[] why = Merchant.amountProblem(f.get("UMamount"));
		if (card != null) {
			t.cardNumber = card[0];
			t.cardExp = card[2];
			t.cardType = Merchant.cardType(card[0]);
			if (t.cardHolder.isEmpty()) t.cardHolder = card[1];
		}
		t.avsStreet = f.getOrDefault("UMstreet", "");
		t.avsZip = f.getOrDefault("UMzip", "");
		if (why == null) why = card == null ? Merchant.err("E", 10018, "Card number required") : Merchant.cardProblem(card[0], card[2]);
		if (why == null && command.equals("cc:postauth") && f.getOrDefault("UMauthCode", "").isEmpty())
			why = Merchant.err("E", 10042, "Authorization code required");
		if (why == null && command.equals("cc:decline")) why = Merchant.err("D", 10127, "Card Declined");
		if (why != null) {
			Merchant.refuse(t, why);
		} else {
			m.approve(t);
			Merchant.avs(t, f.get("UMcvv2"));
			if (command.equals("cc:postauth")) t.authCode = f.get("UMauthCode");
		}
		return txnReply(m, t, f);
	}

	private Map<String, String> giftCard(Merchant m, String command, Map<String, String> f, Map<String, String> raw) {
		Merchant.Txn t = m.newTxn(command);
		fill(t, f);
		String to = "";
		String[] card;
		if (command.equals("giftcard:transfer")) {
			Map<String, String> swiped = new HashMap<>();
			swiped.put("UMmagstripe", f.getOrDefault("UMmagstripe", ""));
			card = cardFrom(swiped, raw, false);
			to = f.getOrDefault("UMcard", "").replaceAll("[^0-9]", "");
		} else {
			card = cardFrom(f, raw, false);
		}
		String[] why = card == null ? Merchant.err("E", 10018, "Gift card number required") : null;
		String pan = card == null ? "" : card[0];
		t.giftCard = pan;
		t.cardNumber = pan;
		t.cardType = "GC";
		BigDecimal bal = m.giftCards.get(pan), amount = Merchant.money(f.get("UMamount")), delta = Merchant.ZERO;
		if (why == null && bal == null && !command.equals("giftcard:activate"))
			why = Merchant.err("E", 10040, "Invalid Account Number"); // the gateway's answer for a card never activated
		if (why == null) {
			switch (command) {
				case "giftcard:activate": case "giftcard:addvalue": case "giftcard:refund":
					why = Merchant.amountProblem(f.get("UMamount"));
					if (why == null) delta = amount;
					break;
				case "giftcard:sale":
					why = Merchant.amountProblem(f.get("UMamount"));
					if (why == null && bal.compareTo(amount) < 0) why = Merchant.err("D", 10041, "Insufficient balance");
					if (why == null) delta = amount.negate();
					break;
				case "giftcard:balance":
					t.amount = Merchant.ZERO;
					break;
				case "giftcard:transfer":
					if (to.isEmpty() || to.equals(pan)) {
						why = Merchant.err("E", 10043, "Transfer needs a swiped source card and a UMcard destination");
					} else {
						if (amount == null || amount.signum() <= 0) amount = bal;
						if (bal.compareTo(amount) < 0) why = Merchant.err("D", 10041, "Insufficient balance");
						else {
							delta = amount.negate();
							t.amount = amount;
							m.giftCards.put(to, m.giftCards.getOrDefault(to, Merchant.ZERO).add(amount));
						}
					}
					break;
				case "giftcard:void": {
					Merchant.Txn target = m.txn(parseLong(f.get("UMrefNum")));
					if (target == null) {
						String code = f.getOrDefault("UMauthCode", "");
						for (Merchant.Txn x : m.txns)
							if (!code.isEmpty() && x.giftCard.equals(pan) && x.authCode.equals(code) && x != t) target = x;
					}
					String problem = target == null ? "Transaction not found" : m.voidTxn(target);
					if (problem != null) why = Merchant.err("E", 10023, problem);
					else t.amount = target.amount;
					break;
				}
				default:
					why = Merchant.err("E", 10030, "Unsupported command " + command);
			}
		}
		if (why != null) {
			Merchant.refuse(t, why);
		} else {
			m.giftCards.put(pan, m.giftCards.getOrDefault(pan, Merchant.ZERO).add(delta));
			t.giftDelta = delta;
			m.approve(t);
		}
		Map<String, String> out = txnReply(m, t, f);
		BigDecimal now = m.giftCards.get(pan);
		out.put("UMremainingBalance", now == null ? "" : now.toPlainString());
		return out;
	}

	/** Copies the form's amounts, details, addresses, custom fields and line items into a transaction. */
	private static void fill(Merchant.Txn t, Map<String, String> f) {
		t.source = "gate";
		BigDecimal a = Merchant.money(f.get("UMamount"));
		if (a != null) t.amount = a;
		for (String[] k : new String[][] {{"UMtip", "tip"}, {"UMtax", "tax"}, {"UMdiscount", "discount"}, {"UMshipping", "shipping"}}) {
			BigDecimal v = Merchant.money(f.get(k[0]));
			if (v == null) continue;
			switch (k[1]) {
				case "tip": t.tip = v; break;
				case "tax": t.tax = v; break;
				case "discount": t.discount = v; break;
				default: t.shipping = v;
			}
		}
		for (String[] k : new String[][] {{"UMinvoice", "Invoice"}, {"UMorderid", "OrderID"}, {"UMponum", "PONum"},
				{"UMdescription", "Description"}, {"UMcomments", "Comments"}, {"UMchecknum", "CheckNum"}, {"UMclerk", "Clerk"},
				{"UMterminal", "Terminal"}, {"UMtable", "Table"}})
			if (!f.getOrDefault(k[0], "").isEmpty()) t.details.put(k[1], f.get(k[0]));
		t.cardHolder = f.getOrDefault("UMname", "");
		t.cardPresent = "true".equalsIgnoreCase(f.get("UMcardpresent"));
		t.software = f.getOrDefault("UMsoftware", "");
		t.termType = urlDecode(f.getOrDefault("UMtermtype", ""));
		t.signature = urlDecode(f.getOrDefault("UMsignature", ""));
		String[][] address = {{"fname", "FirstName"}, {"lname", "LastName"}, {"company", "Company"}, {"street", "Street"},
				{"street2", "Street2"}, {"city", "City"}, {"state", "State"}, {"zip", "Zip"}, {"country", "Country"}, {"phone", "Phone"}};
		for (String[] k : address) {
			if (!f.getOrDefault("UMbill" + k[0], "").isEmpty()) t.billing.put(k[1], f.get("UMbill" + k[0]));
			if (!f.getOrDefault("UMship" + k[0], "").isEmpty()) t.shipTo.put(k[1], f.get("UMship" + k[0]));
		}
		if (!f.getOrDefault("UMcustemail", "").isEmpty()) t.billing.put("Email", f.get("UMcustemail"));
		for (int i = 1; i <= 20; i++)
			if (!f.getOrDefault("UMcustom" + i, "").isEmpty()) t.custom.put("custom" + i, f.get("UMcustom" + i));
		for (int n = 1; f.containsKey("UMline" + n + "name") || f.containsKey("UMline" + n + "sku"); n++) {
			Map<String, String> line = new LinkedHashMap<>();
			for (String k : new String[] {"prodRefNum", "sku", "name", "description", "cost", "qty", "taxable"})
				line.put(k, f.getOrDefault("UMline" + n + k, ""));
			t.lineItems.add(line);
		}
	}

	private static Map<String, String> txnReply(Merchant m, Merchant.Txn t, Map<String, String> f) {
		Map<String, String> out = new LinkedHashMap<>();
		Merchant.Batch b = t.batchRefNum == 0 ? null : m.batch(t.batchRefNum);
		out.put("UMstatus", t.result);
		out.put("UMauthCode", t.authCode);
		out.put("UMrefNum", Long.toString(t.refNum));
		out.put("UMbatch", b == null ? "0" : Integer.toString(b.sequence));
		out.put("UMbatchRefNum", Integer.toString(t.batchRefNum));
		out.put("UMavsResult", t.avsText);
		out.put("UMavsResultCode", t.avsCode);
		out.put("UMcvv2Result", t.cvvText);
		out.put("UMcvv2ResultCode", t.cvvCode);
		out.put("UMvpasResultCode", "");
		out.put("UMresult", t.resultCode);
		out.put("UMerror", t.error);
		out.put("UMerrorcode", String.format(Locale.US, "%05d", t.errorCode));
		out.put("UMisDuplicate", "N");
		out.put("UMauthAmount", t.approved() ? t.amount.toPlainString() : "0");
		if (t.custNum != 0) out.put("UMcustnum", Integer.toString(t.custNum));
		if (f.containsKey("UMiccdata")) out.put("UMiccdata", t.approved() ? "{\"8A\":\"3030\"}" : "{\"8A\":\"3035\"}");
		// a customer receipt asked for with the sale is "sent" right away
		if (t.approved() && "true".equalsIgnoreCase(f.get("UMcustreceipt")) && !f.getOrDefault("UMcustemail", "").isEmpty()) {
			Merchant.Template tpl = m.template(f.get("UMcustreceiptname"));
			if (tpl == null) tpl = m.template("");
			m.sent.add(new Merchant.Sent(t.refNum, tpl.name, f.get("UMcustemail"), "gate", m.render(tpl, t, false)));
		}
		return out;
	}

	private static Map<String, String> errorReply(int code, String message) {
		Map<String, String> out = new LinkedHashMap<>();
		out.put("UMstatus", "Error");
		out.put("UMauthCode", "");
		out.put("UMrefNum", "0");
		out.put("UMresult", "E");
		out.put("UMerror", message);
		out.put("UMerrorcode", Integer.toString(code));
		return out;
	}

	private static String formReply(Map<String, String> out) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : out.entrySet()) {
			if (sb.length() > 0) sb.append('&');
			sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	/**
	 * The card of a form post as {number, name, MMYY}: from UMmagstripe (track text, or "enc://" +
	 * base64 of it) when it reads, else from UMcard/UMexpir (a swiped card's UMcard may hold its
	 * masked digits as zeros), else from UMiccdata (tags 5A and 5F24). null when none.
	 */
	static String[] cardFrom(Map<String, String> f, Map<String, String> raw, boolean needExpiry) {
		String card = f.getOrDefault("UMcard", "").trim();
		for (String ms : new String[] {f.get("UMmagstripe"), raw.get("UMmagstripe")}) {
			if (ms == null || ms.trim().isEmpty()) continue;
			String[] c = readCard(ms.startsWith("enc://") ? decodeEnc(ms.substring(6)) : ms);
			if (c != null && (!needExpiry || !c[2].isEmpty())) return c;
		}
		if (card.startsWith("enc://")) {
			String[] c = readCard(decodeEnc(card.substring(6)));
			if (c != null && c[2].isEmpty()) c[2] = Merchant.mmyy(f.get("UMexpir"));
			if (c != null) return c;
		} else if (card.matches("[0-9 -]+") && card.replaceAll("[^0-9]", "").length() >= 6) {
			return new String[] {card.replaceAll("[^0-9]", ""), f.getOrDefault("UMname", ""), Merchant.mmyy(f.get("UMexpir"))};
		}
		String icc = f.getOrDefault("UMiccdata", "");
		Matcher pan = Pattern.compile("\"5A\"\\s*:\\s*\"([0-9A-Fa-f]+)\"").matcher(icc);
		Matcher exp = Pattern.compile("\"5F24\"\\s*:\\s*\"(\\d{4})").matcher(icc);
		if (pan.find()) {
			String yymm = exp.find() ? exp.group(1) : "";
			return new String[] {pan.group(1).replaceAll("[^0-9]", ""), "", yymm.isEmpty() ? "" : yymm.substring(2) + yymm.substring(0, 2)};
		}
		return null;
	}

	/**
	 * Text of an "enc://" payload: base64 of the track, the middleware's {"k":..,"t":track} JSON, or
	 * the MagTek reader's {"k":..,"t1":..,"t2":..,"t3":..} JSON (the first track that reads), or the
	 * track text itself (the app's Woosim gift-card reads).
	 */
	static String decodeEnc(String s) {
		String v = s.contains("%") ? urlDecode(s) : s;
		if (readCard(v) != null) return v;
		v = v.trim().replace(' ', '+');
		if (v.startsWith("{")) {
			Matcher t = Pattern.compile("\"t[123]?\"\\s*:\\s*\"([^\"]*)\"").matcher(v);
			String track = "";
			while ((track.isEmpty() || readCard(track) == null) && t.find()) track = t.group(1);
			if (track.matches("([0-9A-Fa-f]{2})+") && readCard(track) == null) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < track.length(); i += 2) sb.append((char) Integer.parseInt(track.substring(i, i + 2), 16));
				return sb.toString();
			}
			return track;
		}
		try {
			return new String(Base64.getMimeDecoder().decode(v), StandardCharsets.ISO_8859_1);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	/** {number, name, MMYY} from track 1 (%B...^NAME^YYMM), track 2 (;...=YYMM) or bare digits; else null. */
	static String[] readCard(String text) {
		if (text == null) return null;
		Matcher t1 = Pattern.compile("B(\\d{6,19})\\^([^^]*)\\^(\\d{2})(\\d{2})").matcher(text);
		if (t1.find()) {
			String[] n = t1.group(2).trim().split("/");
			String name = n.length == 2 ? (n[1].trim() + " " + n[0].trim()).trim() : t1.group(2).trim();
			return new String[] {t1.group(1), name, t1.group(4) + t1.group(3)};
		}
		Matcher t2 = Pattern.compile("(\\d{6,19})=(\\d{2})(\\d{2})").matcher(text);
		if (t2.find()) return new String[] {t2.group(1), "", t2.group(3) + t2.group(2)};
		Matcher digits = Pattern.compile("^[;%]?(\\d{6,19})\\??$").matcher(text.trim());
		if (digits.find()) return new String[] {digits.group(1), "", ""};
		return null;
	}

	// ---- REST ----

	private Reply rest(String method, String path, String auth, String body) {
		String json = "application/json; charset=utf-8";
		Merchant m = basicAuth(auth);
		if (m == null) return new Reply(401, json, "{\"error\":\"Invalid credentials\"}");
		String[] p = path.substring(5).split("/");
		if (p.length == 2 && p[1].equals("info") && method.equals("GET"))
			return new Reply(200, json, "{\"environment\":\"sandbox\",\"datacenter\":\"local\",\"api_version\":\""
					+ (p[0].equals("v2") ? "2.0" : "1.0") + "\",\"time\":\"" + Merchant.fmt("HH:mm:ssZ", new java.util.Date()) + "\"}");
		if (p.length == 2 && p[1].equals("merchant_capabilities") && method.equals("GET"))
			return new Reply(200, json, "{\"console_version\":\"1\",\"creditcard\":{\"processor\":\"Stand-in\",\"version\":\"3.3\","
					+ "\"industry\":\"Retail (Swipe)\",\"pin_debit\":false,\"currencies\":[\"USD\"]},\"creditcards\":{\"pin_debit\":false},"
					+ "\"emv\":{\"contactless\":" + m.contactless + ",\"debit\":" + m.debit + ",\"quickchip\":" + m.quickchip
					+ ",\"tip_adjust\":" + m.tipAdjust + ",\"configs\":" + configs(m) + "}}");
		if (p.length == 2 && p[0].equals("v2") && p[1].equals("transactions") && method.equals("POST"))
			return new Reply(200, json, restSale(m, body));
		if (p.length == 4 && p[0].equals("v2") && p[1].equals("transactions") && p[3].equals("send") && method.equals("POST")) {
			Merchant.Txn t = m.txn(parseLong(p[2]));
			if (t == null) return new Reply(404, json, "{\"error\":\"Transaction not found\"}");
			Map<String, String> f = new HashMap<>();
			for (String pair : body.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) f.put(pair.substring(0, i), urlDecode(pair.substring(i + 1)));
			}
			String email = f.getOrDefault("toemail", "");
			if (!email.contains("@")) return new Reply(400, json, "{\"error\":\"Invalid email address\"}");
			Merchant.Template tpl = m.template(f.get("template"));
			if (tpl == null) return new Reply(404, json, "{\"error\":\"Receipt template not found\"}");
			m.sent.add(new Merchant.Sent(t.refNum, tpl.name, email, "rest", m.render(tpl, t, false)));
			return new Reply(200, json, "{\"status\":\"sent\"}");
		}
		return new Reply(404, json, "{\"error\":\"Not found\"}");
	}

	/** {"allcvm":[{"file":..,"md5":..},..],"tipadjust":[..]}: the merchant's terminal configuration files. */
	private static String configs(Merchant m) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Map<String, String>> set : m.configs.entrySet()) {
			sb.append(sb.length() > 1 ? ",\"" : "\"").append(set.getKey()).append("\":[");
			int n = 0;
			for (Map.Entry<String, String> f : set.getValue().entrySet())
				sb.append(n++ > 0 ? "," : "").append("{\"file\":\"").append(f.getKey()).append("\",\"md5\":\"").append(md5(f.getValue())).append("\"}");
			sb.append(']');
		}
		return sb.append('}').toString();
	}

	/** GET /api/v2/downloads/{md5}/{file}: a terminal configuration file whose text has that MD5. */
	private Reply download(String path) {
		String[] p = path.substring("/api/v2/downloads/".length()).split("/");
		for (Merchant m : merchants)
			for (Map<String, String> files : m.configs.values()) {
				String text = p.length == 2 ? files.get(p[1]) : null;
				if (text != null && md5(text).equalsIgnoreCase(p[0])) {
					m.served.add(p[0] + "/" + p[1]);
					return new Reply(200, "application/octet-stream", text);
				}
			}
		return new Reply(404, "text/plain; charset=utf-8", "Not found");
	}

	/** POST /api/v2/transactions: {"command":..,"creditcard":{"number":..,"expiration":..},"amount":..}. */
	private static String restSale(Merchant m, String body) {
		String command = jsonString(body, "command"), number = jsonString(body, "number"), amount = jsonString(body, "amount");
		Merchant.Txn t = m.newTxn(command.isEmpty() ? "cc:sale" : command);
		t.source = "rest";
		BigDecimal a = Merchant.money(amount);
		if (a != null) t.amount = a;
		t.cardNumber = number.replaceAll("[^0-9]", "");
		t.cardExp = Merchant.mmyy(jsonString(body, "expiration"));
		t.cardType = Merchant.cardType(t.cardNumber);
		String[] why = Merchant.amountProblem(amount);
		if (why == null) why = Merchant.cardProblem(t.cardNumber, t.cardExp);
		if (why == null) m.approve(t); else Merchant.refuse(t, why);
		return "{\"refnum\":\"" + t.refNum + "\",\"result_code\":\"" + t.resultCode + "\",\"result\":\"" + t.result
				+ "\",\"error\":\"" + t.error.replace("\"", "'") + "\"}";
	}

	private static String jsonString(String json, String key) {
		Matcher mt = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
		return mt.find() ? mt.group(1).trim() : "";
	}

	/** Basic base64(sourceKey + ":s2/" + seed + "/" + sha256hex(sourceKey + seed + pin)). */
	private Merchant basicAuth(String header) {
		if (header == null || !header.startsWith("Basic ")) return null;
		String plain;
		try {
			plain = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int i = plain.indexOf(':');
		if (i < 0) return null;
		Merchant m = bySourceKey(plain.substring(0, i));
		String[] h = plain.substring(i + 1).split("/");
		if (m == null || h.length != 3 || !h[0].equals("s2")) return null;
		return sha256(m.sourceKey + h[1] + m.pin).equalsIgnoreCase(h[2]) ? m : null;
	}

	// ---- helpers ----

	static String xml(String s) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static long parseLong(String s) {
		try {
			return Long.parseLong(s == null ? "" : s.replaceAll("[^0-9]", ""));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Request bytes as text: UTF-8 when valid, else ISO-8859-1 (what the app's StringEntity writes). */
	private static String decode(byte[] b) {
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}

	static String md5(String s) { return hex("MD5", s); }

	static String sha256(String s) { return hex("SHA-256", s); }

	private static String hex(String algorithm, String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String randomKey(int length) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		return sb.toString();
	}
}
