/*
 * Drives the Products tab of the signed-in app under Robolectric against a GatewayServer started
 * for each test, and checks both the gateway's merchant records and the local DBWrapper. Each test
 * seeds the gateway catalogue through SoapService, opens the tab, which waits for the catalogue
 * download, then clicks views and follows the screens they start through Screens. Results of
 * finished child screens are handed back by returnTo, and the main looper is idled after clicks so
 * that queued handlers run before the assertions. setUp and tearDown bracket every test with a new
 * gateway and with the gateway.url and barcode.scan properties cleared.
 */
package com.talvilin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvilin.gateway.GatewayServer;
import com.talvilin.gateway.Merchant;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.soap.SoapProductInventoryArray;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.struct.Category;
import com.talvilin.library.struct.Inventory;
import com.talvilin.library.struct.ProductItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The Products tab: catalogue download, categories, a category's products and the product
 * screen with its editors, run from the signed-in app against the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

	private GatewayServer gateway;
	private AppSettings app;
	private TabAct tabs;

	@Before
	public void setUp() throws Exception {
		// The gateway is started before signing in because Screens.signedIn is given it to sign in
		// against.
		gateway = GatewayServer.start(0);
		app = (AppSettings) RuntimeEnvironment.getApplication();
		tabs = Screens.signedIn(gateway);
	}

	@After
	public void tearDown() {
		gateway.stop();
		// System properties outlive a test, so both are cleared here; otherwise a later test would
		// see the previous gateway address or scan result.
		System.clearProperty("gateway.url");
		System.clearProperty("barcode.scan");
	}

	@Test
	public void productsTabDownloadsTheCatalogueRefreshesAndFilters() throws Exception {
		seed("Drinks", item("Cola", "SKU-1", "Acme", "012345"));
		// A null category seeds a product with no category, and the tab lists it under "(Unfiled)"
		// ahead of "Drinks".
		seed(null, item("Tea", "T-7", "Leafy", ""));
		Product_Category_Activity tab = productsTab();
		assertEquals(Arrays.asList("(Unfiled)", "Drinks"), rows(tab));
		assertEquals(2, app.getDBWrapper().getProducts().size());

		// Snacks reaches the gateway after the first download, so it can only appear through the
		// refresh below.
		seed("Snacks", item("Chips", "C-1", "Crunch", ""));
		ListView list = tab.findViewById(android.R.id.list);
		// Position 0 is the list's header row, so clicking its view starts the refresh rather than
		// opening a category.
		list.getAdapter().getView(0, null, list).performClick(); // the pull-to-refresh header
		assertTrue(Screens.await(() -> rows(tab).equals(Arrays.asList("(Unfiled)", "Drinks", "Snacks"))));
		assertEquals(3, app.getDBWrapper().getProducts().size());

		// Each row is a filter button, the text typed and the one product name expected, or "" for
		// no rows. "crunch" matches Chips by its vendor under filter_all, but nothing under
		// filter_title because the title is "Chips".
		Object[][] filters = {{R.id.filter_all, "crunch", "Chips"}, {R.id.filter_title, "crunch", ""},
				{R.id.filter_sku, "SKU-1", "Cola"}, {R.id.filter_vendor, "leafy", "Tea"}};
		for (Object[] f : filters) {
			tab.findViewById((Integer) f[0]).performClick();
			type(tab, R.id.product_list_filter, (String) f[1]);
			List<String> expected = f[2].equals("") ? new ArrayList<>() : Arrays.asList((String) f[2]);
			assertTrue(f[1] + " " + rows(tab), Screens.await(() -> rows(tab).equals(expected)));
		}
		// Clearing the text brings the category rows back in place of the filtered product names.
		type(tab, R.id.product_list_filter, "");
		assertTrue(Screens.await(() -> rows(tab).equals(Arrays.asList("(Unfiled)", "Drinks", "Snacks"))));
	}

	@Test
	public void categoriesAreAddedAndDeleted() throws Exception {
		seed("Drinks", item("Cola", "SKU-1", "Acme", ""));
		Product_Category_Activity tab = productsTab();

		Activity add = open(tab, R.id.but_products_add);
		// "drinks" differs from the seeded "Drinks" only in case, and it is still refused as a
		// duplicate.
		type(add, R.id.et_add_category, "drinks");
		add.findViewById(R.id.mybutton).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(add.getString(R.string.error_duplicateCategory), message());
		// The gateway still holds only Drinks, so the refused name was never sent.
		assertEquals(1, gateway.merchant().categories().size());

		type(add, R.id.et_add_category, "Snacks");
		add.findViewById(R.id.mybutton).performClick();
		assertTrue(Screens.await(add::isFinishing));
		Merchant.Category sent = gateway.merchant().categories().get(1);
		assertEquals("Snacks", sent.name);
		// The local copy is looked up by the refnum the gateway assigned, turned into a string.
		assertEquals("Snacks", app.getDBWrapper().getCategoryById(Integer.toString(sent.refNum)).getName());
		returnTo(tab, add);
		assertTrue(Screens.await(() -> rows(tab).equals(Arrays.asList("Drinks", "Snacks"))));

		longPress(tab, "Drinks");
		assertEquals(tab.getString(R.string.warn_categoryDeleteFromList, "Drinks"), message());
		confirm();
		// Confirming the delete starts a reload screen; its result must be returned before the
		// tab's list shows the change.
		Activity reload = Screens.follow(tab);
		assertTrue(Screens.await(() -> gateway.merchant().categories().size() == 1));
		returnTo(tab, reload);
		assertTrue(Screens.await(() -> rows(tab).equals(Arrays.asList("Snacks"))));
	}

	@Test
	public void aCategoryListsItsProductsAddsAndDeletesThem() throws Exception {
		// seed returns the refnums in argument order, so refs.get(1) is Water, which is deleted
		// below.
		List<String> refs = seed("Drinks", item("Cola", "SKU-1", "Acme", ""), item("Water", "SKU-2", "Acme", ""));
		Product_Category_Activity tab = productsTab();
		Activity category = tap(tab, "Drinks");
		assertEquals(CategoryListActivity.class, category.getClass());
		assertTrue(Screens.await(() -> rows(category).equals(Arrays.asList("Cola", "Water"))));

		Activity product = open(category, R.id.mybutton); // Add
		Activity header = open(product, R.id.prod_detail_header);
		type(header, R.id.peh_name, "Lemonade");
		type(header, R.id.peh_price, "3.25");
		done(product, header);
		product.findViewById(R.id.mybutton).performClick(); // Save
		// The gateway had two seeded products, so a third one means the save reached it, and index
		// 2 is the new product.
		assertTrue(Screens.await(() -> gateway.merchant().products().size() == 3));
		Merchant.Product added = gateway.merchant().products().get(2);
		assertEquals("Lemonade", added.fields.get("Name"));
		assertEquals("Drinks", added.fields.get("Category"));
		assertEquals("3.25", added.fields.get("Price"));
		// Once saved, the Save button turns back into Edit, so pressing back afterwards finishes
		// without a save prompt.
		assertTrue(Screens.await(() -> text(product, R.id.mybutton).equals("Edit")));
		product.onBackPressed();
		assertTrue(product.isFinishing());

		// The category list reloads on resume; Lemonade then sorts between Cola and Water.
		resume(category);
		assertTrue(Screens.await(() -> rows(category).equals(Arrays.asList("Cola", "Lemonade", "Water"))));
		longPress(category, "Water");
		confirm();
		assertTrue(Screens.await(() -> rows(category).equals(Arrays.asList("Cola", "Lemonade"))));
		assertEquals(2, gateway.merchant().products().size());
		// The delete removes the product locally as well as at the gateway.
		assertNull(app.getDBWrapper().getProduct(refs.get(1)));
	}

	@Test
	public void aNewProductsStockIsStoredUnderItsNewRefnum() throws Exception {
		seed("Drinks", item("Cola", "SKU-1", "Acme", ""));
		Activity product = open(tap(productsTab(), "Drinks"), R.id.mybutton); // Add
		Activity header = open(product, R.id.prod_detail_header);
		type(header, R.id.peh_name, "Lemonade");
		type(header, R.id.peh_price, "3.25");
		done(product, header);
		Activity inventory = open(product, R.id.prod_detail_row_inventory);
		Activity location = openLastRow(inventory);
		type(location, R.id.pai_inventory, "Shelf");
		type(location, R.id.pai_quantity, "5");
		done(inventory, location);
		done(product, inventory);
		product.findViewById(R.id.mybutton).performClick(); // Save
		// The product and its stock may reach the gateway at different times, so the wait covers
		// both the second product and its inventory.
		assertTrue(Screens.await(() -> gateway.merchant().products().size() == 2 && !gateway.merchant().products().get(1).inventory.isEmpty()));
		// The new product is index 1 at the gateway; its stock is read locally under that
		// product's refnum, not under any temporary key.
		List<Inventory> stored = app.getDBWrapper().getInventoryList(Integer.toString(gateway.merchant().products().get(1).refNum));
		assertEquals(1, stored.size());
		assertEquals("5", stored.get(0).getQtyOnHand());
	}

	@Test
	public void productsStoredByTheBackgroundSyncAreFoundBySearch() throws Exception {
		seed("Drinks", item("Cola", "SKU-1", "Acme", ""));
		Product_Category_Activity tab = productsTab();
		seed("Hot", item("Coffee", "SKU-2", "Bean", ""));
		// Auto-sync is turned on after the tab has loaded, so Hot can only arrive through the sync
		// service.
		app.getDBWrapper().updateSetting("enableAutoSync", "true");
		Screens.launch(); // the app opened again starts the sync
		// Robolectric does not run started services by itself, so the service the launch started
		// is taken from the shadow application and run by hand.
		Robolectric.buildIntentService(GatewaySyncService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The tab already open picks up what the sync stored, without a refresh being clicked.
		assertTrue(Screens.await(() -> rows(tab).contains("Hot")));
		type(tab, R.id.product_list_filter, "coffee");
		assertTrue(Screens.await(() -> rows(tab).equals(Arrays.asList("Coffee"))));
	}

	@Test
	public void theProductScreenReadsInventoryEditsEveryFieldAndSaves() throws Exception {
		String ref = seed("Drinks", item("Cola", "SKU-1", "Acme", "012345")).get(0);
		Product_Category_Activity tab = productsTab();
		// The stock is changed after the catalogue download, so reading 7 on the product screen
		// shows the screen fetches inventory itself.
		setInventory(ref, "Shelf", "7"); // changed at the gateway after the download
		Activity product = tap(tap(tab, "Drinks"), "Cola");
		assertTrue(Screens.await(() -> text(product, R.id.prod_detail_inventory).equals("7")));

		product.findViewById(R.id.mybutton).performClick(); // Edit
		// Edit turns into Save and puts the screen in edit mode, which is what lets the field rows
		// open their editors.
		assertEquals("Save", text(product, R.id.mybutton));
		Activity header = open(product, R.id.prod_detail_header);
		type(header, R.id.peh_name, "Cola Zero");
		header.findViewById(R.id.peh_taxable).performClick();
		done(product, header);
		// rows and values are index-matched: each row opens one text editor and values[i] is typed
		// into it.
		int[] rows = {R.id.prod_detail_row_category, R.id.prod_detail_row_vendor, R.id.prod_detail_row_sku,
				R.id.prod_detail_row_upc, R.id.prod_detail_row_minAge, R.id.prod_detail_row_listPrice, R.id.prod_detail_row_cost};
		String[] values = {"Sodas", "Fizz Co", "SKU-9", "777", "21", "4.00", "1.10"};
		for (int i = 0; i < rows.length; i++) {
			Activity field = open(product, rows[i]);
			type(field, R.id.pef_text, values[i]);
			done(product, field);
		}
		Activity tiers = open(product, R.id.prod_detail_row_quantityPricing);
		Activity tier = openLastRow(tiers);
		type(tier, R.id.papt_quantity, "6");
		type(tier, R.id.papt_price, "2.00");
		done(tiers, tier);
		done(product, tiers);
		Activity inventory = open(product, R.id.prod_detail_row_inventory);
		Activity location = openLastRow(inventory);
		type(location, R.id.pai_inventory, "Back room");
		type(location, R.id.pai_quantity, "12");
		done(inventory, location);
		done(product, inventory);
		Activity description = open(product, R.id.prod_detail_description);
		type(description, R.id.ped_text, "Fizzy");
		done(product, description);
		product.findViewById(R.id.prod_detail_addFavorite).performClick();
		// The product screen shows the pending values before anything is saved: 19 is the fetched
		// 7 plus the new location's 12.
		assertEquals("21", text(product, R.id.prod_detail_minAge));
		assertEquals("19", text(product, R.id.prod_detail_inventory));

		product.onBackPressed();
		// Back while in edit mode with changes shows the save prompt, and confirming it saves.
		assertEquals(product.getString(R.string.text_productSavePrompt), message());
		confirm();
		assertTrue(Screens.await(product::isFinishing));
		Merchant.Product saved = gateway.merchant().products().get(0);
		Map<String, String> expected = new HashMap<>();
		String[] names = {"Name", "TaxClass", "Category", "Manufacturer", "SKU", "UPC", "ListPrice", "WholesalePrice", "Price"};
		// Price stays "2.50" from item(), and TaxClass becomes "Taxable" from the taxable toggle
		// in the header editor.
		String[] sent = {"Cola Zero", "Taxable", "Sodas", "Fizz Co", "SKU-9", "777", "4.00", "1.10", "2.50"};
		for (int i = 0; i < names.length; i++) expected.put(names[i], sent[i]);
		for (String n : names) assertEquals(n, expected.get(n), saved.fields.get(n));
		// Min age has no field of its own at the gateway; it travels inside Description after the
		// text, with or without a space.
		assertTrue(saved.fields.get("Description"), saved.fields.get("Description").matches("Fizzy ?\\{\"minAge\":\"21\"\\}"));
		assertEquals("[6, 2.00]", Arrays.toString(saved.tiers.get(0)));
		// The inventory reaches the gateway after the product fields, so this waits for both
		// locations.
		assertTrue(Screens.await(() -> gateway.merchant().products().get(0).inventory.size() == 2));
		assertEquals("Shelf 7 Back room 12", inventory(gateway.merchant().products().get(0)));
		ProductItem stored = app.getDBWrapper().getProduct(ref);
		assertEquals("Cola Zero", stored.getName());
		assertEquals(21, stored.getMinAge());
		assertEquals("true", stored.getFavorite());
		// Locally the single 6 at 2.00 tier is kept as a "quantity@$price" string.
		assertEquals("6@$2.00", stored.getQuantityPricing());
	}

	@Test
	public void aFavoriteToggledOutsideEditModeAsksToSaveOnBack() throws Exception {
		String ref = seed("Drinks", item("Cola", "SKU-1", "Acme", "012345")).get(0);
		Activity product = tap(tap(productsTab(), "Drinks"), "Cola");
		// The favorite is toggled without pressing Edit first, yet back still prompts to save.
		product.findViewById(R.id.prod_detail_addFavorite).performClick();
		product.onBackPressed();
		assertEquals(product.getString(R.string.text_productSavePrompt), message());
		confirm();
		assertTrue(Screens.await(product::isFinishing));
		assertEquals("true", app.getDBWrapper().getProduct(ref).getFavorite());
	}

	@Test
	public void barcodeLookupFindsTheProductByUpcOrSaysNotFound() throws Exception {
		seed("Drinks", item("Cola", "SKU-1", "Acme", "012345"));
		Product_Category_Activity tab = productsTab();
		// onCreateOptionsMenu returns false, so no menu is shown, while enableBarcode is off; a
		// new menu is built after the setting changes.
		assertFalse(tab.onCreateOptionsMenu(new RoboMenu(tab))); // "enableBarcode" is off
		app.getDBWrapper().updateSetting("enableBarcode", "true");
		RoboMenu menu = new RoboMenu(tab);
		assertTrue(tab.onCreateOptionsMenu(menu));

		// barcode.scan supplies the code the scan screen returns.
		System.setProperty("barcode.scan", "012345");
		tab.onOptionsItemSelected(menu.findItem(R.id.barcode_scan));
		// The first screen followed is the scan screen; once its result is returned, the tab
		// either starts the product screen or shows a dialog.
		returnTo(tab, Screens.follow(tab));
		Activity product = Screens.follow(tab);
		assertEquals(Product.class, product.getClass());
		assertEquals("Cola", text(product, R.id.prod_detail_name));

		System.setProperty("barcode.scan", "999");
		tab.onOptionsItemSelected(menu.findItem(R.id.barcode_scan));
		returnTo(tab, Screens.follow(tab));
		// An unknown code shows the formatted not-found message with that code, and no product
		// screen.
		assertEquals(tab.getString(R.string.format_error_barcodeNotFound, "999"), message());

		System.clearProperty("barcode.scan"); // the user backs out of the camera
		tab.onOptionsItemSelected(menu.findItem(R.id.barcode_scan));
		returnTo(tab, Screens.follow(tab));
		assertFalse("the Products tab stays open", tab.isFinishing());
	}

	/** Rules of the category list: a refused add, long-press while filtering, the manager PIN. */
	@Test
	public void categoryAddAndDeleteRules() throws Exception {
		seed("Drinks", item("Cola", "SKU-1", "Acme", ""));
		Product_Category_Activity tab = productsTab();

		// Snacks is added at the gateway without being downloaded, so adding it from the tab is
		// refused.
		seed("Snacks"); // another till adds it after this download: the gateway refuses it here
		Activity add = open(tab, R.id.but_products_add);
		type(add, R.id.et_add_category, "Snacks");
		add.findViewById(R.id.mybutton).performClick();
		// The condition is never true, so this only waits out the full wait for the refused
		// request to finish; its result is ignored.
		Screens.await(() -> false);
		assertFalse(add.isFinishing());
		// The refused add leaves the local store with only Drinks.
		assertEquals(1, app.getDBWrapper().getCategories().size());
		add.onBackPressed();
		returnTo(tab, add);
		// Back from the add screen reloads the list, which now shows the Snacks the gateway holds.
		assertTrue(Screens.await(() -> rows(tab).equals(Arrays.asList("Drinks", "Snacks"))));

		type(tab, R.id.product_list_filter, "cola");
		assertTrue(Screens.await(() -> rows(tab).equals(Arrays.asList("Cola"))));
		ListView list = tab.findViewById(android.R.id.list);
		// While filtering, the rows are products, and a long-press at position 1 returns false and
		// shows no delete dialog.
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		type(tab, R.id.product_list_filter, "");

		DBWrapper db = app.getDBWrapper();
		db.updateSetting("enableManagerPin", "true");
		db.updateSetting("managerPin", "1234");
		db.updateSetting("restrictDeleteCategory", "true");
		resume(tab);
		// The first pass backs out of the PIN screen and the second enters the right PIN. After
		// the second pass the gateway holds only Drinks, and the tab stays open either way.
		for (String pin : new String[] {null, "1234"}) {
			longPress(tab, "Snacks");
			confirm();
			// The list reloads as soon as the delete is confirmed, before the PIN is asked for.
			returnTo(tab, Screens.follow(tab)); // the list reloads at once
			Activity pinScreen = Screens.follow(tab);
			assertEquals(Pin_Activity.class, pinScreen.getClass());
			if (pin == null) pinScreen.onBackPressed();
			else type(pinScreen, R.id.pin_input, pin);
			returnTo(tab, pinScreen);
			assertFalse("the Products tab stays open", tab.isFinishing());
			assertTrue(Screens.await(() -> rows(tab).contains("Drinks")));
		}
		assertTrue(Screens.await(() -> gateway.merchant().categories().size() == 1));
		assertEquals("Drinks", gateway.merchant().categories().get(0).name);
	}

	/** A product found through the filter opens itself; its category's list then opens what is tapped. */
	@Test
	public void aFilteredProductOpensAndItsCategoryListOpensTheTappedOne() throws Exception {
		seed("Drinks", item("Cola", "SKU-1", "Acme", ""));
		seed(null, item("Tea", "SKU-2", "Acme", ""), item("Water", "SKU-3", "Acme", ""));
		Product_Category_Activity tab = productsTab();
		type(tab, R.id.product_list_filter, "acme");
		assertTrue(Screens.await(() -> rows(tab).equals(Arrays.asList("Cola", "Tea", "Water"))));

		// Water is the third filtered row while only two categories exist. Tapping it opens its
		// category's list titled "(Unfiled)", which then opens the product itself.
		Activity category = tap(tab, "Water"); // more rows than categories
		assertEquals("(Unfiled)", ((TextView) category.findViewById(R.id.mytitle)).getText().toString());
		Activity product = Screens.follow(category);
		assertEquals("Water", text(product, R.id.prod_detail_name));
		product.onBackPressed();
		resume(category);
		// The category list shows only its own products, Tea and Water, and not Cola.
		assertTrue(Screens.await(() -> rows(category).equals(Arrays.asList("Tea", "Water"))));
		assertEquals("Tea", text(tap(category, "Tea"), R.id.prod_detail_name));
		Activity added = open(category, R.id.mybutton);
		// The Add button opens an empty product already in edit mode, with Save showing.
		assertEquals("", text(added, R.id.prod_detail_name));
		assertEquals("Save", text(added, R.id.mybutton));
	}

	/** Rules of the product screen: the PIN before editing, editors that keep what is pending. */
	@Test
	public void productEditingRules() throws Exception {
		ProductItem cola = item("Cola", "SKU-1", "Acme", "");
		cola.setDescription("Cold");
		cola.setMinAge(21);
		seed("Drinks", cola);
		Product_Category_Activity tab = productsTab();
		DBWrapper db = app.getDBWrapper();
		db.updateSetting("enableManagerPin", "true");
		db.updateSetting("managerPin", "1234");
		db.updateSetting("restrictEditProduct", "true");
		Activity product = tap(tap(tab, "Drinks"), "Cola");
		assertEquals("21", text(product, R.id.prod_detail_minAge));

		// With restrictEditProduct and the manager PIN on, Edit opens the PIN screen first, and
		// the button stays Edit until the PIN result comes back.
		Activity pin = open(product, R.id.mybutton); // Edit
		assertEquals(Pin_Activity.class, pin.getClass());
		assertEquals("Edit", text(product, R.id.mybutton));
		type(pin, R.id.pin_input, "1234");
		returnTo(product, pin);
		assertEquals("Save", text(product, R.id.mybutton));

		Activity minAge = open(product, R.id.prod_detail_row_minAge);
		// The editor opens with the stored min age, and backing out keeps 21 on the product
		// screen.
		assertEquals("21", text(minAge, R.id.pef_text));
		minAge.onBackPressed();
		returnTo(product, minAge);
		assertEquals("21", text(product, R.id.prod_detail_minAge));

		Activity header = open(product, R.id.prod_detail_header);
		// A name that is only a space is refused with the no-name message, and the header editor
		// stays open for another try.
		type(header, R.id.peh_name, " ");
		header.findViewById(R.id.mybutton).performClick();
		assertEquals(header.getString(R.string.text_noNameField), message());
		type(header, R.id.peh_name, "Cola Classic");
		done(product, header);
		Activity tiers = open(product, R.id.prod_detail_row_quantityPricing);
		// The tier editor is closed without changes, and the save below must keep what it held.
		tiers.onBackPressed(); // only looked at
		returnTo(product, tiers);
		product.findViewById(R.id.mybutton).performClick(); // Save
		assertTrue(Screens.await(() -> "Cola Classic".equals(gateway.merchant().products().get(0).fields.get("Name"))));
		// The min age set before the edit still rides at the end of Description after saving.
		assertTrue(gateway.merchant().products().get(0).fields.get("Description").endsWith("{\"minAge\":\"21\"}"));
	}

	// ---- helpers ----

	private static ProductItem item(String name, String sku, String vendor, String upc) {
		// Every seeded product is priced "2.50", which is the Price the edit test expects to stay
		// unchanged.
		ProductItem item = new ProductItem();
		item.setName(name);
		item.setSku(sku);
		item.setVendor(vendor);
		item.setUpc(upc);
		item.setPrice("2.50");
		return item;
	}

	/** Puts a category and its products into the gateway's catalogue, as another till would; returns their refnums. */
	private List<String> seed(String category, ProductItem... items) {
		Merchant m = gateway.merchant();
		// One Hashtable is reused for every call, and each product replaces the previous "product"
		// entry. A null category's entry is left out, since Hashtable rejects null values.
		Hashtable<String, Object> p = new Hashtable<>();
		p.put("token", new SoapSecurityToken(m.sourceKey, m.pin));
		if (category != null) {
			p.put("category", new Category("", category));
			new SoapService(app).addCategory(p);
		}
		List<String> refs = new ArrayList<>();
		for (ProductItem item : items) {
			// The product carries its category by name; null leaves it unfiled.
			item.setCategoryName(category);
			p.put("product", item.toSoapProduct());
			// Each addProduct returns the gateway's refnum as a long, kept here as a string for
			// DBWrapper lookups; no products gives an empty list.
			refs.add(Long.toString(new SoapService(app).addProduct(p)));
		}
		return refs;
	}

	/** Sets a location's stock at the gateway, as another till would. */
	private void setInventory(String ref, String location, String quantity) throws Exception {
		Merchant m = gateway.merchant();
		Map<String, Object> p = new HashMap<>();
		p.put("token", new SoapSecurityToken(m.sourceKey, m.pin));
		p.put("refnum", ref);
		p.put("list", new SoapProductInventoryArray(Arrays.asList(new Inventory(ref, location, quantity, "0", ""))));
		// The adjustment runs asynchronously with a main-looper handler, so the method waits until
		// it shows at the gateway. It checks the first product only, so ref must be that product.
		new SoapService(app).adjustProductInventoryAsync(p, new Handler(Looper.getMainLooper()));
		assertTrue(Screens.await(() -> !gateway.merchant().products().get(0).inventory.isEmpty()));
	}

	private static String inventory(Merchant.Product p) {
		StringBuilder out = new StringBuilder();
		// Each inventory row is location then quantity, joined by spaces, e.g. "Shelf 7 Back room
		// 12"; no rows gives "".
		for (String[] r : p.inventory) out.append(out.length() == 0 ? "" : " ").append(r[0]).append(' ').append(r[1]);
		return out.toString();
	}

	/** Opens the Products tab of the signed-in app and waits for its catalogue download. */
	private Product_Category_Activity productsTab() throws Exception {
		tabs.getTabHost().setCurrentTabByTag("products");
		// The tab's activity is built from the tab spec's content intent, because selecting the
		// tab alone does not give the test the activity.
		Product_Category_Activity tab = (Product_Category_Activity) Screens.open(
				shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("products")).getContentAsIntent());
		// The wait needs at least one seeded category or product, or it never succeeds.
		assertTrue(Screens.await(() -> !rows(tab).isEmpty())); // the list fills when the download is stored
		return tab;
	}

	/** The rows of a screen's list: category names or product names. */
	private static List<String> rows(Activity screen) {
		ListView list = screen.findViewById(android.R.id.list);
		ListAdapter a = list.getAdapter();
		List<String> out = new ArrayList<>();
		// Header views come first in the adapter and are skipped, and a missing adapter gives an
		// empty list. Products give their names; other items, such as categories, give their
		// string form.
		for (int i = list.getHeaderViewsCount(); a != null && i < a.getCount(); i++) {
			Object o = a.getItem(i);
			out.add(o instanceof ProductItem ? ((ProductItem) o).getName() : String.valueOf(o));
		}
		return out;
	}

	/** Taps the row with this text and opens the screen it starts. */
	private static Activity tap(Activity screen, String row) throws Exception {
		ListView list = screen.findViewById(android.R.id.list);
		// The position adds the header count to the row's index. A row that is not there gives
		// index -1, so the click lands one before the first data row.
		list.performItemClick(null, list.getHeaderViewsCount() + rows(screen).indexOf(row), 0);
		return Screens.follow(screen);
	}

	private static void longPress(Activity screen, String row) {
		ListView list = screen.findViewById(android.R.id.list);
		// The long-press listener is called directly with the same position as tap uses, with no
		// view.
		list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount() + rows(screen).indexOf(row), 0);
	}

	private static Activity open(Activity from, int view) throws Exception {
		from.findViewById(view).performClick();
		return Screens.follow(from);
	}

	/** Opens the last row of an editor list (its "add" row). */
	private static Activity openLastRow(Activity list) throws Exception {
		LinearLayout rows = list.findViewById(R.id.pei_container);
		// The last child of the editor container is its "add" row, so a new location or tier
		// starts there.
		rows.getChildAt(rows.getChildCount() - 1).performClick();
		return Screens.follow(list);
	}

	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	private static String text(Activity screen, int view) {
		// The view must be a TextView, or the cast fails.
		return ((TextView) screen.findViewById(view)).getText().toString();
	}

	/** Presses the editor's Done and hands its result back. */
	private static void done(Activity from, Activity editor) {
		// In the editors, mybutton is Done; in the product screen it is Edit or Save.
		editor.findViewById(R.id.mybutton).performClick();
		returnTo(from, editor);
	}

	/** Hands the result of a finished screen back to the screen that started it, as Android does. */
	private static void returnTo(Activity from, Activity child) {
		// The child must already be finishing; a screen that refused to close fails here, before
		// any result is handed back.
		assertTrue(child.getClass().getSimpleName() + " finished", child.isFinishing());
		// receiveResult matches the result to the request by the child's starting intent and calls
		// the parent's onActivityResult.
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// Idling runs whatever the parent posted while handling the result, such as a list reload.
		ShadowLooper.idleMainLooper();
	}

	/** The screen comes to the front again. */
	private static void resume(Activity screen) {
		Instrumentation in = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		// Pause then resume through Instrumentation runs the screen's onPause and onResume, as
		// coming back to the front does.
		in.callActivityOnPause(screen);
		in.callActivityOnResume(screen);
		ShadowLooper.idleMainLooper();
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when no dialog has been shown.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** Presses the positive button of the dialog on screen. */
	private static void confirm() {
		// The dialog must exist, or this throws, and idling lets the button's handler finish its
		// work.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
